package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Connects a GoogleApiClient for the Games API and reports the sign-in to a listener. A failed
 * connection is resolved (the sign-in screen) only when the player asked to sign in; an automatic
 * sign-in just reports the failure.
 */
public class GameServicesHelper
{
    public interface GameHelperListener
    {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    /**
     * Why the last sign-in failed: the connection's error code, and the sign-in screen's result
     * code when it was shown (Activity.RESULT_OK otherwise).
     */
    public static class SignInFailureReason
    {
        public final int mServiceErrorCode;
        public final int mActivityResultCode;

        public SignInFailureReason(int serviceErrorCode, int activityResultCode)
        {
            mServiceErrorCode = serviceErrorCode;
            mActivityResultCode = activityResultCode;
        }
    }

    /**
     * Request code of the sign-in screen (9000 is the services dialog, 9002 the Games screens).
     */
    public static final int REQUEST_RESOLVE = 9001;

    private Activity activity = null;
    private int clientsToUse = 0;
    private GoogleApiClient client = null;
    private GameHelperListener listener = null;
    private SignInFailureReason signInFailureReason = null;
    private String invitationId = null;

    private boolean connecting = false;
    private boolean resolving = false;
    private boolean userInitiated = false;
    // Cleared when the player signs out or cancels the sign-in screen, so onStart stops
    // connecting until the player asks again.
    private boolean autoSignIn = true;


    public GameServicesHelper(Activity activity, int clientsToUse)
    {
        this.activity = activity;
        this.clientsToUse = clientsToUse;
    }

    public void setup(GameHelperListener listener)
    {
        this.listener = listener;

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, connectionCallbacks, connectionFailedListener);
        if ((clientsToUse & DMSocialServicesGoogle.CLIENT_GAMES) != 0)
        {
            builder.addApi(Games.API);
        }
        client = builder.build();
    }

    public GoogleApiClient getApiClient()
    {
        return client;
    }

    public String getInvitationId()
    {
        return invitationId;
    }

    public SignInFailureReason getSignInError()
    {
        return signInFailureReason;
    }

    public boolean hasSignInError()
    {
        return signInFailureReason != null;
    }

    public boolean isSignedIn()
    {
        return client != null && client.isConnected() == true;
    }

    public void beginAutomatedSignIn()
    {
        connect(false);
    }

    public void beginUserInitiatedSignIn()
    {
        autoSignIn = true;
        connect(true);
    }

    public void disconnect()
    {
        if (client != null)
        {
            client.disconnect();
        }
    }

    /**
     * A request code that is not this helper's changes nothing. RESULT_OK connects again (as an
     * automatic sign-in, so a second failure is reported instead of shown again).
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != REQUEST_RESOLVE || resolving == false)
        {
            return;
        }
        resolving = false;

        if (resultCode == Activity.RESULT_OK)
        {
            connect(false);
        }
        else
        {
            autoSignIn = false;
            failed(ConnectionResult.SIGN_IN_REQUIRED, resultCode);
        }
    }

    public void onStart(Activity activity)
    {
        this.activity = activity;

        if (autoSignIn == true && resolving == false)
        {
            connect(false);
        }
    }

    public void onStop()
    {
        disconnect();
        connecting = false;
    }

    public void reconnectClient()
    {
        disconnect();
        connecting = false;
        connect(false);
    }

    /**
     * Forgets a sign-in in progress and the last failure.
     */
    public void resetState()
    {
        connecting = false;
        resolving = false;
        userInitiated = false;
        signInFailureReason = null;
    }

    public void signOut()
    {
        if (isSignedIn() == true)
        {
            Games.signOut(client);
        }
        disconnect();
        autoSignIn = false;
    }

    /**
     * A connection already made is reported at once; one in progress is answered when it ends.
     */
    private void connect(boolean user)
    {
        if (client == null)
        {
            return;
        }

        if (client.isConnected() == true)
        {
            listener.onSignInSucceeded();
            return;
        }

        if (connecting == false)
        {
            userInitiated = user;
            connecting = true;
            client.connect();
        }
        else if (user == true)
        {
            userInitiated = true;
        }
    }

    private void failed(int serviceErrorCode, int activityResultCode)
    {
        signInFailureReason = new SignInFailureReason(serviceErrorCode, activityResultCode);
        listener.onSignInFailed();
    }

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
    {
        @Override
        public void onConnected(Bundle connectionHint)
        {
            connecting = false;
            userInitiated = false;
            autoSignIn = true;
            signInFailureReason = null;
            invitationId = (connectionHint != null ? connectionHint.getString("invitation") : null);

            listener.onSignInSucceeded();
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
    {
        @Override
        public void onConnectionFailed(ConnectionResult result)
        {
            connecting = false;

            if (userInitiated == true && result.hasResolution() == true)
            {
                userInitiated = false;
                try
                {
                    resolving = true;
                    result.startResolutionForResult(activity, REQUEST_RESOLVE);
                    return;
                }
                catch (IntentSender.SendIntentException e)
                {
                    resolving = false;
                }
            }

            userInitiated = false;
            failed(result.getErrorCode(), Activity.RESULT_OK);
        }
    };
}
