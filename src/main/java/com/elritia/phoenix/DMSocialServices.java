package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the platform's sign-in and scoring service. DCCore forwards the activity's lifecycle to
 * it; the engine asks the scoring methods and is told of sign-in changes through the natives.
 */
public abstract class DMSocialServices
{
    // Default implementations do nothing
    public void activityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void destroy(Activity activity)
    {
    }

    public void pause(Activity activity)
    {
    }

    public void resume(Activity activity)
    {
    }

    public void start(Activity activity)
    {
    }

    public void stop(Activity activity)
    {
    }

    public void update(Activity activity)
    {
    }

    // Platform implementations must define these
    public abstract String getScoringCurentPlayerDisplayName();
    public abstract String getScoringCurrentPlayerID();
    public abstract String getScoringLastPlayerID();
    public abstract boolean isScoringSignedIn();
    public abstract boolean isScoringSigningIn();
    public abstract boolean isScoringSupported();
    public abstract void scoringSignIn(boolean userInitiated);
    public abstract void scoringSignOut();

    ///////////////////
    //Native Interface
    ///////////////////
    protected native void nativeScoringSignedIn();
    protected native void nativeScoringSignedOut();
}
