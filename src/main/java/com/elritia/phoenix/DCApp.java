package com.elritia.phoenix;

import android.content.pm.PackageInfo;

/**
 * The application's names and version, as the error reports and the engine need them.
 */
public class DCApp
{
    public String getPackageName()
    {
        return DCCore.getInstance().getApplication().getPackageName();
    }
    public String getAppName()
    {
        final PhoenixApplication app = DCCore.getInstance().getApplication();
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }
    public String getAppFullName()
    {
        return getAppName() + " " + getCurrentVersion();
    }
    /**
     * The version name, or an empty string when the package cannot be read.
     */
    public String getCurrentVersion()
    {
        final PhoenixApplication app = DCCore.getInstance().getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
    public void setAppAbnormalTerminateFlag(boolean flag)
    {
        nativeSetAppAbnormalTerminateFlag(flag);
    }

    private native void nativeSetAppAbnormalTerminateFlag(boolean flag);
}
