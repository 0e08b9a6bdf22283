package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lifecycle hooks that DCCore calls. No Facebook feature is used anywhere, so the hooks hold
 * nothing and do nothing.
 */
public class FacebookManager
{
    private static FacebookManager instance = null;

    public static FacebookManager getInstance()
    {
        if (instance == null)
            instance = new FacebookManager();
        return instance;
    }

    public void create(Activity activity, Bundle savedInstanceState)
    {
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
    }
    public void saveInstanceState(Bundle outState)
    {
    }
}
