/*
 * Checks the engine's Google Play Games integration under Robolectric. Shadows replace the native
 * callbacks of DMSocialServices, DTSocialScores and GoogleRemoteNotifications with calls to
 * record, and the checks read those calls back by name through calls and count. Each case runs
 * start first, with or without Play services installed. It then drives the GamesServer bound to
 * the activity to sign players in and seed achievements and scores before the app signs in. The
 * scores object comes from the recorded scoresInit call, so launch must have run nativeInit before
 * start reads it. Cases cover availability checks, sign-in and sign-out, offline achievement and
 * leaderboard sync, rank tables, and caching of the push registration ID across restarts.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = {GamesTest.Social.class, GamesTest.Scores.class, GamesTest.Remote.class})
public class GamesTest extends EngineTest
{
    @Implements(DMSocialServices.class)
    public static class Social
    {
        @Implementation protected void nativeScoringSignedIn() { record("nativeScoringSignedIn"); }
        @Implementation protected void nativeScoringSignedOut() { record("nativeScoringSignedOut"); }
    }

    @Implements(DTSocialScores.class)
    public static class Scores
    {
        /**
         * Robolectric injects the DTSocialScores instance being shadowed, and nativeInit records
         * it so start can reach the engine's real scores object.
         */
        @RealObject DTSocialScores real;
        @Implementation protected void nativeInit() { record("scoresInit", real); }
        /**
         * The arrays are recorded as passed, so a failed table shows up as null entries, as the
         * unknown-leaderboard case expects.
         */
        @Implementation protected void nativeLeaderboardTableCallback(int id, String[] names, long[] ranks, long[] scores) { record("nativeLeaderboardTableCallback", id, names, ranks, scores); }
    }

    @Implements(GoogleRemoteNotifications.class)
    public static class Remote
    {
        @Implementation protected void nativeProcessRegistrationID(String id) { record("nativeProcessRegistrationID", id); }
    }

    private PhoenixActivity activity;
    private DMSocialServicesGoogle services;
    private DTSocialScoresGoogle scores;
    private GamesServer server;

    // With playServices false nothing is installed, so the availability check at launch fails and
    // the services stay unsupported until installPlayServices runs later.
    private void start(boolean playServices)
    {
        if (playServices == true)
            installPlayServices();
        activity = launch();
        idle();
        services = (DMSocialServicesGoogle)DCCore.getInstance().getDMSocialServices();
        scores = (DTSocialScoresGoogle)calls("scoresInit").get(0)[0];
        server = GamesServer.of(activity);
    }
    // Signs the player in on the server first, then runs the app's sign-in with false, which opens
    // no resolution screen. The idle lets the asynchronous result arrive before the server-issued
    // ID is returned.
    private String signIn(String name)
    {
        String id = server.signIn(name);
        services.scoringSignIn(false);
        idle();
        return id;
    }
    // Returns the request code of the next activity started for a result, or 0 when none was
    // started, so 0 means no screen opened.
    private int screen()
    {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return (started != null ? started.requestCode : 0);
    }
    // Linear search of the server's achievements for the signed-in player; null when the ID is
    // unknown.
    private Achievement remote(String id)
    {
        for (Achievement a : server.getAchievements())
            if (a.getAchievementId().equals(id))
                return a;
        return null;
    }

    @Test
    public void servicesCheckReportsOnceThenFindsInstalledServices() throws Exception
    {
        start(false);
        // The pending report list is read by reflection from the DCCore singleton before the
        // resume, and is checked after it.
        List<?> reports = (List<?>)getField(DCCore.class, DCCore.getInstance(), "pendingErrorReports");
        // The pause and resume run the availability check again, which shows one dialog and queues
        // one report.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, reports.size());
        assertFalse(services.isScoringSupported());
        assertNull(services.getClient());

        // Once services are installed, the next resume finds them and creates the client.
        installPlayServices();
        controller.pause().resume();
        assertTrue(services.isScoringSupported());
        assertNotNull(services.getClient());
    }

    @Test
    public void updateFindsServicesAfterSixtySecondsAndNothingRegisters() throws Exception
    {
        start(false);
        // A surface is set so that frame drives the engine's update.
        surface(1280, 720);
        frame();
        installPlayServices();
        // A frame run right after installing still sees no services, because the check is not
        // repeated yet.
        frame();
        assertFalse(services.isScoringSupported());
        // Advancing the main looper by 60 seconds lets the next frame repeat the check and find
        // the services.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(60));
        frame();
        assertTrue(services.isScoringSupported());
        assertEquals(0, count("nativeProcessRegistrationID"));
    }

    @Test
    public void userSignInResolvesThenReportsThePlayerOnce() throws Exception
    {
        start(true);
        // Passing true starts the resolution activity with REQUEST_RESOLVE, and the state stays
        // signing-in until its result arrives.
        services.scoringSignIn(true);
        idle();
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameServicesHelper.REQUEST_RESOLVE, resolution.requestCode);
        assertTrue(services.isScoringSigningIn());

        // The server sign-in stands for the account the user picks on the resolution screen before
        // RESULT_OK is delivered.
        String id = server.signIn("player-1");
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(services.isScoringSignedIn());
        assertFalse(services.isScoringSigningIn());
        // The signed-in callback reaches the engine through frames after a surface exists. Two
        // frames still yield exactly one nativeScoringSignedIn.
        surface(1280, 720);
        frame();
        frame();
        assertEquals(1, count("nativeScoringSignedIn"));
        assertEquals(id, services.getScoringCurrentPlayerID());
        assertEquals(id, services.getScoringLastPlayerID());
        assertEquals("player-1", services.getScoringCurentPlayerDisplayName());

        // Signing out clears both the app's state and the server's signed-in player.
        services.scoringSignOut();
        assertFalse(services.isScoringSignedIn());
        assertNull(server.getSignedInPlayer());
    }

    @Test
    public void failedAutomaticSignInAndGamesScreenSignOut() throws Exception
    {
        start(true);
        // Sign-in with false opens no screen. A failure sets hasSignInError and ends the
        // signing-in state.
        services.scoringSignIn(false);
        idle();
        assertEquals(0, screen());
        assertTrue(services.hasSignInError());
        assertFalse(services.isScoringSigningIn());

        signIn("player-1");
        scores.showLeaderboards();
        ShadowActivity.IntentForResult games = shadowOf(activity).getNextStartedActivityForResult();
        // Result code 10001 from the games screen makes the app sign out and notify the engine
        // once.
        shadowOf(activity).receiveResult(games.intent, 10001, null);
        assertEquals(1, count("nativeScoringSignedOut"));
        assertFalse(services.isScoringSignedIn());
    }

    @Test
    public void achievementsKeptOfflineAreSyncedAfterSignIn() throws Exception
    {
        start(true);
        // While signed out, progress is kept locally and saved to the GPSAchievement_ file, and
        // showAchievements opens nothing.
        scores.setAchievementProgress("a1", 53);
        scores.completeAchievement("a2");
        scores.showAchievements();
        assertEquals(0, screen());
        assertTrue(activity.getFileStreamPath("GPSAchievement_").exists());

        // player-2's play defines a1 and a2 on the server
        server.signIn("player-2");
        server.unlock("a2");
        server.increment("a1", 10);
        server.signIn("player-1");
        // Server state before the app signs in: a1 at 10 steps and a2 unlocked, both defined
        // through player-2; player-1 has 40 steps on a3.
        server.increment("a3", 40);
        signIn("player-1");
        // After sync, the local 53 replaces the server's 0 for player-1 on a1, a2 is unlocked
        // remotely, and the server's 40 on a3 and the unlock of a2 (as 100) come back into local
        // progress.
        assertEquals(53, remote("a1").getCurrentSteps());
        assertEquals(Achievement.STATE_UNLOCKED, remote("a2").getState());
        assertEquals(40, scores.getAchievementProgress("a3"));
        assertEquals(100, scores.getAchievementProgress("a2"));
        scores.showAchievements();
        // Once signed in, showAchievements opens a screen, seen by its request code 9002.
        assertEquals(9002, screen());
    }

    @Test
    public void standardUnlocksAtHundredAndProgressOnlyMovesForward() throws Exception
    {
        start(true);
        server.signIn("player-2");
        // s1 exists on the server as an unlock-only achievement because player-2 unlocked it.
        server.unlock("s1");
        signIn("player-1");
        // Below 100 nothing is stored for s1 on either side, and 100 unlocks it.
        scores.setAchievementProgress("s1", 99);
        assertEquals(0, scores.getAchievementProgress("s1"));
        assertEquals(0, remote("s1").getCurrentSteps());
        scores.setAchievementProgress("s1", 100);
        assertEquals(Achievement.STATE_UNLOCKED, remote("s1").getState());

        scores.setAchievementProgress("a1", 60);
        // A lower value does not lower progress, so a1 stays at 60 both locally and on the server.
        scores.setAchievementProgress("a1", 30);
        assertEquals(60, scores.getAchievementProgress("a1"));
        assertEquals(60, remote("a1").getCurrentSteps());
    }

    @Test
    public void leaderboardsKeepTheBestAndAdoptServerRanks() throws Exception
    {
        start(true);
        // Only the best local score is kept: 200 does not replace 300 on lb1.
        scores.submitLeaderboardScore("lb1", 300);
        scores.submitLeaderboardScore("lb1", 200);
        scores.submitLeaderboardScore("lb3", 400);
        scores.showLeaderboard("lb1");
        assertEquals(0, screen());

        server.signIn("player-2");
        server.submitScore("lb1", 500);
        server.submitScore("lb2", 50);
        server.signIn("player-1");
        server.submitScore("lb3", 100);
        server.submitScore("lb4", 900);
        // After sync: lb1 keeps the local 300 at rank 2 behind player-2's 500. The local 400 beats
        // the server's 100 on lb3 for rank 1. lb4 adopts the server's 900. lb2, where player-1
        // never scored, has rank -1.
        signIn("player-1");
        assertEquals(2, scores.getLeaderboardRank("lb1"));
        assertEquals(300, scores.getLeaderboardScore("lb1"));
        assertEquals(1, scores.getLeaderboardRank("lb3"));
        assertEquals(400, scores.getLeaderboardScore("lb3"));
        assertEquals(1, scores.getLeaderboardRank("lb4"));
        assertEquals(900, scores.getLeaderboardScore("lb4"));
        assertEquals(-1, scores.getLeaderboardRank("lb2"));

        // The table arrives asynchronously after idle, with the caller's ID 7 and rows ordered
        // best first.
        scores.getLeaderboardTable("lb1", 7, 0, 40);
        idle();
        Object[] table = calls("nativeLeaderboardTableCallback").get(0);
        assertEquals(7, table[0]);
        assertArrayEquals(new String[]{"player-2", "player-1"}, (String[])table[1]);
        assertArrayEquals(new long[]{1, 2}, (long[])table[2]);
        assertArrayEquals(new long[]{500, 300}, (long[])table[3]);
        scores.showLeaderboard("lb1");
        assertEquals(9002, screen());
    }

    @Test
    public void aPrivateProfileResubmitsTheLocalBestOnlyOnce() throws Exception
    {
        // The local 300 is kept offline, and the server's lb1 holds only player-2's 500 before
        // player-1's profile is made private.
        start(true);
        scores.submitLeaderboardScore("lb1", 300);
        server.signIn("player-2");
        server.submitScore("lb1", 500);
        server.signIn("player-1");
        server.makeProfilePrivate();
        services.scoringSignIn(false);
        // The looper runs dry within 50 single tasks, so resubmitting the local best does not
        // repeat without end. The rank stays -1 and the local score stays 300.
        for (int i = 0; i < 50; i++)
            shadowOf(activity.getMainLooper()).runOneTask();
        assertTrue(shadowOf(activity.getMainLooper()).isIdle());
        assertEquals(-1, scores.getLeaderboardRank("lb1"));
        assertEquals(300, scores.getLeaderboardScore("lb1"));
    }

    @Test
    public void tablesStopAtTwentyFiveRowsAndFailForUnknownLeaderboards() throws Exception
    {
        start(true);
        // Players p0 to p29 submit scores 0 to 29 on "big", so the board holds 30 entries.
        for (int i = 0; i < 30; i++)
        {
            server.signIn("p" + i);
            server.submitScore("big", i);
        }
        signIn("player-1");
        scores.getLeaderboardTable("big", 1, 0, 40);
        scores.getLeaderboardTable("none", 2, 0, 40);
        idle();
        assertEquals(25, ((String[])calls("nativeLeaderboardTableCallback").get(0)[1]).length);
        // The second callback, for the unknown leaderboard, carries its ID 2 and null names, ranks
        // and scores.
        assertArrayEquals(new Object[]{2, null, null, null}, calls("nativeLeaderboardTableCallback").get(1));
    }

    @Test
    public void registrationIdIsIssuedOnceAndRenewedForANewVersion() throws Exception
    {
        // AsyncTask work runs inline on the caller, so registration finishes within the frames
        // that start it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor()
        {
            public void execute(Runnable task)
            {
                task.run();
            }
        });
        installPlayServices();
        launch();
        surface(1280, 720);
        frame();
        frame();
        // Two frames after launch produce exactly one registration call. Its ID and version code 1
        // are stored in shared preferences.
        assertEquals(1, count("nativeProcessRegistrationID"));
        String id = (String)calls("nativeProcessRegistrationID").get(0)[0];
        SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
        assertEquals(id, prefs.getString("GCMRegistrationID", ""));
        assertEquals(1, prefs.getInt("CurrentVersionCode", 0));

        // After a restart with matching stored data, the same ID is handed to the engine again.
        restart();
        surface(1280, 720);
        frame();
        assertEquals(id, calls("nativeProcessRegistrationID").get(0)[0]);

        // A stored version code of 0 differs from the current 1, so the next restart issues a new
        // ID.
        prefs.edit().putInt("CurrentVersionCode", 0).commit();
        restart();
        surface(1280, 720);
        frame();
        assertNotEquals(id, calls("nativeProcessRegistrationID").get(0)[0]);
    }
}
