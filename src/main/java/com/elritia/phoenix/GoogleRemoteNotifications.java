/*
 * Obtains a Google Cloud Messaging registration id for the app and hands it to native code. When
 * Play Services is available, the singleton's constructor either reuses an id saved in shared
 * preferences for the current app version code or registers in the background with the sender id
 * from the app metadata. Each update() call that finds a pending id saves it with the version
 * code, passes it to nativeProcessRegistrationID, then clears it.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GoogleRemoteNotifications
{
	/**
	 * The first call runs the constructor, which may start registration.
	 */
	static public GoogleRemoteNotifications getInstance()
	{
		if (null == instance)
		{
			instance = new GoogleRemoteNotifications();
		}

		return instance;
	}

	private GoogleRemoteNotifications()
	{
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(DCCore.getInstance().getApplication()) == ConnectionResult.SUCCESS)
		{
			cloudMessaging = GoogleCloudMessaging.getInstance(DCCore.getInstance().getActivity());
			// An empty result means no id was saved or the app version changed since it was saved.
			if (getSavedRegistrationId().isEmpty())
			{
				// register() blocks on the network, so it runs in an AsyncTask started from the UI
				// thread.
				DCCore.runOnUiThread(new Runnable()
				{
					public void run()
					{
						(new AsyncTask<Void, Void, Void>() 
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								try
								{
									String projectNumber = "";

									Bundle metaData = DCCore.getInstance().getMetadataBundle();
									if (null != metaData)
									{
										projectNumber = metaData.getString("com.elritia.phoenix.GoogleRemoteNotifications.SenderID");
									}

									// Any failure is swallowed, leaving registrationId null, so
									// update() has nothing to deliver.
									registrationId = cloudMessaging.register(projectNumber);
								}
								catch (Exception e) {}
								return null;
							}
						}).execute();
					}
				});
			}
			else
			{
				// A reused id is still saved again and delivered on the next update().
				registrationId = getSavedRegistrationId();
			}
		}
	}

	public void update()
	{
		if (null != registrationId)
		{
			final SharedPreferences.Editor editor = DCCore.getInstance().getSharedPreferences().edit();
			editor.putInt(PROPERTY_APP_VERSION, getAppVersionCode());
			editor.putString(PROPERTY_REG_ID, registrationId);
			editor.commit();
			nativeProcessRegistrationID(registrationId);
			// Clearing makes later update() calls do nothing until a new id is set.
			registrationId = null;
		}
	}
	
	private static String getSavedRegistrationId() 
	{
		final SharedPreferences sharedPreferences = DCCore.getInstance().getSharedPreferences();
		int previousAppVersionCode = sharedPreferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// For example, a saved code of 5 against a current code of 6 discards the stored id.
		if (previousAppVersionCode != getAppVersionCode()) 
		{
			return "";
		}
		else {
			return sharedPreferences.getString(PROPERTY_REG_ID, "");
		}
	}

	private static int getAppVersionCode() 
	{
		int versionCode = Integer.MIN_VALUE;
		try
		{
			Activity activity = DCCore.getInstance().getActivity();
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		}
		catch (Exception e) {}
		return versionCode;
	}

	private GoogleCloudMessaging cloudMessaging = null;
	/**
	 * Volatile because the background task writes it and update() reads it.
	 */
	private volatile String registrationId = null;

	private static volatile GoogleRemoteNotifications instance = null;

	private static final String PROPERTY_APP_VERSION = "CurrentVersionCode";
	private static final String PROPERTY_REG_ID = "GCMRegistrationID";

	private native void nativeProcessRegistrationID(String regId);
}
