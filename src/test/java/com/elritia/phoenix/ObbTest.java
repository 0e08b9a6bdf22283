/*
 * Checks registration of OBB pack files, the storage permission flow, asset listing, OBB download
 * states and the licence check. Shadows record DCLicensing.nativePlip calls and make
 * DCLicensingGoogle take its key from the static publicKey. start launches with a 1280x720 surface
 * and clears recorded calls, so counts cover only what follows launch. Licensing state is read
 * through DCHttpManager.requestConnect and compared with LicensingResult ordinals, and main-looper
 * time is advanced with after.
 */
package com.elritia.phoenix;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = {ObbTest.Licensing.class, ObbTest.LicensingGoogle.class})
public class ObbTest extends EngineTest
{
    // Static because the static shadow class reads it.
    public static String publicKey = null;

    @Implements(DCLicensing.class)
    public static class Licensing
    {
        /**
         * Always returns 0. The first recorded argument is compared with LicenseChecker response
         * codes.
         */
        @Implementation protected int nativePlip(int t, int data) { record("nativePlip", t, data); return 0; }
    }
    @Implements(DCLicensingGoogle.class)
    public static class LicensingGoogle extends Licensing
    {
        @Implementation protected String getGoogleValue() { return publicKey; }
    }

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /**
     * No key from the engine, and external storage (where the OBB folder lies) new for each test:
     * addExternalDir("name") keeps the first test's folder for the whole run.
     */
    @Before
    public void resetDevice()
    {
        publicKey = null;
    }
    private static DCCore start() throws Exception
    {
        launch();
        surface(1280, 720);
        clearCalls();
        return DCCore.getInstance();
    }
    // For example obb("main") gives the main.1.com.elritia.phoenix.obb path inside the app's OBB
    // directory.
    private static String obb(String kind)
    {
        return app().getObbDir() + "/" + kind + ".1.com.elritia.phoenix.obb";
    }
    // Each call's arguments are wrapped as a List so that equals compares contents rather than
    // array identity.
    private static List<Object> argLists(String name)
    {
        List<Object> found = new ArrayList<Object>();
        for (Object[] args : calls(name))
            found.add(Arrays.asList(args));
        return found;
    }
    private static List<Object> packCalls()
    {
        return argLists("nativeRegisterPackFile");
    }
    // Arguments of the latest nativeUpdateDownload call; fails if none was recorded.
    private static Object[] lastDownload()
    {
        List<Object[]> all = calls("nativeUpdateDownload");
        return all.get(all.size() - 1);
    }
    // Advances the main looper clock, running each task that falls due.
    private static void after(int millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
    private static int licensingState()
    {
        return DCHttpManager.requestConnect();
    }

    @Test
    public void packFilesRegisterMainPatchThenCore() throws Exception
    {
        installObbFiles();
        DCCore core = start();
        core.getDCFile().registerPackFiles();
        // Registration first unregisters, then adds main and patch as OBB paths (false) and the
        // core pack as an asset (true).
        assertEquals("nativeUnregisterPackFiles", names().get(0));
        assertEquals(Arrays.asList(Arrays.asList(obb("main"), false), Arrays.asList(obb("patch"), false),
                Arrays.asList("packres-android_core.png", true)), packCalls());
        assertTrue(core.getDCFile().isExtraPackFilesInitialised());

        assertTrue(OBBFileDownloader.getInstance().hasLatestOBBFiles());
        frame();
        // With the files present, a frame updates the engine and reports no download progress.
        assertEquals(1, count("nativeUpdate"));
        assertEquals(0, count("nativeUpdateDownload"));
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerHonoured() throws Exception
    {
        installObbFiles();
        shadowOf(app()).denyPermissions(READ);
        DCCore core = start();
        core.getDCFile().registerPackFiles();
        // Without read access, only the core pack is registered, and the permission is requested.
        assertEquals(Arrays.asList(Arrays.asList("packres-android_core.png", true)), packCalls());
        ShadowActivity.PermissionsRequest request = shadowOf(core.getActivity()).getLastRequestedPermission();
        assertEquals(DCFileGoogle.GOOGLE_REQUEST_READ_EXTERNAL_STORAGE, request.requestCode);
        assertArrayEquals(new String[]{READ}, request.requestedPermissions);

        //a resume while the request is open registers nothing
        controller.pause().resume();
        assertEquals(1, packCalls().size());

        core.permissionResult(request.requestCode, request.requestedPermissions, DENIED);
        frame();
        // A denial makes the next frame report an error instead of updating.
        assertEquals(1, count("nativeUpdateError"));
        assertEquals(0, count("nativeUpdate"));

        shadowOf(app()).grantPermissions(READ);
        core.permissionResult(request.requestCode, request.requestedPermissions, GRANTED);
        // After the grant, main and patch are registered as calls 1 and 2.
        assertEquals(Arrays.asList(obb("main"), false), packCalls().get(1));
        assertEquals(Arrays.asList(obb("patch"), false), packCalls().get(2));
        frame();
        assertEquals(1, count("nativeUpdate"));
    }

    @Test
    public void anExplanationComesFirstAndItsOkAsks() throws Exception
    {
        installObbFiles();
        shadowOf(app()).denyPermissions(READ);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        DCCore core = start();
        core.getDCFile().registerPackFiles();
        // With a rationale due, an explanation dialog comes first and no request is made until its
        // OK button is clicked.
        assertNull(shadowOf(core.getActivity()).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DCFileGoogle.GOOGLE_REQUEST_READ_EXTERNAL_STORAGE, shadowOf(core.getActivity()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void assetFilesAreListedAsPaths() throws Exception
    {
        // The handle 7 is passed back with each asset path, including paths in subfolders.
        start().getDCFile().listAssetFiles(7L);
        List<Object> found = argLists("nativeAddFile");
        assertTrue(found.contains(Arrays.asList(7L, "levels/level1.txt")));
        assertTrue(found.contains(Arrays.asList(7L, "settings.txt")));
    }

    @Test
    public void missingFilesDownloadUntilRefusedThenArrive() throws Exception
    {
        DCCore core = start();
        OBBFileDownloader downloader = OBBFileDownloader.getInstance();
        assertFalse(downloader.hasLatestOBBFiles());
        ShadowActivity.PermissionsRequest request = shadowOf(core.getActivity()).getLastRequestedPermission();
        // Without OBB files, launch requests storage permission with code 32496, and the first
        // frame reports the idle download state.
        assertEquals(32496, request.requestCode);
        frame();
        assertArrayEquals(new Object[]{IDownloaderClient.STATE_IDLE, 0L, 1L, 0f, 0L}, lastDownload());

        core.permissionResult(request.requestCode, request.requestedPermissions, GRANTED);
        frame();
        assertEquals(IDownloaderClient.STATE_FETCHING_URL, lastDownload()[0]);
        // Without a key the download stops as unlicensed, and the engine gets no update.
        idle();
        frame();
        assertArrayEquals(new Object[]{IDownloaderClient.STATE_FAILED_UNLICENSED, 0L, 1L, 0f, 0L}, lastDownload());
        assertEquals(0, count("nativeUpdate"));

        // Once the files exist, the next frame registers them and download reports stop.
        installObbFiles();
        frame();
        assertEquals(Arrays.asList(obb("main"), false), packCalls().get(0));
        assertEquals(Arrays.asList(obb("patch"), false), packCalls().get(1));
        assertTrue(core.getDCFile().isExtraPackFilesInitialised());
        int downloads = count("nativeUpdateDownload");
        frame();
        assertEquals(1, count("nativeUpdate"));
        assertEquals(downloads, count("nativeUpdateDownload"));
    }

    @Test
    public void refusedStorageLeavesTheDownloadUnstarted() throws Exception
    {
        DCCore core = start();
        core.permissionResult(32496, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DENIED);
        idle();
        frame();
        // Denying the request leaves the download paused for unavailable storage.
        assertEquals(IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE, lastDownload()[0]);
    }

    @Test
    public void aDownloadAbortedWithTheActivityEndsCancelled() throws Exception
    {
        DCCore core = start();
        core.permissionResult(32496, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GRANTED);
        // Destroying the activity after the grant ends the download as cancelled.
        controller.pause().stop().destroy();
        idle();
        assertEquals(IDownloaderClient.STATE_FAILED_CANCELED, OBBFileDownloader.getInstance().getOBBDownloadState());
        assertFalse(OBBFileDownloader.getInstance().isOBBDownloadInProgress());
    }

    @Test
    public void withoutAKeyTheLicenceIsABadPublicKeyFiveSecondsOn() throws Exception
    {
        start();
        assertEquals(DCLicensing.LicensingResult.CHECK_IN_PROGRESS.ordinal(), licensingState());
        // With no key the check stays in progress until 5000 ms after launch: at 4900 ms it is
        // still pending, and 100 ms later it is BAD_PUBLIC_KEY.
        after(4900);
        frame();
        assertEquals(DCLicensing.LicensingResult.CHECK_IN_PROGRESS.ordinal(), licensingState());
        after(100);
        frame();
        assertEquals(DCLicensing.LicensingResult.BAD_PUBLIC_KEY.ordinal(), licensingState());
    }

    @Test
    public void theLicenceIsRefusedFiveTimesThenNotLicensed() throws Exception
    {
        publicKey = "key answered by the test";
        start();
        // Each attempt makes one nativePlip call answered NOT_LICENSED. Retries are 5000 ms apart,
        // so at 4900 ms no new call has been made. The state becomes NOT_LICENSED after the fifth
        // attempt.
        for (int i = 1; i <= 5; i++) {
            idle();
            assertEquals(i, count("nativePlip"));
            assertEquals(LicenseChecker.NOT_LICENSED, calls("nativePlip").get(i - 1)[0]);
            assertEquals(i < 5 ? DCLicensing.LicensingResult.CHECK_IN_PROGRESS.ordinal()
                    : DCLicensing.LicensingResult.NOT_LICENSED.ordinal(), licensingState());
            after(4900);
            frame();
            idle();
            assertEquals(i, count("nativePlip"));
            after(100);
            frame();
        }
        // No sixth attempt follows the fifth refusal.
        idle();
        assertEquals(5, count("nativePlip"));
        assertEquals(DCLicensing.LicensingResult.NOT_LICENSED.ordinal(), licensingState());
    }
}
