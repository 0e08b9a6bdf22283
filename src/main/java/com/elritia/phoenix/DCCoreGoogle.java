/*
 * Adds the Google Play platform layer to the core. It registers an initializer that creates this
 * class, puts in the Google file, licensing, social and rating modules, and sends activity and
 * permission results to the store, the file module and the OBB downloader. finishInitialisation
 * creates the OBB downloader and the store before the base setup runs, and looks up the
 * advertising ID on a background thread, posting the result to the UI thread. While expansion
 * files are missing or downloading, update reports download progress to the engine instead of
 * running the normal engine update.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import java.io.IOException;

public class DCCoreGoogle extends DCCore
{
    /**
     * PhoenixActivity calls this before DCCore.createInstance.
     */
    public static void registerInitializer()
    {
        // The initializer only constructs the object; the base class assigns the singleton after
        // it returns.
        setInitializer(new DCCoreInitializer()
        {
            @Override
            public DCCore init(Activity activity, Bundle metadata)
            {
                return new DCCoreGoogle(activity, metadata);
            }
        });
    }

    public DCCoreGoogle(Activity activity, Bundle metadata)
    {
        super(activity, metadata);
    }

    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        // The store sees results before the base passes them to social services and
        // FacebookManager; it may not exist yet, hence the null check.
        if (DDStoreGoogle.getInstance() != null)
            DDStoreGoogle.getInstance().activityResult(requestCode, resultCode, data);
        super.activityResult(requestCode, resultCode, data);
    }
    /**
     * Base advertising comes first, then licensing and social services, each only if still unset;
     * finishInitialisation uses licensing without a null check.
     */
    public void buildEarlyModules()
    {
        super.buildEarlyModules();

        if (licensing == null)
            licensing = new DCLicensingGoogle();

        if (socialServices == null)
            socialServices = new DMSocialServicesGoogle();
    }
    public void buildModules()
    {
        // The Google file module is assigned before the base runs, so the base's null check keeps
        // it and does not build a plain DCFile.
        if (file == null)
            file = new DCFileGoogle();
        if (appRate == null)
            appRate = new DCAppRateGoogle();

        super.buildModules();
    }
    public void destroy(Activity activity)
    {
        super.destroy(activity);

        //Stop the obb downloader is we have one.
        OBBFileDownloader downloader = OBBFileDownloader.getInstance();
        if (downloader != null)
            downloader.stop();
    }
    /**
     * The downloader must exist before the file module's later registerExtraPackFiles calls can
     * find it. licensing must already come from buildEarlyModules.
     */
    public void finishInitialisation()
    {
        //create the OBB downloader before we continue
        OBBFileDownloader.createInstance(this.getActivity());

        //Create the google play store
        DDStoreGoogle.createInstance();
        licensing.finishInitialisation();

        // The advertising-ID lookup blocks, so it runs on its own thread; each outcome is posted
        // back through DCCore.runOnUiThread, which drops it when there is no activity.
        new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                final DCPlatform platform = DCCoreGoogle.this.getDCPlatform();

                //define the fail task (No advertising ID).
                final Runnable failTask = new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        //Set this flag so we don't display advertising with personal info.
                        final DMAdvertising advertising = DCCore.getInstance().getDMAdvertising();
                        // Every lookup failure, and a user limit on ad tracking, ends here:
                        // advertising is marked track-limited and then disabled.
                        advertising.setTrackLimited();
                        //and get the user out of any weird config.
                        advertising.disableAdvertising();
                    }
                };

                AdvertisingIdClient.Info adInfo;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(DCCoreGoogle.this.getActivity());
                }
                catch (IOException e) {
                    DCCore.runOnUiThread(failTask);
                    return;
                } catch (GooglePlayServicesRepairableException e) {
                    DCCore.runOnUiThread(failTask);
                    return;
                } catch (GooglePlayServicesNotAvailableException e) {
                    DCCore.runOnUiThread(failTask);
                    return;
                }
                final String advertisingId = adInfo.getId();

                // The ID reaches the engine only when ad tracking is not limited.
                if (adInfo.isLimitAdTrackingEnabled() == false) {
                    DCCore.runOnUiThread(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            platform.nativeSetAdvId(advertisingId);
                        }
                    });
                } else {
                    DCCore.runOnUiThread(failTask);
                }
            }
        }).start();

        // The base setup runs after the downloader and store exist; the ID thread may still be
        // running when it does.
        super.finishInitialisation();
    }
    public String getPlatformName()
    {
        return "Google";
    }
    /**
     * Results are routed by request code and any other code is ignored; the OBB branch expects the
     * downloader to exist.
     */
    public void permissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        //File Access
        if (requestCode == DCFileGoogle.GOOGLE_REQUEST_READ_EXTERNAL_STORAGE) {
            ((DCFileGoogle)file).permissionResult(permissions, grantResults);
        }
        else if (requestCode == OBBFileDownloader.REQUEST_WRITE_EXTERNAL_STORAGE) {
            OBBFileDownloader.getInstance().permissionResult(permissions, grantResults);
        }
    }
    public void resume(final Activity activity)
    {
        super.resume(activity);

        //After state changes, we need to refresh the download progress indicator
        OBBFileDownloader downloader = OBBFileDownloader.getInstance();
        if (downloader != null)
            downloader.resume();
    }
    /**
     * The store and remote notifications update every frame, even while a download is in progress.
     */
    public void update()
    {
        //Update the store and remote notifications first.
        if (DDStoreGoogle.getInstance() != null)
            DDStoreGoogle.getInstance().update();
        GoogleRemoteNotifications.getInstance().update();

        OBBFileDownloader downloader = OBBFileDownloader.getInstance();
        // When a downloader exists and the expansion files are missing or downloading, only the
        // download path runs this frame; otherwise the base update runs.
        if (downloader != null && (downloader.hasLatestOBBFiles() == false || downloader.isOBBDownloadInProgress() == true)) {
            //update and tell the game
            downloader.update();
            // Without progress info, the engine gets 0 of 1 with zero speed and zero time left, so
            // the total it receives is never zero.
            DownloadProgressInfo progress = downloader.getOBBDownloadInfo();
            if (progress != null)
                this.nativeUpdateDownload(downloader.getOBBDownloadState(),
                        progress.mOverallProgress, progress.mOverallTotal,
                        progress.mCurrentSpeed, progress.mTimeRemaining);
            else
                this.nativeUpdateDownload(downloader.getOBBDownloadState(), 0, 1, 0.0f, 0);
        } else {
            //update normally
            super.update();
        }
    }

    ///////////////////
    //Native Interface
    ///////////////////
    private native void nativeUpdateDownload(int state, long downloaded, long total, float rate, long remaining);
}
