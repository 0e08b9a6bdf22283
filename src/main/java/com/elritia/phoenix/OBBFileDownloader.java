package com.elritia.phoenix;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderService;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;

/**
 * Keeps the expansion (OBB) files of this version: one instance per process, made in
 * DCCoreGoogle.finishInitialisation. Missing files start a download; the engine sees its state
 * each frame until the files are there.
 */
public class OBBFileDownloader implements IDownloaderClient
{
    /**
     * Matched in DCCoreGoogle.permissionResult.
     */
    static final int REQUEST_WRITE_EXTERNAL_STORAGE = 32496;
    private static volatile OBBFileDownloader instance = null;
    private final Activity activity;
    private DownloaderService service = null;
    private volatile boolean filesPresent = false;
    private volatile int downloadState = IDownloaderClient.STATE_IDLE;
    private volatile DownloadProgressInfo downloadInfo = null;

    public static OBBFileDownloader createInstance(Activity activity)
    {
        if (instance == null)
            instance = new OBBFileDownloader(activity);
        return instance;
    }
    public static OBBFileDownloader getInstance()
    {
        return instance;
    }

    private OBBFileDownloader(Activity activity)
    {
        this.activity = activity;
        filesPresent = this.checkFiles();
        if (filesPresent == false)
            this.startDownload();
    }
    public boolean fileExists(String path)
    {
        return new File(path).isFile();
    }
    /**
     * The patch file holds the sounds, the main file the rest.
     */
    public String getLatestOBBFilename(boolean sounds)
    {
        int versionCode = 0;
        try { versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode; } catch (Exception e) {}
        String name = (sounds == true ? "patch." : "main.") + versionCode + "." + activity.getPackageName() + ".obb";
        return new File(activity.getObbDir(), name).getPath();
    }
    public DownloadProgressInfo getOBBDownloadInfo()
    {
        return downloadInfo;
    }
    public int getOBBDownloadState()
    {
        return downloadState;
    }
    public boolean hasLatestOBBFiles()
    {
        return filesPresent;
    }
    public boolean isOBBDownloadInProgress()
    {
        return (downloadState == IDownloaderClient.STATE_FETCHING_URL);
    }
    /**
     * A refusal leaves the download unstarted until the next start of the app.
     */
    public void permissionResult(String[] permissions, int[] grantResults)
    {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            this.startService();
        else
            downloadState = IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE;
    }
    public void resume()
    {
        //refresh the state shown
        if (service != null)
            service.requestDownloadStatus();
    }
    public void stop()
    {
        if (service != null)
            service.requestAbortDownload();
    }
    /**
     * Runs each frame while files are missing or downloading. Files that have arrived are
     * registered with the engine again.
     */
    public void update()
    {
        if (filesPresent == false && this.checkFiles() == true) {
            filesPresent = true;
            DCFile file = DCCore.getInstance().getDCFile();
            file.extraPackFilesReady = false;
            file.registerPackFiles();
        }
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        downloadState = newState;
    }
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        downloadInfo = progress;
    }

    private boolean checkFiles()
    {
        return (this.fileExists(this.getLatestOBBFilename(false)) == true && this.fileExists(this.getLatestOBBFilename(true)) == true);
    }
    /**
     * The download writes to storage, so it waits for that permission where it is missing.
     */
    private void startDownload()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            this.startService();
        } else {
            String[] array = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(activity, array, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }
    /**
     * The download checks the licence with the key and salt of the licensing module.
     */
    private void startService()
    {
        DCLicensingGoogle licensing = (DCLicensingGoogle)DCCore.getInstance().getDCLicensing();
        service = new DownloaderService(activity, this);
        service.start(licensing.getPublicKey(), licensing.getSalt());
    }
}
