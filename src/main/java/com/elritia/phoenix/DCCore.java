/*
 * Hosts the single engine core that an Android activity drives: lifecycle calls are passed to
 * whichever modules exist and then to native code, and GL surface callbacks start, restart and
 * tick the native engine. A platform subclass registers a DCCoreInitializer, createInstance builds
 * the singleton through it, and the first surfaceChanged then builds the modules, calls
 * nativeStart and runs finishInitialisation, in that order. A stored IsAppAlive preference is set
 * true on resume and false on pause or close, so a start that still finds it true marks the
 * previous run as crashed. Error reports wait in a queue until the app and HTTP modules exist, and
 * update sends them.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public abstract class DCCore
{
    /**
     * Set only by createInstance, and only after the initializer returns, so code that runs inside
     * a subclass constructor still gets null from getInstance.
     */
    private static volatile DCCore instance = null;
    /**
     * A platform subclass must set this before createInstance is called, or createInstance throws.
     */
    private static volatile DCCoreInitializer initializer = null;
    public interface DCCoreInitializer
    {
        DCCore init(Activity activity, Bundle metadata);
    }
    public static final int ERROR_STATE_PERMISSIONS_NEEDED = 1;
    /**
     * Set by setAppAlive when IsAppAlive was still true at resume, or by setupCrashManager from
     * the native crash flag; finishInitialisation passes it on to DCApp.
     */
    public boolean mDidCrashOnLastRun = false;
    /**
     * False until the first surfaceChanged has built the modules and started the engine; after
     * that, surface changes restart the engine instead.
     */
    private boolean surfaceInitialised = false;
    /**
     * Set by backPressed and cleared by the next surfaceUpdate, so several presses between two
     * frames produce a single nativeBackPressed.
     */
    private boolean backPressPending = false;
    /**
     * Last GL context and size given to the engine; pause resets them, so the next surfaceChanged
     * always counts as a change and restarts the engine.
     */
    private GL10 glContext = null;
    private int lastWidth = 0;
    private int lastHeight = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Orientation fixed by the first surfaceChanged; later surfaces are swapped to match it.
     */
    private boolean landscape = false;
    private int screenshotWidth = 0;
    private float screenshotQuality = 0.0f;
    private PhoenixApplication application = null;
    private Bundle metadata = null;

    /**
     * Holds one error until it can be posted; sendErrorReport queues any report made before DCApp
     * and DCHttpManager exist.
     */
    private static final class ErrorReport
    {
        private String title = null;
        private String description = null;

        private ErrorReport(String t, String d)
        {
            title = t;
            description = d;
        }

        public final static boolean isReady()
        {
            // Both modules come from buildModules, so this stays false until the first
            // surfaceChanged has run.
            return (DCCore.getInstance().getDCApp() != null && DCCore.getInstance().getDCHttpManager() != null);
        }

        public final void send()
        {
            // When not ready, send does nothing, so callers either check isReady first or queue
            // the report.
            if (isReady()) {
                final DCApp app = DCCore.getInstance().getDCApp();
                String nl = System.lineSeparator();
                // Lines separated by the platform line separator: package, title, description, app
                // name with full name, version, manufacturer and model, then OS release.
                String message = app.getPackageName() + nl +
                        title + nl +
                        description + nl +
                        "App name: " + app.getAppName() + "(" + app.getAppFullName() + ")" + nl +
                        "App version: " + app.getCurrentVersion() + nl +
                        "Device name: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + nl +
                        "OS: " + android.os.Build.VERSION.RELEASE;

                //send the post
                DCCore.getInstance().getDCHttpManager().request("http://errors.example/reportruntimeerror",
                        DCHttpConnection.HTTP_METHODS.METHOD_POST.ordinal(),
                        null,
                        message.getBytes(),
                        30 * 1000, false);
            }
        }
    }

    /**
     * Filled by sendErrorReport while the modules are missing; update empties it once every queued
     * report has been sent.
     */
    private ArrayList<ErrorReport> pendingErrorReports = new ArrayList<>();

    /**
     * 0 means no error; any other value makes update call nativeUpdateError instead of
     * nativeUpdate until clearError is called with the same type.
     */
    private int errorState = 0;

    //Platform specifics
    protected DCLicensing licensing = null;

    //Generic
    protected DCFile file = null;
    protected DCInput input = null;
    protected DCPlatform platform = null;
    protected DCApp app = null;
    protected DCReachability reachability = null;
    protected DCHttpManager httpManager = null;
    protected DCAudio audio = null;
    protected DCAppRate appRate = null;
    protected DMSocialServices socialServices = null;
    protected DMAdvertising advertising = null;
    protected DMNotifications notifications = null;

    /////////////////////////////////
    //Public Interface
    /////////////////////////////////
    protected static void setInitializer(DCCoreInitializer initializer)
    {
        DCCore.initializer = initializer;
    }

    public static DCCore createInstance(Activity activity, Bundle metadata) throws Exception
    {
        DCCore returnValue = null;

        // A second call returns the existing instance and ignores the activity and metadata it is
        // given.
        if (instance != null) {
            returnValue = instance;
        } else {
            if (initializer != null) { //Platform subclass must have set this.
                returnValue = initializer.init(activity, metadata);
                instance = returnValue;
            } else {
                throw new Exception("Cannot create a DCCore instance - no initializer has been set!");
            }
        }

        return returnValue;
    }
    public static DCCore getInstance()
    {
        return instance;
    }
    public static void runOnUiThread(Runnable r)
    {
        // The runnable is dropped without running when there is no instance or no activity yet.
        if (instance != null) {
            Activity actv = instance.getActivity();
            if (actv != null)
                actv.runOnUiThread(r);
        }
    }

    /**
     * Runs inside the initializer before the singleton is assigned, so it must not call
     * getInstance; the cast requires the Application to be a PhoenixApplication.
     */
    public DCCore(Activity activity, Bundle metadata)
    {
        //setup our wrapped application
        this.application = (PhoenixApplication)activity.getApplication();

        //metadata
        PackageManager manager = activity.getPackageManager();
        if (manager != null) {
            ApplicationInfo ai = null;
            // If the lookup fails, metadata stays null. The metadata field holds the manifest's
            // application meta-data; the metadata argument goes only to FacebookManager.
            try { ai = manager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA); } catch (Exception e) { ai = null; }
            if (ai != null)
                this.metadata = ai.metaData;
        }

        FacebookManager.getInstance().create(activity, metadata);
    }
    public Activity getActivity()
    {
        // Null when there is no application wrapper; every method that casts this result to
        // PhoenixActivity needs a live activity of that type.
        return (this.application != null ? this.application.getActivity() : null);
    }
    public PhoenixApplication getApplication()
    {
        return application;
    }
    public DCApp getDCApp()
    {
        return app;
    }
    public DCAudio getDCAudio()
    {
        return audio;
    }
    public DCFile getDCFile()
    {
        return file;
    }
    public DCHttpManager getDCHttpManager()
    {
        return httpManager;
    }
    public DCInput getDCInput()
    {
        return input;
    }
    public DCLicensing getDCLicensing()
    {
        return licensing;
    }
    public DCPlatform getDCPlatform()
    {
        return platform;
    }
    public DCReachability getDCReachability()
    {
        return reachability;
    }
    public DMAdvertising getDMAdvertising()
    {
        return advertising;
    }
    public DMNotifications getDMNotifications()
    {
        return notifications;
    }
    public DMSocialServices getDMSocialServices()
    {
        return socialServices;
    }
    public boolean getDisplaySleep()
    {
        // Like the other video, display and screenshot methods, this casts getActivity to
        // PhoenixActivity and fails when there is no such activity.
        return ((PhoenixActivity)this.getActivity()).getDisplaySleep();
    }
    public Bundle getMetadataBundle()
    {
        return metadata;
    }
    public String getPlatformName()
    {
        return "Unknown";
    }
    public int getScreenHeight()
    {
        return screenHeight;
    }
    public int getScreenWidth()
    {
        return screenWidth;
    }
    public float getScreenshotQuality()
    {
        return screenshotQuality;
    }
    public int getScreenshotWidth()
    {
        return screenshotWidth;
    }
    /**
     * Goes through the singleton, so it needs createInstance to have completed.
     */
    public SharedPreferences getSharedPreferences()
    {
        return DCCore.getInstance().getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }
    public boolean isVideoActive()
    {
        return ((PhoenixActivity)this.getActivity()).isVideoActive();
    }
    public boolean isVideoResultWaiting()
    {
        return ((PhoenixActivity)this.getActivity()).isVideoResultWaiting();
    }
    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        // Social services get the result first, then FacebookManager gets it in every case.
        if (socialServices != null)
            socialServices.activityResult(requestCode, resultCode, data);
        FacebookManager.getInstance().activityResult(requestCode, resultCode, data);
    }
    public void backPressed()
    {
        //We don't actually do anything here, we wait until surfaceUpdate to call native code, leaving a note that said we were pressed.
        //Advertising can deal with the backPress right away and suppress us.
        if (advertising != null && advertising.backPressed() == true) {
            return;
        }
        backPressPending = true;
    }
    /**
     * Each module is created only while its field is null, so a subclass can assign its own type
     * and keep it.
     */
    public void buildEarlyModules()
    {
        if (advertising == null)
            advertising = new DMAdvertising();
    }
    /**
     * Runs from the first surfaceChanged. The null checks keep any module a subclass has already
     * assigned, such as a derived file module.
     */
    public void buildModules()
    {
        if (file == null)
            file = new DCFile();
        if (input == null)
            input = new DCInput();
        if (platform == null)
            platform = new DCPlatform();
        if (app == null)
            app = new DCApp();
        if (reachability == null)
            reachability = new DCReachability();
        if (httpManager == null)
            httpManager = new DCHttpManager();
        if (audio == null)
            audio = new DCAudio();
    }
    /**
     * Example: with errorState 1, clearError(2) leaves it at 1, while clearError(1) sets it to 0.
     */
    public void clearError(int type)
    {
        if (errorState == type)
            errorState = 0;
    }
    public void close()
    {
        // setAppAlive commits false synchronously before the process is killed, so the next start
        // does not count this exit as a crash.
        setAppAlive(false);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    public void destroy(Activity activity)
    {
        if (socialServices != null)
            socialServices.destroy(activity);
        if (licensing != null)
            licensing.destroy(activity);
        if (advertising != null)
            advertising.destroy(activity);
        FacebookManager.getInstance().destroy();
    }
    public void finishInitialisation()
    {
        //Notifications, from the intent the activity was started with.
        Activity activity = this.getActivity();
        // Needs a live activity. This runs after buildModules and nativeStart, so app and the
        // engine both exist.
        Intent intent = activity.getIntent();
        // Notifications are created here from the launch intent and resumed at once, because
        // earlier resume calls skipped them while the field was null.
        notifications = new DMNotifications(activity, intent.getAction(), intent.getExtras());
        notifications.resume(activity);

        //our own notifications handling
        Uri data = intent.getData();
        if (data != null) {
            this.nativeOpenUrl(data.toString());
        }

        //Time synchronicity
        SharedPreferences pref = this.getSharedPreferences();
        // Stored sync values are loaded only when their keys exist, so a fresh install or a start
        // after resetTimeSynchronicity skips this step.
        if (pref.contains("SyncReceviedTime") == true &&
                pref.contains("SyncReceivedStartupTime") == true && pref.contains("SyncReceviedTime") == true) {
            long receivedTime = pref.getLong("SyncReceviedTime", 0);
            long startupTime = pref.getLong("SyncReceivedStartupTime", 0);
            // Missing values default to 0, and the longs widen to the native double parameters.
            long syncTime = pref.getLong("SyncTime", 0);
            nativeLoadTimeSynchronicity(receivedTime, startupTime, syncTime);
        }

        //If we crashed last time...
        if (mDidCrashOnLastRun == true)
            app.setAppAbnormalTerminateFlag(true);
    }
    public void newIntent(final Activity activity, Intent intent)
    {
        if (notifications != null)
            notifications.newIntent(activity, intent);
    }
    /**
     * IsAppAlive false marks a clean stop. The modules pause before the engine does.
     */
    public void pause(final Activity activity)
    {
        //Set the app is paused
        setAppAlive(false);

        //Pause generic substuff
        if (socialServices != null)
            socialServices.pause(activity);
        if (input != null)
            input.pause(activity);
        if (audio != null)
            audio.pause(activity);
        if (notifications != null)
            notifications.pause(activity);
        if (advertising != null)
            advertising.pause(activity);

        FacebookManager.getInstance().pause();

        //the engine
        nativePause();

        //clear the context
        glContext = null;
        lastWidth = 0;
        lastHeight = 0;
    }
    public void permissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        //base does nothing
    }
    /**
     * The native side gets the message first; errorState then sends update to nativeUpdateError. A
     * later raise replaces the earlier type.
     */
    public void raiseError(int type, final String description)
    {
        nativeSetError(type, description);
        errorState = type;
    }
    /**
     * Removes all three sync keys, so the next finishInitialisation loads nothing.
     */
    public void resetTimeSynchronicity()
    {
        SharedPreferences pref = this.getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("SyncReceviedTime");
        editor.remove("SyncReceivedStartupTime");
        editor.remove("SyncTime");
        editor.apply();
    }
    public void resetTimer()
    {
        nativeResetTimer();
    }
    /**
     * IsAppAlive is set true before anything else; if it was already true, setAppAlive flags the
     * last run as crashed.
     */
    public void resume(final Activity activity)
    {
        //Set the app is running
        setAppAlive(true);

        //Resume generic stuff
        if (file != null)
            file.resume(activity);
        if (socialServices != null)
            socialServices.resume(activity);
        if (input != null)
            input.resume(activity);
        if (audio != null)
            audio.resume(activity);
        if (notifications != null)
            notifications.resume(activity);
        if (advertising != null)
            advertising.resume(activity);

        FacebookManager.getInstance().resume();

        //the engine
        nativeResume();
    }
    public void saveInstanceState(Bundle savedInstanceState)
    {
        //just tell facebook
        FacebookManager.getInstance().saveInstanceState(savedInstanceState);
    }
    /**
     * Sends at once when ready; otherwise the report waits in pendingErrorReports until update
     * sends it.
     */
    public void sendErrorReport(String title, String description)
    {
        ErrorReport report = new ErrorReport(title, description);
        if (ErrorReport.isReady()) {
            report.send();
        } else {
            pendingErrorReports.add(report);
        }
    }
    public void sendVideoResult()
    {
        ((PhoenixActivity)this.getActivity()).sendVideoResult();
    }
    public void setDisplaySleep(boolean sleep)
    {
        ((PhoenixActivity)this.getActivity()).setDisplaySleep(sleep);
    }
    /**
     * Only stores the values; they are read back through getScreenshotWidth and
     * getScreenshotQuality.
     */
    public void setScreenshotParameters(int maxWidth, float quality)
    {
        screenshotWidth = maxWidth;
        screenshotQuality = quality;
    }
    /**
     * Needs an activity. The |= keeps a crash already flagged by setAppAlive even when the native
     * crash flag is clear, and any dump files are then handled under appName.
     */
    public void setupCrashManager(final String appName)
    {
        //get the activity
        Activity activity = this.getActivity();

        //initialise the constants so they work from a non-activity call
        net.hockeyapp.android.Constants.loadFromContext(activity);

        //Setup breakpad - even if we're not going to use the results right away.
        nativeSetupBreakpad(net.hockeyapp.android.Constants.FILES_PATH);

        //check for a crash on the last run and handle any dump files.
        mDidCrashOnLastRun |= net.hockeyapp.android.NativeCrashManager.checkForCrashFlag();
        net.hockeyapp.android.NativeCrashManager.handleDumpFiles(activity, appName);
    }
    public void start(Activity activity)
    {
        if (socialServices != null)
            socialServices.start(activity);
        if (advertising != null)
            advertising.start(activity);
    }
    public void stop(Activity activity)
    {
        if (socialServices != null)
            socialServices.stop(activity);
        if (advertising != null)
            advertising.stop(activity);
    }
    /**
     * Each double is truncated to a long, for example 1500.9 is stored as 1500;
     * finishInitialisation reads the values back as longs.
     */
    public void storeTimeSynchronicity(double receivedTime, double startupTime, double syncTime)
    {
        SharedPreferences pref = this.getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("SyncReceviedTime", (long)receivedTime);
        editor.putLong("SyncReceivedStartupTime", (long)startupTime);
        editor.putLong("SyncTime", (long)syncTime);
        editor.apply();
    }

    /////////////////////////////////
    //Callback Interface
    /////////////////////////////////
    public void surfaceChanged(final GL10 gl, final int w, final int h)
    {
        //once started, keep the orientation we started with
        screenWidth = (surfaceInitialised == true && ((landscape == true && h > w) || (landscape == false && w > h)) ? h : w);
        // This line and the one above swap w and h only after initialisation, and only when the
        // new shape disagrees with landscape. Example: after starting at 1080x1920 (portrait), a
        // 1920x1080 surface still gives screenWidth 1080 and screenHeight 1920.
        screenHeight = (surfaceInitialised == true && ((landscape == true && h > w) || (landscape == false && w > h)) ? w : h);

        // Only a new GL context or a new size reaches the engine; an identical call just passes
        // the size on to the platform module.
        if (gl != glContext || screenWidth != lastWidth || screenHeight != lastHeight) {
            glContext = gl;
            lastWidth = screenWidth;
            lastHeight = screenHeight;

            //tell the engine
            if (surfaceInitialised == true) {
                // After a context loss or a resize, the engine restarts rather than starting
                // again.
                nativeRestart(screenWidth, screenHeight);
            } else {
                // The first orientation sets landscape for all later surfaces; a square surface
                // counts as portrait.
                landscape = (screenWidth > screenHeight);

                // Order matters: modules must exist before nativeStart, and finishInitialisation
                // needs both the modules and a started engine.
                buildModules();
                nativeStart(screenWidth, screenHeight);
                finishInitialisation();

                // Set last, so if any step above throws, the next surfaceChanged tries the
                // first-start path again.
                surfaceInitialised = true;
            }
        }

        // Runs on every call, even when nothing changed, and relies on buildModules having created
        // platform.
        platform.surfaceChanged(screenWidth, screenHeight);
    }
    /**
     * Only tells the engine to rebuild; the following surfaceChanged decides between a start and a
     * restart.
     */
    public void surfaceCreated(final GL10 gl)
    {
        //the engine
        nativeRebuild();
    }
    public void surfaceUpdate()
    {
        // input is used without a null check, so frames must not arrive before the first
        // surfaceChanged has built the modules.
        input.updateTouches();

        //get the activity
        Activity activity = this.getActivity();

        //Update generics cares about it.
        if (advertising != null)
            advertising.update(activity);
        if (licensing != null)
            licensing.update();
        if (audio != null)
            audio.update(activity);
        if (socialServices != null)
            socialServices.update(activity);
        // This may be a subclass override of update; the pending back press is given to the engine
        // after it.
        this.update();

        //handle keys and suppress them if they get taken elsewhere
        if (backPressPending == true) {
            this.nativeBackPressed();
            backPressPending = false;
        }
    }

    public void takeScreenshot()
    {
        ((PhoenixActivity)this.getActivity()).takeScreenshot();
    }

    public void update()
    {
        // While an error is raised, neither FacebookManager nor the engine updates and queued
        // reports stay queued; only nativeUpdateError runs.
        if (errorState == 0) {
            FacebookManager.getInstance().update();
            this.nativeUpdate();

            if (pendingErrorReports.isEmpty() == false) {
                // Returns early, keeping every report queued, while DCApp or DCHttpManager is
                // still missing.
                for (int i = 0; i < pendingErrorReports.size(); i++)
                    if (ErrorReport.isReady() == false)
                        return;

                for (int i = 0; i < pendingErrorReports.size(); i++)
                    pendingErrorReports.get(i).send();

                // Cleared only after all the sends, so the whole queue goes out in one frame.
                pendingErrorReports.clear();
            }
        } else {
            this.nativeUpdateError();
        }
    }

    /////////////////////////////////
    //Private Implementation
    /////////////////////////////////
    private void setAppAlive(boolean on)
    {
        // Writes only when the stored value is missing or different. Finding true already stored
        // when turning on means the previous run never paused or closed, so it counts as a crash.
        SharedPreferences pref = this.getSharedPreferences();
        if (pref.contains("IsAppAlive") == false || pref.getBoolean("IsAppAlive", false) != on) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("IsAppAlive", on);
            // commit writes synchronously, which close depends on because it kills the process
            // right after.
            editor.commit();
        }
        else if (on == true)
            mDidCrashOnLastRun = true;
    }

    /////////////////////////////////
    //Native Interface
    /////////////////////////////////
    private native void nativeBackPressed();
    private native void nativeCrash();
    private native void nativeLoadTimeSynchronicity(double received, double startup, double sync);
    private native void nativeOpenUrl(String url);
    private native void nativePause();
    private native void nativeRebuild();
    private native void nativeResetTimer();
    private native void nativeRestart(int w, int h);
    private native void nativeResume();
    private native void nativeSetError(int type, String error);
    /**
     * Called only from the first surfaceChanged; later surfaces use nativeRestart.
     */
    private native void nativeStart(int w, int h);
    private native void nativeUpdate();
    private native void nativeUpdateError();

    private native void nativeSetupBreakpad(String assets);
}
