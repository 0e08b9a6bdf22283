// Stand-in for Google Play services' Achievements API (the library is not available here): calls
// on the in-memory GamesServer. On a client that is not connected, updates are lost, screens are
// null and loads fail.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesServer;

public final class Achievements
{
    public static final class LoadAchievementsResult
    {
        private final Status status;
        private final AchievementBuffer achievements;

        LoadAchievementsResult(Status status, AchievementBuffer achievements)
        {
            this.status = status;
            this.achievements = achievements;
        }

        public AchievementBuffer getAchievements()
        {
            return achievements;
        }

        public Status getStatus()
        {
            return status;
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        if (GamesServer.of(client) == null)
        {
            return null;
        }
        return new Intent("com.google.android.gms.games.ACHIEVEMENTS").setPackage(GooglePlayServicesUtil.PACKAGE_NAME);
    }

    public void incrementImmediate(GoogleApiClient client, String achievementId, int numSteps)
    {
        GamesServer server = GamesServer.of(client);
        if (server != null)
        {
            server.increment(achievementId, numSteps);
        }
    }

    /**
     * The stand-in keeps no cache, so every load reaches the server.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
    {
        GamesServer server = GamesServer.of(client);
        if (server == null)
        {
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(false), null));
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(true), new AchievementBuffer(server.getAchievements())));
    }

    public void unlockImmediate(GoogleApiClient client, String achievementId)
    {
        GamesServer server = GamesServer.of(client);
        if (server != null)
        {
            server.unlock(achievementId);
        }
    }
}
