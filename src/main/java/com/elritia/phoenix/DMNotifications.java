package com.elritia.phoenix;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the engine the action and extras of a notification that opened the app, at launch or
 * through a later intent.
 */
public class DMNotifications
{
    public DMNotifications(Activity activity, String action, Bundle extras)
    {
        handle(action, extras);
    }

    public void newIntent(Activity activity, Intent intent)
    {
        handle(intent.getAction(), intent.getExtras());
    }
    public void pause(Activity activity)
    {
    }
    /**
     * Clears the app's notifications from the status bar.
     */
    public void resume(Activity activity)
    {
        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancelAll();
    }

    /**
     * A plain launch carries no extras and is not a notification.
     */
    private void handle(String action, Bundle extras)
    {
        if (extras != null && extras.isEmpty() == false)
            nativeNotificationReceived(action, extras);
    }

    private native void nativeNotificationReceived(String action, Bundle extras);
}
