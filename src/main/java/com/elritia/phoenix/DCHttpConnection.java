package com.elritia.phoenix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCHttpConnection implements Runnable {
		
	public enum CONNECTION_STATE { 
		CONNECTION_ERROR(-1),
		CONNECTION_IN_PROGRESS(0),
		CONNECTION_FINISHED_FAILED(1),		
		CONNECTION_FINISHED_SUCCESS(2);

		private final int mValue;

		private CONNECTION_STATE(int value) {			
			mValue = value;
		}

		public final int getValue() { 
			return mValue; 
		}
	}
	
	public enum HTTP_METHODS {
		METHOD_NONE("NONE"),
		METHOD_POST("POST"),
		METHOD_GET("GET"),
		METHOD_PUT("PUT");
		
		private final String mValue;
		
		private HTTP_METHODS(String value) {
			mValue = value;
		}
		
		public final String getValue() {
			return mValue;
		}
	}
	
	private final int connectionId;	
	private final String url;
	private final byte[] requestBody;
	private final byte[] requestHeaders;
	private final HTTP_METHODS method;
	private long startTime;
	private int timeoutMillis;
	private byte[] receivedData;
	private int receivedDataLength;	
	private volatile CONNECTION_STATE state = CONNECTION_STATE.CONNECTION_IN_PROGRESS;
	private Thread worker;
	private volatile boolean stopRequested;
	private boolean callNative;

	/// constructor
	public DCHttpConnection(int connectionId, String url, int method, byte[] requestHeaders, byte[] requestBody, int timeoutMillis, boolean callNative) {			
		this.connectionId = connectionId;
		this.url = url;
		this.method = HTTP_METHODS.values()[method];
		this.requestHeaders = requestHeaders;
		this.requestBody = requestBody;		
		this.timeoutMillis = timeoutMillis;		
		receivedData = null;
		receivedDataLength = 0;	
		stopRequested = false;
		this.callNative = callNative;	
		worker = new Thread(this);
	}
	
	public void clear() {
		receivedData = null;
		receivedDataLength = 0;
		worker = null;
	}
	
	/// returns the connection identifier
	public int getID() {			
		return connectionId;
	}
	
	/// returns received data
	public byte[] getReceivedData() {
		switch (state) {
		case CONNECTION_FINISHED_SUCCESS:
			return receivedData;			
		default:
			return null;
		}
	}

	/// returns length of the received data
	public int getReceivedDataLength() {
		switch (state) {
		case CONNECTION_FINISHED_SUCCESS:
			return receivedDataLength;
		default:
			return 0;
		}
	}

	/// returns connection state
	public CONNECTION_STATE getState() {				
		// check connection timeout while the request is still running
		if (state == CONNECTION_STATE.CONNECTION_IN_PROGRESS && isTimeout())
			return CONNECTION_STATE.CONNECTION_ERROR;
		// return connection state
		return state;
	}
	
	/// returns true in case of timeout
	public boolean isTimeout() {
		return (System.currentTimeMillis() - startTime) >= timeoutMillis;		
	}
	
	/// worker thread
	@Override
	public void run() {
		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;		
		
		try {						
			// create connection
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setDoInput(true);			
			connection.setUseCaches(false);
			connection.setRequestMethod(this.method.getValue());			
			
			// apply request headers
			if (this.requestHeaders != null) {
				// regex to parse headers
				Pattern p = Pattern.compile("([^:\\r\\n]+):[ \\t]*([^\\r\\n]*)");
				// matches headers
				Matcher m = p.matcher(new String(this.requestHeaders));				
				// loop on all header matches
				while(m.find()) {					
					connection.addRequestProperty(m.group(1), m.group(2));	
				}				
			}
			
			// if request body is set, write request body to connection
			if ( this.requestBody != null ) {				
				connection.setDoOutput(true);
				connection.addRequestProperty("Content-Length", "" + this.requestBody.length);								
				outputStream = connection.getOutputStream();				
				outputStream.write(this.requestBody);				
				outputStream.flush();				
			}
						
			// get response code
			int responseCode = -1;
			try {
				responseCode = connection.getResponseCode();
			}
			catch (Exception e) { }
			
			// request canceled?
			if (stopRequested) {
				state = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
				return;
			}						
			
			// get response message
			if (responseCode / 100 == 2)				
				inputStream = connection.getInputStream();
			else
				inputStream = connection.getErrorStream();
			
			// reset bytes read count, reset bytes received count, reset read buffer size
			int readBytes = 0;
			int totalBytes = 0;
			int readBufferSize = 4096;									
			
			// allocate a buffer for the received data			
			this.receivedData = new byte[readBufferSize];						
			
			// read data
			while(true)
			{
				// read bytes from stream
				readBytes = inputStream.read(this.receivedData, totalBytes, readBufferSize);
				
				// end of stream reached
				if (readBytes < 0) {					
					break;					
				}										
				
				// update number of bytes received
				totalBytes += readBytes;
				
				// reduce free space left in the buffer
				readBufferSize -= readBytes;
				
				// if the buffer is full
				if (readBufferSize <= 0) {
					// copy received data to temporary buffer
					byte[] temporaryReceivedData = this.receivedData;
					// increase buffer
					readBufferSize = 4096;
					// create new received data
					this.receivedData = new byte[totalBytes + readBufferSize];
					// copy received data
					System.arraycopy(temporaryReceivedData, 0, this.receivedData, 0, totalBytes);
				}
			}
			
			// store number of bytes received
			this.receivedDataLength = totalBytes;
				
			// close input stream
			inputStream.close();
			inputStream = null; 
			
			// set connection state to finished
			state = CONNECTION_STATE.CONNECTION_FINISHED_SUCCESS;
			
			// finish http request
			return;
		}
		catch (Exception e) { 
			state = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
		}
		finally {
			// if output stream is set
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (Exception e) { }
			}
			// if input stream is set
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception e) { }
			}
			// disconnect connection
			if (connection != null) {
				connection.disconnect();				
			}
		}
	}
	
	public boolean shouldCallNative() {
		return this.callNative;
	}

	/// starts the connection
	public void start() {			
		// set start time
		this.startTime = System.currentTimeMillis();
		// launch worker
		this.worker.start(); 
	}
	
	/// stops the connection
	public void stop() {		
		stopRequested = true;
	}
}
