// Stand-in for Google Play services' AchievementBuffer (the library is not available here).
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer
{
    private final List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements)
    {
        this.achievements = achievements;
    }

    public Achievement get(int index)
    {
        return achievements.get(index);
    }

    public int getCount()
    {
        return achievements.size();
    }

    /**
     * Frees the entries; none may be read afterwards.
     */
    public void release()
    {
        achievements.clear();
    }
}
