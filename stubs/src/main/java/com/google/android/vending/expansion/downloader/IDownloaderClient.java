// Stand-in for the Play expansion-file downloader library's client interface: the download
// states and the callbacks through which the stand-in DownloaderService reports them.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient
{
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 14;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED_CANCELED = 18;

    void onDownloadStateChanged(int newState);
    void onDownloadProgress(DownloadProgressInfo progress);
}
