/*
 * Drives the activity through Robolectric and checks, by the native calls it records, what the
 * engine is told. It covers start and restart with the first surface size, lifecycle pauses and
 * resumes, per-frame updates, back presses and errors, the abnormal-termination flag, stored time
 * synchronicity, keep-screen-on, screenshots, video playback and incoming intents. Each test
 * launches the activity and gives it a surface size. It then pauses, restarts, steps frames or
 * calls the core singleton, and compares the names, counts and arguments of the recorded calls.
 */
package com.elritia.phoenix;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends EngineTest
{
    @Test
    public void startBuildsModulesAndKeepsTheStartingOrientation() throws Exception
    {
        launch();
        DCCore core = DCCore.getInstance();
        assertEquals("Google", core.getPlatformName());
        assertNotNull(core.getDMAdvertising());
        assertNotNull(core.getDCLicensing());
        assertNotNull(core.getDMSocialServices());

        surface(1280, 720);
        for (Object module : new Object[]{core.getDCFile(), core.getDCInput(), core.getDCPlatform(), core.getDCApp(),
                core.getDCReachability(), core.getDCHttpManager(), core.getDCAudio(), OBBFileDownloader.getInstance(), DDStoreGoogle.getInstance()})
            assertNotNull(module);
        // The engine starts with the first surface size, 1280 wide and 720 high, passed as boxed
        // ints.
        assertArrayEquals(new Object[]{1280, 720}, calls("nativeStart").get(0));

        // After a pause, a portrait 720x1280 surface does not start the engine again.
        // nativeRestart still gets the first landscape size, so the starting orientation is kept.
        controller.pause();
        surface(720, 1280);
        assertEquals(1, count("nativeStart"));
        assertArrayEquals(new Object[]{1280, 720}, calls("nativeRestart").get(0));
    }

    @Test
    public void lifecycleReachesTheEngineOncePerTransition() throws Exception
    {
        PhoenixActivity activity = launch();
        assertEquals(1, count("nativeResume"));
        // Losing focus and pausing together count as one pause. Resuming and regaining focus add
        // exactly one resume, 2 in all.
        activity.onWindowFocusChanged(false);
        controller.pause();
        assertEquals(1, count("nativePause"));
        controller.resume();
        activity.onWindowFocusChanged(true);
        assertEquals(2, count("nativeResume"));
    }

    @Test
    public void aRunThatNeverPausedIsFlaggedAndCloseIsNot() throws Exception
    {
        launch();
        surface(1280, 720);
        // A first run has no earlier run to report, so no flag is set.
        assertEquals(0, count("nativeSetAppAbnormalTerminateFlag"));

        // The earlier run was restarted without ever pausing, so the next start reports it with
        // the flag true.
        restart();
        surface(1280, 720);
        assertArrayEquals(new Object[]{true}, calls("nativeSetAppAbnormalTerminateFlag").get(0));

        // close kills the process, and the restart after it is not flagged, so an orderly close
        // counts as a clean end.
        DCCore.getInstance().close();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        restart();
        surface(1280, 720);
        assertEquals(0, count("nativeSetAppAbnormalTerminateFlag"));
    }

    @Test
    public void framesRunTheEngineBackPressesAndErrors() throws Exception
    {
        installObbFiles();
        PhoenixActivity activity = launch();
        surface(1280, 720);
        frame();
        // The first frame resets the timer once before its single update.
        assertEquals(1, count("nativeResetTimer"));
        assertEquals(1, count("nativeUpdate"));

        activity.onBackPressed();
        activity.onBackPressed();
        clearCalls();
        frame();
        // Two back presses before one frame give a single nativeBackPressed, recorded after that
        // frame's update.
        assertEquals(Arrays.asList("nativeUpdate", "nativeBackPressed"), names().subList(names().size() - 2, names().size()));
        assertEquals(1, count("nativeBackPressed"));

        // While error 1 is raised, frames call nativeUpdateError instead of nativeUpdate. Clearing
        // error 2 leaves error 1 raised, so two frames report it; clearing 1 restores the normal
        // update, the second since clearCalls.
        DCCore.getInstance().raiseError(1, "storage");
        frame();
        DCCore.getInstance().clearError(2);
        frame();
        assertEquals(2, count("nativeUpdateError"));
        DCCore.getInstance().clearError(1);
        frame();
        assertEquals(2, count("nativeUpdate"));
        assertEquals(0, count("nativeResetTimer"));

        // A pause and resume makes the next frame reset the timer again.
        controller.pause().resume();
        frame();
        assertEquals(1, count("nativeResetTimer"));
    }

    @Test
    public void timeSynchronicityIsStoredTruncatedAndReset() throws Exception
    {
        launch();
        surface(1280, 720);
        DCCore.getInstance().storeTimeSynchronicity(1.9, 2.5, 3.0);
        restart();
        surface(1280, 720);
        // The stored values come back on the next start with the first two truncated toward zero:
        // 1.9 becomes 1.0, 2.5 becomes 2.0, and 3.0 is unchanged.
        assertArrayEquals(new Object[]{1.0, 2.0, 3.0}, calls("nativeLoadTimeSynchronicity").get(0));

        // After a reset nothing is stored, so the next start loads nothing.
        DCCore.getInstance().resetTimeSynchronicity();
        restart();
        surface(1280, 720);
        assertEquals(0, count("nativeLoadTimeSynchronicity"));
    }

    @Test
    public void displaySleepSetsKeepScreenOn() throws Exception
    {
        PhoenixActivity activity = launch();
        DCCore core = DCCore.getInstance();
        // Forbidding display sleep sets FLAG_KEEP_SCREEN_ON on the window, and allowing it clears
        // the flag again.
        core.setDisplaySleep(false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(core.getDisplaySleep());
        core.setDisplaySleep(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        assertTrue(core.getDisplaySleep());
    }

    @Test
    public void screenshotIsFlippedSwappedScaledJpeg() throws Exception
    {
        launch();
        surface(4, 4);
        DCCore core = DCCore.getInstance();
        // With these parameters the 4x4 surface comes back as a JPEG 2 pixels wide.
        core.setScreenshotParameters(2, 0.9f);
        // GL bytes R,G,B,A read as little-endian ints: the bottom rows red, the top rows white
        framebuffer = new int[16];
        // Entries 0 to 7 fill the first two rows of the 4-wide buffer, which GL reads from the
        // bottom.
        Arrays.fill(framebuffer, 0, 8, 0xFF0000FF);
        Arrays.fill(framebuffer, 8, 16, 0xFFFFFFFF);
        core.takeScreenshot();

        byte[] jpeg = (byte[])calls("nativeScreenshotTaken").get(0)[0];
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte)0xFF, jpeg[0]);
        assertEquals((byte)0xD8, jpeg[1]);
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(2, bmp.getWidth());
        int top = bmp.getPixel(0, 0);
        int bottom = bmp.getPixel(0, 1);
        // After the vertical flip the white rows are on top. Top green is above 150 and bottom
        // green below 100, and bottom red exceeds blue, so the GL byte order was mapped into
        // Android's ARGB.
        assertTrue(((top >> 8) & 0xFF) > 150);
        assertTrue(((bottom >> 8) & 0xFF) < 100);
        assertTrue(((bottom >> 16) & 0xFF) > (bottom & 0xFF));
    }

    @Test
    public void videoStopsFramesAndSendsItsResultOnce() throws Exception
    {
        installObbFiles();
        PhoenixActivity activity = launch();
        surface(1280, 720);
        activity.playVideo("/sdcard/intro.mp4");
        ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
        clearCalls();
        frame();
        // While the video plays, frames do not update the engine.
        assertEquals(0, count("nativeUpdate"));

        // Finishing the video puts the PhoenixView back as the content's first child, but frames
        // still wait for a new surface.
        shadowOf((VideoView)content.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        assertTrue(content.getChildAt(0) instanceof PhoenixView);
        frame();
        assertEquals(0, count("nativeUpdate"));
        surface(1280, 720);
        frame();
        frame();
        // Once the surface returns, two frames send the result true exactly once and update twice.
        assertEquals(1, count("nativeVideoResult"));
        assertArrayEquals(new Object[]{true}, calls("nativeVideoResult").get(0));
        assertEquals(2, count("nativeUpdate"));
    }

    @Test
    public void laterIntentsReachTheRunningActivity() throws Exception
    {
        ActivityInfo info = app().getPackageManager().getActivityInfo(new ComponentName(app(), PhoenixActivity.class), 0);
        // Single-task launch mode makes later intents arrive through onNewIntent on the running
        // activity instead of in a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }

    @Test
    public void intentsReachTheEngine() throws Exception
    {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/level2")));
        surface(1280, 720);
        // A VIEW intent's data URI goes to nativeOpenUrl and is not reported as a notification.
        assertArrayEquals(new Object[]{"game://open/level2"}, calls("nativeOpenUrl").get(0));
        assertEquals(0, count("nativeNotificationReceived"));

        reset();
        launch(new Intent("com.elritia.phoenix.NOTIFICATION").putExtra("reward", "gold"));
        surface(1280, 720);
        Intent later = new Intent("com.elritia.phoenix.LATER").putExtra("id", 7);
        controller.newIntent(later);
        // The launching intent's action and extras reach nativeNotificationReceived first. The
        // intent delivered later to the running activity follows as the second call.
        assertEquals("com.elritia.phoenix.NOTIFICATION", calls("nativeNotificationReceived").get(0)[0]);
        assertEquals("gold", ((Bundle)calls("nativeNotificationReceived").get(0)[1]).getString("reward"));
        assertEquals("com.elritia.phoenix.LATER", calls("nativeNotificationReceived").get(1)[0]);
    }
}
