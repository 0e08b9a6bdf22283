// Stand-in for the Play expansion-file downloader library's download service. The licence
// server names the files to fetch only in a licensed answer, and its stand-in always refuses,
// so a started download asks it, gets no files and ends failed unlicensed; one aborted before the
// answer ends failed, cancelled. Nothing is fetched.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.SuperPolicy;

public class DownloaderService
{
    private final Context context;
    private final IDownloaderClient client;
    private LicenseChecker checker = null;
    private volatile int state = IDownloaderClient.STATE_IDLE;

    public DownloaderService(Context context, IDownloaderClient client)
    {
        this.context = context;
        this.client = client;
    }

    /**
     * Asks the licence server for the files' locations; its answer arrives on the main thread.
     */
    public void start(String publicKey, byte[] salt)
    {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SuperPolicy policy = new SuperPolicy(context, new AESObfuscator(salt, context.getPackageName(), deviceId));
        checker = new LicenseChecker(context, policy, publicKey);
        this.setState(IDownloaderClient.STATE_FETCHING_URL);
        checker.checkAccess(new LicenseCheckerCallback()
        {
            public void respond(int t, int data)
            {
                //a refusal names no files to fetch
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }
            public void applicationError(int errorCode)
            {
                //no check, no files either
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }
        });
    }

    /**
     * Reports the current state again.
     */
    public void requestDownloadStatus()
    {
        client.onDownloadStateChanged(state);
    }

    /**
     * Drops the pending licence answer; a download in progress ends failed, cancelled.
     */
    public void requestAbortDownload()
    {
        if (checker != null)
            checker.onDestroy();
        if (state == IDownloaderClient.STATE_FETCHING_URL)
            setState(IDownloaderClient.STATE_FAILED_CANCELED);
    }

    private void setState(int newState)
    {
        state = newState;
        client.onDownloadStateChanged(newState);
    }
}
