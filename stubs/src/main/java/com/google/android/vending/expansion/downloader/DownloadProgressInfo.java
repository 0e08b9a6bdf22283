// Stand-in for the Play expansion-file downloader library's progress report: bytes done of all
// files, their total, the time left (ms) and the current speed.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
