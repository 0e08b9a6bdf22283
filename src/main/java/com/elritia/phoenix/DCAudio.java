package com.elritia.phoenix;

import android.app.Activity;

/**
 * The engine plays sound natively; these lifecycle hooks have nothing to do on the Java side.
 */
public class DCAudio
{
    public void pause(Activity activity)
    {
    }
    public void resume(Activity activity)
    {
    }
    public void update(Activity activity)
    {
    }
}
