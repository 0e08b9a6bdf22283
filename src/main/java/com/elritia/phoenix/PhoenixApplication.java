package com.elritia.phoenix;

import android.app.Application;

/**
 * Keeps the current PhoenixActivity for DCCore, which reaches the activity through the application.
 */
public class PhoenixApplication extends Application
{
    private PhoenixActivity activity = null;

    public PhoenixActivity getActivity()
    {
        return activity;
    }

    /**
     * Called by PhoenixActivity in onCreate, and with null in onDestroy.
     */
    void setActivity(PhoenixActivity activity)
    {
        this.activity = activity;
    }
}
