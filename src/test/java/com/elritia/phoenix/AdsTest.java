/*
 * Tests the advertising layer under Robolectric. A shadow turns HeyZapProvider's native callbacks
 * and lifecycle hooks into recorded calls and publishes the real provider in a static field. The
 * tests then drive launch, the GL surface, frames and the main looper, and check what reached the
 * engine: the order of lifecycle calls, caching and showing, the advertising ID, limited tracking
 * and the crash-dump flag. The static fields outlive a test, so clearAds resets them before each
 * one.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;

import android.app.Activity;
import android.provider.Settings;

import com.elritia.phoenix.ads.HeyZapProvider;
import com.elritia.phoenix.ads.Provider;
import com.heyzap.sdk.ads.HeyzapAds;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Adds the HeyZap shadow to the engine shadows that EngineTest configures.
 */
@Config(shadows = {AdsTest.ShadowHeyZap.class})
public class AdsTest extends EngineTest
{
    /** The provider the engine received through nativeInitForInterstitial. */
    public static HeyZapProvider provider;
    // What the shadowed backPressed returns; true means the ad provider takes the back key.
    public static boolean consumeBack;

    @Implements(HeyZapProvider.class)
    public static class ShadowHeyZap
    {
        /**
         * The real provider instance, handed over at nativeInitForInterstitial so that the tests
         * can call its caching and showing methods.
         */
        @RealObject HeyZapProvider real;
        @Implementation protected void nativeInitForInterstitial() { provider = real; record("nativeInitForInterstitial"); }
        @Implementation protected void nativeCachedInterstitial(String tag) { record("nativeCachedInterstitial", tag); }
        @Implementation protected void nativeShowedInterstitial(String tag) { record("nativeShowedInterstitial", tag); }
        @Implementation protected void nativeDismissedInterstitial(String tag) { record("nativeDismissedInterstitial", tag); }
        @Implementation protected void nativeClosedInterstitial(String tag) { record("nativeClosedInterstitial", tag); }
        @Implementation protected void nativeCachedRewardedVideo(String tag) { record("nativeCachedRewardedVideo", tag); }
        @Implementation protected void nativeClosedRewardedVideo(String tag) { record("nativeClosedRewardedVideo", tag); }
        @Implementation protected void nativeCompletedRewardedVideo(String tag, int coins) { record("nativeCompletedRewardedVideo", tag, coins); }
        /**
         * The lifecycle hooks are recorded with an "ad." prefix, so names("ad.") gives their
         * order.
         */
        @Implementation protected void start(Activity a) { record("ad.start"); }
        @Implementation protected void resume(Activity a) { record("ad.resume"); }
        @Implementation protected void pause(Activity a) { record("ad.pause"); }
        @Implementation protected void stop(Activity a) { record("ad.stop"); }
        @Implementation protected void destroy(Activity a) { record("ad.destroy"); }
        @Implementation protected boolean backPressed() { record("ad.backPressed"); return consumeBack; }
    }

    @Before
    public void clearAds()
    {
        provider = null;
        consumeBack = false;
        // Cleared so that a rewarded video finds no reward data; the "bonus" video then completes
        // with 0 coins.
        HeyzapAds.remoteData = null;
    }

    /** Plays the first surface and waits for the advertising ID lookup to end. */
    private static DMAdvertising play() throws Exception
    {
        surface(1280, 720);
        DMAdvertising advertising = DCCore.getInstance().getDMAdvertising();
        // Waits at most about five seconds, in 10 ms steps, for either an ID sent to the engine or
        // tracking found limited. Each step runs the main looper so that a queued answer is
        // delivered.
        for (int i = 0; i < 500 && count("nativeSetAdvId") == 0 && advertising.isTrackLimited() == false; i++) {
            Thread.sleep(10);
            idle();
        }
        return advertising;
    }

    /** Launches with Play services and plays the first surface; HeyZap gets its session. */
    private static void startHeyZap() throws Exception
    {
        installPlayServices();
        launch();
        play();
        provider.startSession("pub-1");
    }

    /** Quits the way the activity is left (paused first), then starts a new process. */
    private static void rerun() throws Exception
    {
        // The statics reset by restart include the core singletons, while files and preferences
        // persist, so the next run sees what this one left behind.
        controller.pause().stop().destroy();
        restart();
    }

    /** The recorded names that contain one of the parts, in order. */
    private static List<String> names(String... parts)
    {
        List<String> found = new ArrayList<String>();
        // A name that contains two of the parts is added twice.
        for (String name : names())
            for (String part : parts)
                if (name.contains(part) == true)
                    found.add(name);
        return found;
    }

