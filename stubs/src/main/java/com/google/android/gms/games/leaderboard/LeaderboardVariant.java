// Stand-in for Google Play services' LeaderboardVariant (the library is not available here). The
// stand-in's server keeps one all-time public board per leaderboard.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant
{
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
}
