// Stand-in for Google Play services' Games entry point (the library is not available here): the
// Games API, the current player and sign-out, answered by the in-memory GamesServer.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games
{
    public static final Api API = new Api();
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    public static final class Players
    {
        /**
         * Null when the client is not connected.
         */
        public static Player getCurrentPlayer(GoogleApiClient client)
        {
            GamesServer server = GamesServer.of(client);
            return (server != null ? server.getSignedInPlayer() : null);
        }
    }

    public static void signOut(GoogleApiClient client)
    {
        GamesServer server = GamesServer.of(client);
        if (server != null)
        {
            server.signOut();
        }
    }
}
