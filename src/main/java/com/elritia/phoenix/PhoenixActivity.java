/*
 * Hosts the engine in one activity. onCreate registers the activity with the application, loads
 * the native library, registers the Google initializer, creates the DCCore and then the
 * PhoenixView. Lifecycle, intent and focus events go to the view, while activity results,
 * permission results, saved state and back presses go to the core. The activity also serves engine
 * requests: keeping the screen on, JPEG screenshots handed to the native side, and full-screen
 * video. Video replaces the GL view and leaves a completed-or-failed result that the renderer
 * collects through isVideoResultWaiting and sendVideoResult.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;

/**
 * The launcher activity: loads the engine, builds the core and shows the GL view, then forwards
 * the lifecycle to the view and the core.
 */
public class PhoenixActivity extends Activity
{
    private DCCore core = null;
    private PhoenixView view = null;
    private boolean displaySleep = true;
    private boolean videoActive = false;
    private boolean videoResultWaiting = false;
    private boolean videoCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((PhoenixApplication)getApplication()).setActivity(this);

        // The library must be loaded before any core or module object calls one of its native
        // methods.
        System.loadLibrary("phoenix");
        DCCoreGoogle.registerInitializer();
        // A failure to create the core is rethrown unchecked, so the launch stops instead of
        // leaving core null for the forwarding methods below.
        try {
            core = DCCore.createInstance(this, savedInstanceState);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        core.buildEarlyModules();

        //the view's renderer takes the core, so it comes after it
        view = new PhoenixView(this);
        setContentView(view);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        view.onStart(this);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        view.onResume(this);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        view.onPause(this);
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        view.onStop(this);
    }
    @Override
    protected void onDestroy()
    {
        view.onDestroy(this);
        PhoenixApplication application = (PhoenixApplication)getApplication();
        // The reference is cleared only while it still points here, so a newer PhoenixActivity
        // whose onCreate has already run keeps its registration.
        if (application.getActivity() == this)
            application.setActivity(null);
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        view.onNewIntent(this, intent);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        view.onWindowFocusChanged(this, hasFocus);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        core.activityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        core.permissionResult(requestCode, permissions, grantResults);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        core.saveInstanceState(outState);
    }
    /**
     * The engine decides what back does; it calls DCCore.close() to quit.
     */
    @Override
    public void onBackPressed()
    {
        // super is not called, so the system never finishes the activity on back by itself.
        core.backPressed();
    }

    public boolean getDisplaySleep()
    {
        return displaySleep;
    }
    /**
     * Sleep false keeps the screen on.
     */
    public void setDisplaySleep(final boolean sleep)
    {
        displaySleep = sleep;
        // The field changes at once, but window flags are changed on the UI thread.
        // getDisplaySleep can therefore report the new value before the flag takes effect.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (sleep == true)
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Runs on the GL thread. The frame is scaled down to the core's screenshot width when wider and
     * handed to the engine as a JPEG at the core's quality.
     */
    public void takeScreenshot()
    {
        Bitmap bmp = view.takeScreenshot();
        if (bmp == null)
            return;

        final int maxWidth = core.getScreenshotWidth();
        // A width of 0 or less turns scaling off. For example, 1920x1080 with a width of 960
        // becomes 960x540, since 1080*960/1920 = 540. Math.max keeps a very wide frame at least
        // one pixel high.
        if (maxWidth > 0 && bmp.getWidth() > maxWidth)
            bmp = Bitmap.createScaledBitmap(bmp, maxWidth, Math.max(1, bmp.getHeight() * maxWidth / bmp.getWidth()), true);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The core's quality is a fraction scaled to the 0-100 range that compress takes, so 0.8
        // becomes 80.
        bmp.compress(Bitmap.CompressFormat.JPEG, (int)(core.getScreenshotQuality() * 100.0f), jpeg);
        nativeScreenshotTaken(jpeg.toByteArray());
    }

    public boolean isVideoActive()
    {
        return videoActive;
    }
    public boolean isVideoResultWaiting()
    {
        return videoResultWaiting;
    }
    /**
     * Called by the renderer once the view is back; the result goes to the engine once.
     */
    public void sendVideoResult()
    {
        videoResultWaiting = false;
        nativeVideoResult(videoCompleted);
    }
    /**
     * A VideoView replaces the GL view until the video completes or fails.
     */
    public void playVideo(final String path)
    {
        // Set before the UI work is posted, so isVideoActive is true as soon as playVideo returns,
        // before the VideoView is shown.
        videoActive = true;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                VideoView video = new VideoView(PhoenixActivity.this);
                video.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    public void onCompletion(MediaPlayer mp)
                    {
                        endVideo(true);
                    }
                });
                video.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        endVideo(false);
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener, and endVideo runs once, with false.
                        return true;
                    }
                });
                video.setVideoPath(path);
                setContentView(video);
                video.start();
            }
        });
    }

    private void endVideo(boolean completed)
    {
        // Puts the GL view back. The result is only marked as waiting here; the renderer sends it
        // once the view is back.
        setContentView(view);
        videoCompleted = completed;
        videoResultWaiting = true;
        videoActive = false;
    }

    private native void nativeScreenshotTaken(byte[] jpeg);
    private native void nativeVideoResult(boolean completed);
}
