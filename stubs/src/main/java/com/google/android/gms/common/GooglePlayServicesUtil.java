// Stand-in for Google Play services' GooglePlayServicesUtil (the library is not available here):
// the services exist when a package com.google.android.gms is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil
{
    public static final String PACKAGE_NAME = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return ConnectionResult.SUCCESS;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /**
     * Shows a dialog whose button opens the services' store page for result. Returns false, and
     * shows nothing, on success.
     */
    public static boolean showErrorDialogFragment(final int errorCode, final Activity activity, final int requestCode)
    {
        if (errorCode == ConnectionResult.SUCCESS)
        {
            return false;
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(activity)
                        .setMessage("Google Play services is needed here (error " + errorCode + ").")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME)), requestCode);
                            }
                        })
                        .show();
            }
        });
        return true;
    }
}
