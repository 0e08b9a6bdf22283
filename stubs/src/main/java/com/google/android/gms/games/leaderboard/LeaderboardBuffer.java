// Stand-in for Google Play services' LeaderboardBuffer (the library is not available here).
package com.google.android.gms.games.leaderboard;

import java.util.List;

public final class LeaderboardBuffer
{
    private final List<Leaderboard> leaderboards;

    LeaderboardBuffer(List<Leaderboard> leaderboards)
    {
        this.leaderboards = leaderboards;
    }

    public Leaderboard get(int index)
    {
        return leaderboards.get(index);
    }

    public int getCount()
    {
        return leaderboards.size();
    }

    /**
     * Frees the entries; none may be read afterwards.
     */
    public void release()
    {
        leaderboards.clear();
    }
}
