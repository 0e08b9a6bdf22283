/*
 * Connects the app to Google Play Games scoring through a GameServicesHelper, exposing sign-in,
 * sign-out, player identity and availability to the DMSocialServices layer. checkServices decides
 * availability from manifest meta-data and the Google Play Services status, and builds the helper
 * the first time services are found. It runs in the constructor, on every resume, and from update
 * once 60 seconds have passed since the last check. Sign-in callbacks clear signingIn, pass the
 * outcome to DTSocialScoresGoogle and store the player ID in shared preferences; native code hears
 * of a sign-in on the next update.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public class DMSocialServicesGoogle
    extends DMSocialServices
    implements GameServicesHelper.GameHelperListener
{
    /**
     * Bit flags for the helper's clients; CLIENT_ALL is 1 | 2 | 4 = 7, while checkServices asks
     * only for games and plus, 1 | 2 = 3.
     */
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;
    public static final int CLIENT_APPSTATE = 4;
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE;

    /**
     * Shared-preferences key holding the ID of the last player who signed in.
     */
    public static final String LAST_ID_KEY_NAME = "GameServices_LastID";
    
    
    private GameServicesHelper gameHelper = null;
    private DTSocialScoresGoogle socialScores = null;

    private boolean signingIn = false;
    private boolean servicesAvailable = false;
    private int servicesErrorCode = 0;
    /**
     * Time of the last check in milliseconds; update reruns checkServices 60000 ms after it.
     */
    private long lastServicesCheck = 0;

    /**
     * Set by onSignInSucceeded and cleared by update, so nativeScoringSignedIn fires once per
     * sign-in.
     */
    private boolean signedInPending = false;


    // Constructor
    public DMSocialServicesGoogle()
    {
        checkServices();
        socialScores = new DTSocialScoresGoogle(this);
    }
    
    
    /**
     * Every path sets servicesAvailable and stamps lastServicesCheck. Missing meta-data or an
     * empty APP_ID records SERVICE_INVALID without asking Play Services. Otherwise the
     * availability result is stored as servicesErrorCode, and the error dialog and report happen
     * only when it differs from the previous code. Example: SERVICE_VERSION_UPDATE_REQUIRED on two
     * checks in a row reports once; if the status then becomes SUCCESS and later fails again, it
     * reports again.
     */
    private void checkServices()
    {
        PhoenixApplication application = DCCore.getInstance().getApplication();
        Activity activity = DCCore.getInstance().getActivity();
        Bundle meta = DCCore.getInstance().getMetadataBundle();
        
        if (meta == null)
        {
            Log.e("Google Play Games", "Cannot query manifest meta-data which is required for Google Play Games integration.");
            
            servicesAvailable = false;
            lastServicesCheck = System.currentTimeMillis();
            servicesErrorCode = ConnectionResult.SERVICE_INVALID;
        }
        else
        {
            String appID = meta.getString("com.google.android.gms.games.APP_ID", "");
            
            if (appID.isEmpty())
            {
                Log.e("Google Play Games", "Expected a meta-data tag called \"com.google.android.gms.games.APP_ID\" in manifest data, but could not be found; Google Play Games support will be disabled until this is defined.");
                
                servicesAvailable = false;
                lastServicesCheck = System.currentTimeMillis();
                servicesErrorCode = ConnectionResult.SERVICE_INVALID;
            }
            else
            {
                int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(application);

                if (result != ConnectionResult.SUCCESS)
                {
                    servicesAvailable = false;

                    /* Only report when the result differs from the last check. */
                    if (servicesErrorCode != result)
                    {
                        /* Show the dialog that allows the player to install /
                         * upgrade / enable Google Play Services. */
                        GooglePlayServicesUtil.showErrorDialogFragment(result, activity, 9000);

                        String errorCode;
                        String errorMessage;
                        
                        // Maps the code to a label and message for sendErrorReport; an unlisted
                        // code is reported under an unknown label with the number appended.
                        switch (result)
                        {
                            case ConnectionResult.SERVICE_MISSING:  /* 1 */
                                errorCode = "ConnectionResult.SERVICE_MISSING" + " (" + result + ")";
                                errorMessage = "Google Play Services is missing on the device and needs installing in order for Google Play Games to work.";
                                break;

                            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:  /* 2 */
                                errorCode = "ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED" + " (" + result + ")";
                                errorMessage = "Google Play Services is old and an update is required before Google Play Games will work.";
                                break;
                            
                            case ConnectionResult.SERVICE_DISABLED:  /* 3 */
                                errorCode = "ConnectionResult.SERVICE_DISABLED" + " (" + result + ")";
                                errorMessage = "Google Play Services has been disabled and will need re-enabling in order for Google Play Games to work.";
                                break;
                            
                            case ConnectionResult.SERVICE_INVALID:  /* 9 */
                                errorCode = "ConnectionResult.SERVICE_INVALID" + " (" + result + ")";
                                errorMessage = "Google Play Services is not authentic / invalid, and will need rectifying to an authentic / valid version in order for Google Play Games to work.";
                                break;
                                
                            default:
                                errorCode = "<<UNKNOWN>>" + " (" + result + ")";
                                errorMessage = "Error code returned by GooglePlayServicesUtil.isGooglePlayServicesAvailable() is not known to the SDK!!";
                                break;
                        }

                        DCCore.getInstance().sendErrorReport(errorCode, errorMessage);
                    }
                }
                else  /* Google Play Services is available. */
                {
                    servicesAvailable = true;

                    // The helper is built only once; later successful checks reuse it, and a later
                    // failure does not discard it.
                    if (gameHelper == null)
                    {
                        gameHelper = new GameServicesHelper(activity, CLIENT_GAMES | CLIENT_PLUS);
                        gameHelper.setup(this);
                    }
                }

                lastServicesCheck = System.currentTimeMillis();
                servicesErrorCode = result;
            }
        }
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        super.activityResult(requestCode, resultCode, data);

        if (gameHelper != null)
        {
            /* Result 10001 on request 9002 is treated as a sign-out. */
            if ((requestCode == 9002) && (resultCode == 10001))
            {
                gameHelper.disconnect();
                gameHelper.resetState();

                nativeScoringSignedOut();
            }
            else
            {
                gameHelper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    /**
     * Returns null when there is no helper or when getApiClient throws, so callers need only a
     * null check.
     */
    public GoogleApiClient getClient()
    {
        try
        {
            if (gameHelper != null)
            {
                return gameHelper.getApiClient();
            }
        }
        catch(Exception ex)
        {
            return null;
        }
        
        return null;
    }
    
    /**
     * Null when there is no client or when the Games call throws.
     */
    public Player getCurrentPlayer()
    {
        try
        {
            GoogleApiClient client = getClient();

            if (client != null)
            {
                return Games.Players.getCurrentPlayer(client);
            }
        }
        catch(Exception ex)
        {
            return null;
        }

        return null;
    }

    public String getInvitationId()
    {
        if (gameHelper != null)
        {
            return gameHelper.getInvitationId();
        }
        
        return null;
    }
    
    /**
     * Returns an empty string, not null, when no player is available.
     */
    @Override
    public String getScoringCurentPlayerDisplayName()
    {
        Player player = getCurrentPlayer();
        
        if (player != null)
        {
            return player.getDisplayName();
        }
        
        return "";
    }
    
    @Override
    public String getScoringCurrentPlayerID()
    {
        Player player = getCurrentPlayer();
        
        if (player != null)
        {
            return player.getPlayerId();
        }
        else
        {
            /* Fall back to the player id last signed in on this install. */
            return getScoringLastPlayerID();
        }
    }
    
    /**
     * Returns an empty string when no sign-in has been stored on this install.
     */
    @Override
    public String getScoringLastPlayerID()
    {
        return DCCore.getInstance().getSharedPreferences().getString(LAST_ID_KEY_NAME, "");
    }
    
    public GameServicesHelper.SignInFailureReason getSignInError()
    {
        if (gameHelper != null)
        {
            return gameHelper.getSignInError();
        }
        
        return null;
    }
    
    /**
     * Reports true when there is no helper, so missing services count as a sign-in error;
     * getSignInError then returns null.
     */
    public boolean hasSignInError()
    {
        if (gameHelper != null)
        {
            return gameHelper.hasSignInError();
        }
        
        return true;
    }

    @Override
    public boolean isScoringSignedIn()
    {
        return gameHelper != null && gameHelper.isSignedIn();
    }
    
    @Override
    public boolean isScoringSigningIn()
    {
        return signingIn;
    }
    
    /**
     * Reflects the most recent checkServices, which is refreshed on resume and otherwise at most
     * about 60 seconds old.
     */
    @Override
    public boolean isScoringSupported()
    {
        return servicesAvailable;
    }

    @Override
    public void onSignInFailed()
    {
        socialScores.onSignInFailed();
        
        signingIn = false;
    }

    /**
     * Notifies DTSocialScoresGoogle, clears signingIn, flags the native notice for update and
     * stores the current player ID. If no player can be read, getScoringCurrentPlayerID falls back
     * to the stored ID, so the saved value stays the same. apply writes the preference
     * asynchronously.
     */
    @Override
    public void onSignInSucceeded()
    {
        socialScores.onSignInSucceeded();
        
        signingIn = false;
        signedInPending = true;
        
        SharedPreferences.Editor prefs = DCCore.getInstance().getSharedPreferences().edit();
        
        prefs.putString(LAST_ID_KEY_NAME, getScoringCurrentPlayerID());
        prefs.apply();
    }
    
    public void reconnectClient()
    {
        if (gameHelper != null)
        {
            gameHelper.reconnectClient();
        }
    }
    
    /**
     * Rechecks services on every resume, so a change to Play Services made while the app was away
     * is seen without waiting for update's 60-second timer.
     */
    @Override
    public void resume(Activity activity)
    {
        super.resume(activity);
        
        checkServices();
    }

    /**
     * Without a helper nothing happens and signingIn stays false; otherwise signingIn stays true
     * until onSignInSucceeded or onSignInFailed runs.
     */
    @Override
    public void scoringSignIn(boolean userInitiated)
    {
        if (gameHelper != null)
        {
            signingIn = true;

            if (userInitiated)
            {
                gameHelper.beginUserInitiatedSignIn();
            }
            else
            {
                gameHelper.beginAutomatedSignIn();
            }
        }
    }

    /**
     * No native notice is sent from here; in this class nativeScoringSignedOut is called only from
     * activityResult.
     */
    @Override
    public void scoringSignOut()
    {
        if (gameHelper != null)
        {
            gameHelper.signOut();
        }
    }

    @Override
    public void start(Activity activity)
    {
        super.start(activity);
        
        if (gameHelper != null)
        {
            gameHelper.onStart(activity);
        }
    }

    @Override
    public void stop(Activity activity)
    {
        super.stop(activity);
        
        if (gameHelper != null)
        {
            gameHelper.onStop();
        }
    }
    
    /**
     * Sends the pending sign-in notice first, then reruns checkServices once 60000 ms have passed
     * since lastServicesCheck. For example, a check at t=0 is repeated on the first update at or
     * after t=60000.
     */
    @Override
    public void update(Activity activity)
    {
        super.update(activity);
        
        if (signedInPending)
        {
            signedInPending = false;
            
            /* Notify native code that sign-in has completed. */
            nativeScoringSignedIn();
        }

        if ((System.currentTimeMillis() - lastServicesCheck) >= 60000)
        {
            checkServices();
        }
    }
}
