// Stand-in for the Google Play games servers and for the player signed in on the device (neither
// is available here). One server per application, in memory. It keeps the achievements and
// scores each player sent (the best score per leaderboard) and learns an achievement or a
// leaderboard from the first thing sent to it: an unlock makes a standard achievement, an
// increment an incremental one of 100 steps. A player is signed in only when a test names one
// with signIn; the server issues the player's ID. Its other methods act for the signed-in player.
// A player who made the profile private keeps their scores, but no public board shows them.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public final class GamesServer
{
    private static final Map<Context, GamesServer> servers = new WeakHashMap<Context, GamesServer>();

    private final Map<String, Player> players = new HashMap<String, Player>();
    private Player signedIn = null;
    private final Set<Player> privateProfiles = new HashSet<Player>();
    // Definitions (type and total steps) by ID, and each player's steps by "player/achievement".
    private final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
    private final Map<String, Integer> steps = new HashMap<String, Integer>();
    private final Map<String, Map<Player, Long>> scores = new LinkedHashMap<String, Map<Player, Long>>();

    public static synchronized GamesServer of(Context context)
    {
        Context application = context.getApplicationContext();
        GamesServer server = servers.get(application);
        if (server == null)
        {
            server = new GamesServer();
            servers.put(application, server);
        }
        return server;
    }

    /**
     * Null unless the client is connected with the Games API and a player is signed in.
     */
    public static GamesServer of(GoogleApiClient client)
    {
        GamesServer server = of(client.getContext());
        return (client.hasConnectedApi(Games.API) == true && server.getSignedInPlayer() != null ? server : null);
    }

    /**
     * Signs the named player in on this device, issuing an ID on the player's first sign-in.
     */
    public synchronized String signIn(String displayName)
    {
        Player player = players.get(displayName);
        if (player == null)
        {
            player = new Player(UUID.randomUUID().toString(), displayName);
            players.put(displayName, player);
        }
        signedIn = player;
        return player.getPlayerId();
    }

    public synchronized Player getSignedInPlayer()
    {
        return signedIn;
    }

    synchronized void signOut()
    {
        signedIn = null;
    }

    public synchronized void makeProfilePrivate()
    {
        privateProfiles.add(signedIn);
    }

    public synchronized void unlock(String achievementId)
    {
        Achievement definition = define(achievementId, Achievement.TYPE_STANDARD, 1);
        steps.put(signedIn.getPlayerId() + "/" + achievementId, definition.getTotalSteps());
    }

    /**
     * Steps stop at the total; a standard achievement is not incremented.
     */
    public synchronized void increment(String achievementId, int numSteps)
    {
        Achievement definition = define(achievementId, Achievement.TYPE_INCREMENTAL, 100);
        if (definition.getType() == Achievement.TYPE_INCREMENTAL)
        {
            int current = currentSteps(achievementId);
            steps.put(signedIn.getPlayerId() + "/" + achievementId, Math.min(current + numSteps, definition.getTotalSteps()));
        }
    }

    public synchronized List<Achievement> getAchievements()
    {
        List<Achievement> list = new ArrayList<Achievement>();
        for (Achievement definition : achievements.values())
        {
            String id = definition.getAchievementId();
            list.add(new Achievement(id, definition.getType(), currentSteps(id), definition.getTotalSteps()));
        }
        return list;
    }

    public synchronized void submitScore(String leaderboardId, long score)
    {
        Map<Player, Long> board = scores.get(leaderboardId);
        if (board == null)
        {
            board = new LinkedHashMap<Player, Long>();
            scores.put(leaderboardId, board);
        }
        Long best = board.get(signedIn);
        if (best == null || score > best)
        {
            board.put(signedIn, score);
        }
    }

    public synchronized List<String> getLeaderboards()
    {
        return new ArrayList<String>(scores.keySet());
    }

    /**
     * The public rows, best first and ranked from 1, or null when nothing was sent to the leaderboard.
     */
    public synchronized List<LeaderboardScore> getScores(String leaderboardId)
    {
        Map<Player, Long> board = scores.get(leaderboardId);
        if (board == null)
        {
            return null;
        }

        List<Map.Entry<Player, Long>> entries = new ArrayList<Map.Entry<Player, Long>>();
        for (Map.Entry<Player, Long> entry : board.entrySet())
        {
            if (!privateProfiles.contains(entry.getKey()))
            {
                entries.add(entry);
            }
        }
        Collections.sort(entries, new Comparator<Map.Entry<Player, Long>>()
        {
            @Override
            public int compare(Map.Entry<Player, Long> a, Map.Entry<Player, Long> b)
            {
                return Long.compare(b.getValue(), a.getValue());
            }
        });

        List<LeaderboardScore> rows = new ArrayList<LeaderboardScore>();
        for (int i = 0; i < entries.size(); i++)
        {
            rows.add(new LeaderboardScore(entries.get(i).getKey(), i + 1, entries.get(i).getValue()));
        }
        return rows;
    }

    private Achievement define(String achievementId, int type, int totalSteps)
    {
        Achievement definition = achievements.get(achievementId);
        if (definition == null)
        {
            definition = new Achievement(achievementId, type, 0, totalSteps);
            achievements.put(achievementId, definition);
        }
        return definition;
    }

    private int currentSteps(String achievementId)
    {
        Integer current = steps.get(signedIn.getPlayerId() + "/" + achievementId);
        return (current != null ? current : 0);
    }
}
