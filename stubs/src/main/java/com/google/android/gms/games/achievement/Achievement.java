// Stand-in for Google Play services' Achievement (the library is not available here): one
// achievement as the GamesServer answers it for a player.
package com.google.android.gms.games.achievement;

public final class Achievement
{
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String achievementId;
    private final int type;
    private final int currentSteps;
    private final int totalSteps;

    public Achievement(String achievementId, int type, int currentSteps, int totalSteps)
    {
        this.achievementId = achievementId;
        this.type = type;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId()
    {
        return achievementId;
    }

    public int getCurrentSteps()
    {
        return currentSteps;
    }

    /**
     * Unlocked once all steps are done.
     */
    public int getState()
    {
        return (currentSteps >= totalSteps ? STATE_UNLOCKED : STATE_REVEALED);
    }

    public int getTotalSteps()
    {
        return totalSteps;
    }

    public int getType()
    {
        return type;
    }
}
