// Stand-in for Google Play services' Leaderboards API (the library is not available here): calls
// on the in-memory GamesServer, which keeps one all-time public board per leaderboard (the time
// span and collection asked for are that board). On a client that is not connected, screens are
// null and the other calls fail; a load of a leaderboard nothing was sent to fails too.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesServer;

import java.util.ArrayList;
import java.util.List;

public final class Leaderboards
{
    public static final class LeaderboardMetadataResult
    {
        private final Status status;
        private final LeaderboardBuffer leaderboards;

        LeaderboardMetadataResult(Status status, LeaderboardBuffer leaderboards)
        {
            this.status = status;
            this.leaderboards = leaderboards;
        }

        public LeaderboardBuffer getLeaderboards()
        {
            return leaderboards;
        }

        public Status getStatus()
        {
            return status;
        }
    }

    public static final class LoadScoresResult
    {
        private final Status status;
        private final Leaderboard leaderboard;
        private final LeaderboardScoreBuffer scores;

        LoadScoresResult(Status status, Leaderboard leaderboard, LeaderboardScoreBuffer scores)
        {
            this.status = status;
            this.leaderboard = leaderboard;
            this.scores = scores;
        }

        public Leaderboard getLeaderboard()
        {
            return leaderboard;
        }

        public LeaderboardScoreBuffer getScores()
        {
            return scores;
        }

        public Status getStatus()
        {
            return status;
        }
    }

    /**
     * The submission's data is the leaderboard the score went to.
     */
    public static final class SubmitScoreResult
    {
        private final Status status;
        private final Leaderboard scoreData;

        SubmitScoreResult(Status status, Leaderboard scoreData)
        {
            this.status = status;
            this.scoreData = scoreData;
        }

        /**
         * The library's getScoreData returns a ScoreSubmissionData with a result for each time
         * span. This stub returns only a Leaderboard holding the ID.
         */
        public Leaderboard getScoreData()
        {
            return scoreData;
        }

        public Status getStatus()
        {
            return status;
        }
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client)
    {
        if (GamesServer.of(client) == null)
        {
            return null;
        }
        return new Intent("com.google.android.gms.games.LEADERBOARDS").setPackage(GooglePlayServicesUtil.PACKAGE_NAME);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
    {
        if (GamesServer.of(client) == null)
        {
            return null;
        }
        return new Intent("com.google.android.gms.games.LEADERBOARD").setPackage(GooglePlayServicesUtil.PACKAGE_NAME).putExtra("leaderboardId", leaderboardId);
    }

    /**
     * forceReload is ignored. The library clears its local cache and fetches from the server when
     * it is true, but this stub has no cache and reads the server on every load.
     */
    public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload)
    {
        GamesServer server = GamesServer.of(client);
        if (server == null)
        {
            return new PendingResult<LeaderboardMetadataResult>(new LeaderboardMetadataResult(new Status(false), null));
        }

        List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
        for (String id : server.getLeaderboards())
        {
            leaderboards.add(new Leaderboard(id));
        }
        return new PendingResult<LeaderboardMetadataResult>(new LeaderboardMetadataResult(new Status(true), new LeaderboardBuffer(leaderboards)));
    }

    /**
     * Rows around the signed-in player's own; the top rows when the player has none.
     */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
    {
        return loadPlayerCenteredScores(client, leaderboardId, span, leaderboardCollection, maxResults, false);
    }

    /**
     * The library accepts maxResults only from 1 to 25, but this stub takes any value and ignores
     * forceReload. Zero gives an empty page, and a negative value makes subList throw.
     */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload)
    {
        GamesServer server = GamesServer.of(client);
        List<LeaderboardScore> rows = (server != null ? server.getScores(leaderboardId) : null);

        int first = 0;
        for (int i = 0; rows != null && i < rows.size(); i++)
        {
            if (rows.get(i).getScoreHolder() == server.getSignedInPlayer())
            {
                first = Math.max(0, i - maxResults / 2);
            }
        }
        return scores(leaderboardId, rows, first, maxResults);
    }

    /**
     * The library's limit of 1 to 25 for maxResults is not checked here either.
     */
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
    {
        GamesServer server = GamesServer.of(client);
        return scores(leaderboardId, (server != null ? server.getScores(leaderboardId) : null), 0, maxResults);
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score)
    {
        GamesServer server = GamesServer.of(client);
        if (server != null)
        {
            server.submitScore(leaderboardId, score);
        }
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(new Status(server != null), new Leaderboard(leaderboardId)));
    }

    private static PendingResult<LoadScoresResult> scores(String leaderboardId, List<LeaderboardScore> rows, int first, int maxResults)
    {
        if (rows == null)
        {
            return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(false), null, null));
        }

        List<LeaderboardScore> page = new ArrayList<LeaderboardScore>(rows.subList(first, Math.min(first + maxResults, rows.size())));
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(true), new Leaderboard(leaderboardId), new LeaderboardScoreBuffer(page)));
    }
}
