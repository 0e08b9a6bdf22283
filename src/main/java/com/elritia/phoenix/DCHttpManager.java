package com.elritia.phoenix;

import android.util.SparseArray;

import java.util.ArrayList;

public class DCHttpManager {
	
	private SparseArray<DCHttpConnection> connections;	
	// used in the pump method to remove entries without external memory management
	private ArrayList<Integer> finishedIds;
	private int nextId;

	public DCHttpManager() {
		connections = new SparseArray<DCHttpConnection>();
		finishedIds = new ArrayList<Integer>();
		nextId = 0;
		
		nativeInit();
	}
	
	private native void nativeInit();
	
	/// native methods
	private native void nativeOnConnectionFailed(int connectionId);
	private native void nativeOnConnectionComplete(int connectionId, byte[] buffer, int bufferLength);
	
	/// request if connect is allowed
	public static int requestConnect() {
        DCCore core = DCCore.getInstance();
        if( core != null )
        {
        	DCLicensing dcl = core.getDCLicensing();
        	if( dcl != null )
        	{
        		return dcl.getLicensingState();
        	}
        }
		return 0; // not licensed yet
	}
	
	/// cancel request
	public void cancel(int connection) {
		DCHttpConnection c = connections.get(connection);
		if (c != null) {
			c.stop();
			connections.remove(connection);						
		}
	}
	
	/// pump requests
	public void pump() { 		
		// loop on all connection
		int numConnections = connections.size();
		for (int i = 0; i < numConnections; i++) {
			// get id
			int key = connections.keyAt(i);
			// get connection
			DCHttpConnection connection = connections.get(key);			
			// connection is set
			if (connection != null) {
				DCHttpConnection.CONNECTION_STATE connectionState = connection.getState();
				// connection failed?
				if ((connectionState == DCHttpConnection.CONNECTION_STATE.CONNECTION_FINISHED_FAILED) ||
					(connectionState == DCHttpConnection.CONNECTION_STATE.CONNECTION_ERROR)) {
					// stop connection
					connection.stop();
					// call native
					if (connection.shouldCallNative()) {
						nativeOnConnectionFailed(key);
					}
					// mark for removal
					finishedIds.add(key);
				} else if (connectionState == DCHttpConnection.CONNECTION_STATE.CONNECTION_FINISHED_SUCCESS) {
					if (connection.shouldCallNative()) {
						// call native
						nativeOnConnectionComplete(key, connection.getReceivedData(), connection.getReceivedDataLength());
					}
					// free memory
					connection.clear();					
					// mark for removal
					finishedIds.add(key);
				}
			}
		}
		// remove all failed/finished connections
		if (!finishedIds.isEmpty()) {
			for (Integer key : finishedIds) {
				connections.remove(key);
			}
			finishedIds.clear();
		}
	}
	
	/// request
	public int request(String url, int method, byte[] requestHeaders, 
			byte[] requestData, int timeoutMillis, boolean callNative) {		
		// get next connection id
		int connectionId = nextId++;		
		
		// connect to url			
		DCHttpConnection connection = new DCHttpConnection(connectionId, url, method, requestHeaders, requestData, timeoutMillis, callNative);				
		// start connection
		connection.start();
		// register new connection
		connections.put(connectionId, connection);
		// return connection id
		return connectionId;
	}
	
	/// connection status
	public int status(int connectionId) {
		// get connection
		DCHttpConnection connection = connections.get(connectionId);
		// return connection state
		return (connection != null) ? connection.getState().getValue() : DCHttpConnection.CONNECTION_STATE.CONNECTION_ERROR.getValue();
	}	
}
