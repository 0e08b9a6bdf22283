// Stand-in for Google Play services' LeaderboardScore (the library is not available here): one
// row of a leaderboard as the GamesServer answers it.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public final class LeaderboardScore
{
    private final Player scoreHolder;
    private final long rank;
    private final long rawScore;

    public LeaderboardScore(Player scoreHolder, long rank, long rawScore)
    {
        this.scoreHolder = scoreHolder;
        this.rank = rank;
        this.rawScore = rawScore;
    }

    public long getRank()
    {
        return rank;
    }

    public long getRawScore()
    {
        return rawScore;
    }

    public Player getScoreHolder()
    {
        return scoreHolder;
    }

    public String getScoreHolderDisplayName()
    {
        return scoreHolder.getDisplayName();
    }
}
