package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lifecycle hooks that DCCore calls. No Facebook feature is used anywhere, so the hooks keep what
 * they are handed and do nothing more.
 */
public class FacebookManager
{
    private static FacebookManager instance = null;
    private Activity activity = null;
    private Bundle savedInstanceState = null;

    public static FacebookManager getInstance()
    {
        if (instance == null)
            instance = new FacebookManager();
        return instance;
    }

    public void create(Activity activity, Bundle savedInstanceState)
    {
        this.activity = activity;
        this.savedInstanceState = savedInstanceState;
    }
    public void activityResult(int requestCode, int resultCode, Intent data)
    {
    }
    public void pause()
    {
    }
    public void resume()
    {
    }
    public void update()
    {
    }
    public void destroy()
    {
        activity = null;
    }
    public void saveInstanceState(Bundle outState)
    {
        savedInstanceState = outState;
    }
}
