// Stand-in for HockeyApp's NativeCrashManager (net.hockeyapp.android): the crash server is gone,
// so each minidump that breakpad left in Constants.FILES_PATH is logged and removed.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

public class NativeCrashManager
{
    /**
     * True when a minidump of an earlier run is waiting.
     */
    public static boolean checkForCrashFlag()
    {
        return searchForDumpFiles().length > 0;
    }

    /**
     * Hands each dump on for the given app identifier and removes it.
     */
    public static void handleDumpFiles(Activity activity, String identifier)
    {
        for (File dump : searchForDumpFiles())
        {
            Log.w("HockeyApp", "Native crash dump of '" + identifier + "': " + dump.getName() + " (" + dump.length() + " bytes), no crash server to send it to.");
            dump.delete();
        }
    }

    private static File[] searchForDumpFiles()
    {
        File[] dumps = null;
        if (Constants.FILES_PATH != null)
        {
            dumps = new File(Constants.FILES_PATH).listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".dmp");
                }
            });
        }
        return (dumps != null ? dumps : new File[0]);
    }
}
