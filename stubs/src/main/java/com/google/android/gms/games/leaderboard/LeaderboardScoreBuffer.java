// Stand-in for Google Play services' LeaderboardScoreBuffer (the library is not available here).
package com.google.android.gms.games.leaderboard;

import java.util.List;

public final class LeaderboardScoreBuffer
{
    private final List<LeaderboardScore> scores;

    LeaderboardScoreBuffer(List<LeaderboardScore> scores)
    {
        this.scores = scores;
    }

    public LeaderboardScore get(int index)
    {
        return scores.get(index);
    }

    public int getCount()
    {
        return scores.size();
    }

    /**
     * Frees the entries; none may be read afterwards.
     */
    public void release()
    {
        scores.clear();
    }
}
