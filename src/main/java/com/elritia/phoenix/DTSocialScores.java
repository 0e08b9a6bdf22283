package com.elritia.phoenix;

import java.io.Serializable;

/**
 * Base of the platform's achievements and leaderboards. Nothing else hands this object to the
 * engine, so the constructor passes it on through nativeInit.
 */
public abstract class DTSocialScores
{
    /**
     * Progress of one achievement in steps. Maps of these are written to the player's files.
     */
    public static class AchievementProgress implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public int mType = 0;
        public int mCurrentStep = 0;
        public int mTotalStep = 0;
    }

    public DTSocialScores()
    {
        // Initialise the native side
        nativeInit();
    }

    // Platform implementations must define these
    public abstract void completeAchievement(String achievementId);
    public abstract int getAchievementProgress(String achievementId);
    public abstract long getLeaderboardRank(String leaderboardId);
    public abstract long getLeaderboardScore(String leaderboardId);
    public abstract void getLeaderboardTable(String leaderboardId, int callbackId, int offset, int number);
    public abstract void setAchievementProgress(String achievementId, int percentage);
    public abstract void showAchievements();
    public abstract void showLeaderboard(String leaderboardId);
    public abstract void showLeaderboards();
    public abstract void submitLeaderboardScore(String leaderboardId, long score);
    public abstract void syncAchievements();
    public abstract void syncScores();

    ///////////////////
    //Native Interface
    ///////////////////
    private native void nativeInit();
    protected native void nativeLeaderboardTableCallback(int callbackId, String[] names, long[] ranks, long[] scores);
}