    @Test
    public void registersHeyZapAndDrivesIt() throws Exception
    {
        installPlayServices();
        launch();
        play();
        assertEquals(1, count("nativeInitForInterstitial"));
        // Launching alone brings the provider exactly one init, then start and resume.
        assertEquals(Arrays.asList("ad.start", "ad.resume"), names("ad."));

        consumeBack = true;
        controller.get().onBackPressed();
        frame();
        assertEquals(1, count("ad.backPressed"));
        // A back key taken by the ad provider never reaches the engine.
        assertEquals(0, count("nativeBackPressed"));

        provider.startSession("pub-1");
        frame();
        assertTrue(provider.cacheInterstitial());

        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("ad.start", "ad.resume", "ad.backPressed", "ad.pause", "ad.stop", "ad.destroy"), names("ad."));
    }

    @Test
    public void heyZapCachesAndShowsAdsOnceStarted() throws Exception
    {
        startHeyZap();
        clearCalls();
        // Until a frame runs after startSession, caching is refused and showing records nothing.
        assertFalse(provider.cacheInterstitial());
        assertFalse(provider.hasInterstitialCached());
        provider.showInterstitial();
        idle();
        assertEquals(0, names("Interstitial").size());

        frame();
        assertTrue(provider.cacheInterstitial());
        // An interstitial cached without a name uses the tag "default".
        assertEquals("default", calls("nativeCachedInterstitial").get(0)[0]);
        frame();
        assertTrue(provider.hasInterstitialCached());
        // Caching again while an ad is already cached returns false.
        assertFalse(provider.cacheInterstitial());
        clearCalls();
        provider.showInterstitial();
        idle();
        assertEquals(Arrays.asList("nativeShowedInterstitial", "nativeDismissedInterstitial", "nativeClosedInterstitial"), names("Interstitial"));
        assertFalse(provider.hasInterstitialCached());

        assertTrue(provider.cacheNamedRewardedVideo("bonus"));
        provider.showNamedRewardedVideo("bonus");
        // With this reward data, the "default" rewarded video completes with 25 coins.
        HeyzapAds.remoteData = new JSONObject("{\"default\": 25}");
        assertTrue(provider.cacheRewardedVideo());
        provider.showRewardedVideo();
        assertTrue(provider.cacheNamedInterstitial("level"));
        assertTrue(provider.hasNamedInterstitialCached("level"));
        provider.showNamedInterstitial("level");
        idle();
        List<Object[]> completed = calls("nativeCompletedRewardedVideo");
        assertArrayEquals(new Object[] {"bonus", 0}, completed.get(0));
        assertArrayEquals(new Object[] {"default", 25}, completed.get(1));
        // Index 1, because the "default" interstitial closed first, after the last clearCalls.
        assertEquals("level", calls("nativeClosedInterstitial").get(1)[0]);
    }

    @Test
    public void showingWithoutAnAdOnlyCloses() throws Exception
    {
        startHeyZap();
        frame();
        clearCalls();
        provider.showInterstitial();
        provider.showNamedRewardedVideo("bonus");
        idle();
        // With nothing cached, showing reports only the close, with no show or completion.
        assertEquals(Arrays.asList("nativeClosedInterstitial", "nativeClosedRewardedVideo"), names("Interstitial", "RewardedVideo"));
    }

    @Test
    public void advertisingIdReachesThePlatform() throws Exception
    {
        installPlayServices();
        launch();
        DMAdvertising advertising = play();
        String id = (String)calls("nativeSetAdvId").get(0)[0];
        assertFalse(id.isEmpty());
        assertFalse(advertising.isTrackLimited());
    }

    @Test
    public void limitedTrackingOrNoServicesDisablesAdvertising() throws Exception
    {
        launch();
        // Without Play services, the lookup ends with tracking limited.
        assertTrue(play().isTrackLimited());

        // The secure setting turns tracking off even though Play services are installed.
        Settings.Secure.putInt(app().getContentResolver(), "limit_ad_tracking", 1);
        installPlayServices();
        rerun();
        DMAdvertising advertising = play();
        assertTrue(advertising.isTrackLimited());
        assertEquals(0, count("nativeSetAdvId"));
        provider.startSession("pub-1");
        frame();
        controller.pause();
        assertFalse(provider.cacheInterstitial());
        // With tracking limited, the provider neither caches nor receives the pause.
        assertEquals(0, count("ad.pause"));
    }

    @Test
    public void advertisingSwitchedOffDuringAFrameLeavesThatFrameRunning() throws Exception
    {
        installPlayServices();
        launch();
        final DMAdvertising advertising = play();
        advertising.registerProvider(new Provider()
        {
            public boolean backPressed() { return false; }
            public void destroy(Activity a) {}
            public void pause(Activity a) {}
            public void resume(Activity a) {}
            public void start(Activity a) {}
            public void stop(Activity a) {}
            // Turns advertising off from inside the frame's provider update.
            public void update(Activity a) { advertising.disableAdvertising(); }
        });
        frame();
        // The sum counts the engine update for either core class, since only the Google core
        // records nativeUpdateDownload.
        assertEquals(1, count("nativeUpdate") + count("nativeUpdateDownload"));
        controller.pause();
        // From the next lifecycle step on, the HeyZap provider gets no more calls.
        assertEquals(0, count("ad.pause"));
    }

    @Test
    public void crashDumpFlagsTheNextRunOnce() throws Exception
    {
        launch();
        DCCore.getInstance().setupCrashManager("app-1");
        String path = (String)calls("nativeSetupBreakpad").get(0)[0];
        // Breakpad is given the crash library's files folder, which is where the dump is placed
        // below.
        assertEquals(net.hockeyapp.android.Constants.FILES_PATH, path);
        play();
        assertEquals(0, count("nativeSetAppAbnormalTerminateFlag"));

        File dump = new File(path, "crash.dmp");
        assertTrue(dump.createNewFile());
        rerun();
        DCCore.getInstance().setupCrashManager("app-1");
        play();
        // A dump left in that folder flags abnormal termination once on the next run, and is
        // deleted.
        assertArrayEquals(new Object[] {true}, calls("nativeSetAppAbnormalTerminateFlag").get(0));
        assertFalse(dump.exists());

        rerun();
        DCCore.getInstance().setupCrashManager("app-1");
        play();
        // Since the dump was deleted, the run after it reports nothing.
        assertEquals(0, count("nativeSetAppAbnormalTerminateFlag"));
    }
}
