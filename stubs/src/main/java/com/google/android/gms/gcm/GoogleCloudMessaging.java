// Stand-in for Google Play services' GoogleCloudMessaging (the library is not available here):
// with the services installed, a registration for a sender issues a new registration ID (a random
// UUID); no message is ever delivered.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public final class GoogleCloudMessaging
{
    private final Context context;

    private GoogleCloudMessaging(Context context)
    {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String senderId) throws IOException
    {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
        {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        if (senderId == null || senderId.trim().isEmpty())
        {
            throw new IOException("INVALID_SENDER");
        }
        return UUID.randomUUID().toString();
    }
}
