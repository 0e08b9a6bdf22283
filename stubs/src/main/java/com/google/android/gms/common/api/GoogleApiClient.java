// Stand-in for Google Play services' GoogleApiClient (the library is not available here). A
// connection, answered later on the main thread, needs the services installed and, for the Games
// API, a player signed in on the device (GamesServer); without one it fails with a resolution,
// the sign-in screen.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesServer;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient
{
    /**
     * Google Play services' ConnectionCallbacks also declares onConnectionSuspended(int). This
     * stub has only onConnected and never suspends a connection, so code that handles a suspension
     * never runs against it.
     */
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final GoogleApiClient client;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
        {
            client = new GoogleApiClient(context, callbacks, failedListener);
        }

        public Builder addApi(Api api)
        {
            client.apis.add(api);
            return this;
        }

        public GoogleApiClient build()
        {
            return client;
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final List<Api> apis = new ArrayList<Api>();
    private boolean connected = false;
    // Counts connects and disconnects, so an answer overtaken by a later call is dropped.
    private int attempt = 0;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
    {
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect()
    {
        final int thisAttempt = ++attempt;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (thisAttempt != attempt)
                {
                    return;
                }

                int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (code == ConnectionResult.SUCCESS && apis.contains(Games.API) == true && GamesServer.of(context).getSignedInPlayer() == null)
                {
                    // In the library the resolution is a PendingIntent, started with
                    // startIntentSenderForResult. Here it is a plain Intent, which the stub's
                    // ConnectionResult starts with startActivityForResult.
                    Intent signIn = new Intent(Games.ACTION_SIGN_IN).setPackage(GooglePlayServicesUtil.PACKAGE_NAME);
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
                }
                else if (code != ConnectionResult.SUCCESS)
                {
                    failedListener.onConnectionFailed(new ConnectionResult(code, null));
                }
                else
                {
                    connected = true;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect()
    {
        attempt++;
        connected = false;
    }

    public Context getContext()
    {
        return context;
    }

    public boolean hasConnectedApi(Api api)
    {
        return connected == true && apis.contains(api) == true;
    }

    public boolean isConnected()
    {
        return connected;
    }
}
