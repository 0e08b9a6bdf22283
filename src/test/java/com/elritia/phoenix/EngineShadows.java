/*
 * Replaces the engine classes' native methods with shadows that only record the call in
 * EngineTest's shared log, as the name followed by the arguments. Tests can then run the Java side
 * without a native library and check which calls reached the engine, and in what order. EngineTest
 * lists each shadow in its configuration.
 */
package com.elritia.phoenix;

import android.content.res.AssetManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elritia.phoenix.EngineTest.record;

/**
 * The engine's side of the JNI calls: each shadow records what reached the engine.
 */
public class EngineShadows
{
    @Implements(DCCore.class)
    public static class Core
    {
        @Implementation protected void nativeBackPressed() { record("nativeBackPressed"); }
        @Implementation protected void nativeLoadTimeSynchronicity(double r, double s, double y) { record("nativeLoadTimeSynchronicity", r, s, y); }
        @Implementation protected void nativeOpenUrl(String url) { record("nativeOpenUrl", url); }
        @Implementation protected void nativePause() { record("nativePause"); }
        @Implementation protected void nativeRebuild() { record("nativeRebuild"); }
        @Implementation protected void nativeResetTimer() { record("nativeResetTimer"); }
        @Implementation protected void nativeRestart(int w, int h) { record("nativeRestart", w, h); }
        @Implementation protected void nativeResume() { record("nativeResume"); }
        @Implementation protected void nativeSetError(int type, String error) { record("nativeSetError", type, error); }
        @Implementation protected void nativeStart(int w, int h) { record("nativeStart", w, h); }
        @Implementation protected void nativeUpdate() { record("nativeUpdate"); }
        @Implementation protected void nativeUpdateError() { record("nativeUpdateError"); }
        @Implementation protected void nativeSetupBreakpad(String path) { record("nativeSetupBreakpad", path); }
    }

    /**
     * Adds the download progress call, which AdsTest counts together with nativeUpdate as one
     * frame's engine update.
     */
    @Implements(DCCoreGoogle.class)
    public static class CoreGoogle extends Core
    {
        @Implementation protected void nativeUpdateDownload(int state, long done, long total, float rate, long left) { record("nativeUpdateDownload", state, done, total, rate, left); }
    }

    @Implements(DCApp.class)
    public static class App
    {
        @Implementation protected void nativeSetAppAbnormalTerminateFlag(boolean flag) { record("nativeSetAppAbnormalTerminateFlag", flag); }
    }

    @Implements(DCPlatform.class)
    public static class Platform
    {
        @Implementation protected void nativeSurfaceChanged(int w, int h) { record("nativeSurfaceChanged", w, h); }
        @Implementation protected void nativeSetAdvId(String id) { record("nativeSetAdvId", id); }
    }

    /**
     * Extends ShadowActivity so that the activity keeps Robolectric's usual activity behaviour
     * while its own native calls are recorded.
     */
    @Implements(PhoenixActivity.class)
    public static class Activity extends ShadowActivity
    {
        @Implementation protected void nativeScreenshotTaken(byte[] jpeg) { record("nativeScreenshotTaken", (Object)jpeg); }
        @Implementation protected void nativeVideoResult(boolean completed) { record("nativeVideoResult", completed); }
    }

    @Implements(DMNotifications.class)
    public static class Notifications
    {
        @Implementation protected void nativeNotificationReceived(String action, Bundle extras) { record("nativeNotificationReceived", action, extras); }
    }

    @Implements(DCInput.class)
    public static class Input
    {
        @Implementation protected void nativeUpdateAccelerometer(float x, float y, float z) { record("nativeUpdateAccelerometer", x, y, z); }
        @Implementation protected void nativeResetTouches() { record("nativeResetTouches"); }
        /**
         * Records each touch as {pointer, phase, x, y}, copied since the buffers are reused.
         */
        @Implementation protected void nativeUpdateTouches(DCInput.Touch[] touches, int count)
        {
            List<Object[]> copy = new ArrayList<Object[]>();
            // Only the first count entries are read; array slots past count are ignored.
            for (int i = 0; i < count; i++)
                copy.add(new Object[]{touches[i].mPointerID, touches[i].mPhase, touches[i].mX, touches[i].mY});
            record("nativeUpdateTouches", copy);
        }
    }

    @Implements(DCHttpManager.class)
    public static class Http
    {
        @Implementation protected void nativeOnConnectionFailed(int id) { record("nativeOnConnectionFailed", id); }
        /**
         * Keeps only the first length bytes, copied at call time: a 4096-byte buffer with a length
         * of 10 is recorded as a 10-byte array.
         */
        @Implementation protected void nativeOnConnectionComplete(int id, byte[] buffer, int length) { record("nativeOnConnectionComplete", id, Arrays.copyOf(buffer, length)); }
    }

    @Implements(DCFile.class)
    public static class File
    {
        @Implementation protected void nativeRegisterPackFile(String path, boolean isAPK) { record("nativeRegisterPackFile", path, isAPK); }
        @Implementation protected void nativeUnregisterPackFiles() { record("nativeUnregisterPackFiles"); }
        /**
         * The list handle is recorded as the plain number it is passed as.
         */
        @Implementation protected void nativeAddFile(long list, String path) { record("nativeAddFile", list, path); }
        @Implementation protected void nativeInit(AssetManager manager) { record("nativeInit", manager); }
    }
}
