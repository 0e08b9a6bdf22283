/*
 * Hosts the game's OpenGL ES 2.0 surface and forwards Activity lifecycle, window focus and touch
 * events to the DCCore singleton. Static flags are shared between the UI thread, which runs the
 * lifecycle methods, and the GL thread, where GameRenderer reads them on each frame. The paused
 * flag makes core.pause and core.resume alternate: whichever of onPause/onResume or
 * onWindowFocusChanged arrives first makes the transition, and the other becomes a no-op.
 * EglConfigChooser and EglContextFactory set up an ES 2 context with depth and stencil. The
 * renderer keeps the latest GL10 in a static field so that takeScreenshot can read the
 * framebuffer.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

//-------------------------------------------------------------------------------------------------
/** 
 *  Class that handles the OpenGL surface view
 */
class PhoenixView extends GLSurfaceView {
  //-----------------------------------------------------------------------------------------------
  private static String logTag = "Phoenix";
  
  /**
   * Set by onStart and onResume, cleared by onPause, onStop and onDestroy. While it is false,
   * onDrawFrame returns before calling core.surfaceUpdate. It is volatile because the GL thread
   * reads it.
   */
  private static volatile boolean resumed           = false;
  /**
   * Because it starts true, frames are not held back before the first focus callback arrives.
   */
  private static volatile boolean windowFocused     = true;
  /**
   * Starts true, so the first onResume or focus gain calls core.resume. Only the UI-thread methods
   * here read or write it.
   */
  private static boolean paused            = true;
  /**
   * Set on the UI thread on start, resume and focus regain. The next onDrawFrame clears it and
   * calls core.resetTimer exactly once.
   */
  private static volatile boolean timerResetPending = false;
  
  /**
   * Holds the GL10 from the most recent renderer callback and stays null until the first one.
   * takeScreenshot reads pixels through it.
   */
  private static GL10 gl = null;
  
  //-----------------------------------------------------------------------------------------------
  public PhoenixView(Context context) {
    super(context);

    // GLSurfaceView accepts the context factory and config chooser only before setRenderer, which
    // is why setRenderer comes last.
    setEGLContextFactory(new EglContextFactory());         // Setup the EGL context
    setEGLConfigChooser(new EglConfigChooser());           // Setup the EGL config chooser
    // Without this, pausing can drop the EGL context, so onSurfaceCreated and core.surfaceCreated
    // run again on resume.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      setPreserveEGLContextOnPause(true);                  // From Honeycomb and onwards opt in for EGL context storage
    setRenderer(new GameRenderer());                       // Setup the renderer
  }
  
  //-----------------------------------------------------------------------------------------------
  public void onDestroy(Activity activity) {
    // Clearing resumed first stops any further frame from reaching core.surfaceUpdate while the
    // core is torn down.
    resumed = false;
    DCCore core = DCCore.getInstance();
    if (core != null)
      core.destroy(activity);
  }
  
  //-----------------------------------------------------------------------------------------------
  public void onNewIntent(Activity activity, Intent intent) {
    DCCore core = DCCore.getInstance();
    if (core != null)
      core.newIntent(activity, intent);
  }
  
  //-----------------------------------------------------------------------------------------------
  public void onPause(Activity activity) {
    super.onPause();
    resumed = false;
    
    DCCore core = DCCore.getInstance();
    if (core != null) {
      // Skipped when a focus loss has already paused the core, so core.pause is never called twice
      // in a row.
      if (!PhoenixView.paused) {
        PhoenixView.paused = true;
        core.pause(activity);
      }
    }
    
    // Once in this mode, the GL thread stops redrawing on its own.
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
  }
  
  //-----------------------------------------------------------------------------------------------
  public void onResume(Activity activity) {
    super.onResume();
    timerResetPending = true;
    resumed = true;
    
    DCCore core = DCCore.getInstance();
    if (core != null) {
      // Skipped when a focus regain has already resumed the core.
      if (PhoenixView.paused) {
        PhoenixView.paused = false;
        core.resume(activity);
      }
    }
    
    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
  }
  
  //-----------------------------------------------------------------------------------------------
  public void onStart(Activity activity) {
    // Does not touch paused and does not call core.resume. That transition is left to onResume or
    // focus gain.
    timerResetPending = true;
    resumed = true;
    DCCore core = DCCore.getInstance();
    if (core != null)
      core.start(activity);
  }
  
  //-----------------------------------------------------------------------------------------------
  public void onStop(Activity activity) {
    resumed = false;
    DCCore core = DCCore.getInstance();
    if (core != null)
      core.stop(activity);
  }
  
  //-----------------------------------------------------------------------------------------------
  // This runs in the UI thread (called by Android upon events from the UI thread)
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    DCCore core = DCCore.getInstance();
    if (core != null) {
      DCInput input = core.getDCInput();
      if (input != null)
        input.processTouchEvent(event);
    }
    // Returns true even when there is no core or input object. The view consumes every touch and
    // keeps receiving the rest of each gesture.
    return true;
  }
  
  //-----------------------------------------------------------------------------------------------
  public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    // Only a change from unfocused to focused asks for a timer reset. Repeated focus gains do not.
    if (PhoenixView.windowFocused != hasFocus && hasFocus)
      timerResetPending = true;
    PhoenixView.windowFocused = hasFocus;
    
    DCCore core = DCCore.getInstance();
    
    // Mirrors onResume and onPause without the GLSurfaceView super calls and without changing
    // resumed. Drawing needs both resumed and windowFocused.
    if (hasFocus) {
      if (core != null) {
        if (PhoenixView.paused) {
          PhoenixView.paused = false;
          core.resume(activity);
        }
      }
      
      setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }
    else {
      if (core != null) {
        if (!PhoenixView.paused) {
          PhoenixView.paused = true;
          core.pause(activity);
        }
      }
      
      setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
  }

  //-----------------------------------------------------------------------------------------------
  public Bitmap takeScreenshot() {
    Bitmap bmp = null;
    DCCore core = DCCore.getInstance();
    // The size comes from the core, not from the surface callbacks. Unlike the other methods, this
    // one assumes the core exists.
    final int width = core.getScreenWidth();
    final int height = core.getScreenHeight();

    // Each array holds width*height ints. For example, 1920x1080 gives 2,073,600 ints, about 8 MB
    // each.
    int[] fbPixels = new int[width * height];
    int[] fbComponents = new int[width * height];
    IntBuffer fbBuffer = IntBuffer.wrap(fbPixels);
    fbBuffer.position(0); 
    try { 
      // The call goes through the stored GL10, so it needs the GL thread with the context current.
      // On a little-endian device, the R,G,B,A bytes read into each int as 0xAABBGGRR.
      gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, fbBuffer);

      // Flip vertically and swap the red and blue channels
      for (int y = 0; y < height; ++y) {
        int i = y * width;
        // GL rows start at the bottom and bitmap rows at the top, so source row y goes to row
        // height-1-y. With height 4, row 0 becomes row 3.
        int j = (height - y - 1) * width;
        for (int x = 0; x < width; ++x) {
          int pixel = fbPixels[i + x];
          // Swaps bytes 0 and 2 to get ARGB_8888 order. For example, 0xFF332211 gives 0x33 |
          // 0x110000 | 0xFF002200 = 0xFF112233. The &0xFF mask discards the sign bits that >>
          // copies in.
          fbComponents[j + x] = (pixel >> 16) & 0xFF | (pixel << 16) & 0xFF0000 | pixel & 0xFF00ff00;
        }
      }
      bmp = Bitmap.createBitmap(fbComponents, width, height, Bitmap.Config.ARGB_8888);
    } catch (GLException glex) {
      // Reading the framebuffer failed, no screenshot
    }
    // Null when glReadPixels raised a GLException.
    return bmp;
  }
  
  //-----------------------------------------------------------------------------------------------
  /** 
   *  Private class that implements the OpenGL Renderer
   */
  private static final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Captured once in the constructor and used without null checks, so a DCCore instance must
     * exist before the view is built.
     */
    private DCCore core = null;
    /**
     * Latches true once the core reports an active video and is cleared only in onSurfaceChanged.
     * While it is latched, frames do no update work.
     */
    private boolean videoActive = false;    
    
    public GameRenderer() {
      core = DCCore.getInstance();
    }

    // This runs in GLThread
    @Override
    public final void onDrawFrame(GL10 gl) {
      PhoenixView.gl =gl;
      // Runs before the resumed/focus check, so the reset is consumed even on frames that are then
      // skipped.
      if (PhoenixView.timerResetPending) {
        PhoenixView.timerResetPending = false;
        core.resetTimer();
      }
      
      // GLSurfaceView can still call onDrawFrame in RENDERMODE_WHEN_DIRTY, for example on surface
      // redraws. This guard keeps those frames from updating the game.
      if (!PhoenixView.resumed || !PhoenixView.windowFocused)
        return;
      
      // Trace: a frame with video active sets the latch. Later frames do nothing, even after the
      // video ends, until a surface change clears the latch. After that, the next frame sends any
      // waiting video result before surfaceUpdate.
      if (core.isVideoActive())
        this.videoActive = true; 
      else if (!this.videoActive) {
        if (core.isVideoResultWaiting())
          core.sendVideoResult();
      
        core.surfaceUpdate();
      }
    }

    // This runs in GLThread
    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
      PhoenixView.gl = gl;
      // Clears the colour and depth buffers before the core adapts to the new size.
      PhoenixView.gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      core.surfaceChanged(gl, width, height);
      // Clearing the latch here is the only way frames resume updating after a video.
      this.videoActive = false;     
    }

    // This runs in GLThread
    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      PhoenixView.gl =gl;
      PhoenixView.gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      // Runs for each new EGL context. With the context preserved on pause, it may not run again
      // on resume.
      core.surfaceCreated(gl);
    }
  }
  
  //-----------------------------------------------------------------------------------------------
  /** 
   *  Private class for the EGL Config Chooser
   */
  private static final class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * Asks only for configs that can render with OpenGL ES 2.
     */
    private static int ES2_RENDERABLE_BIT = EGL14.EGL_OPENGL_ES2_BIT;

    /**
     * Requests at least 4 bits per colour channel. Depth, stencil and sampling are not in the spec
     * and are filtered in selectConfig. EGL_NONE ends the list.
     */
    private static int[] configSpec = {
      EGL10.EGL_RED_SIZE,   4,
      EGL10.EGL_GREEN_SIZE, 4,
      EGL10.EGL_BLUE_SIZE,  4,
      EGL10.EGL_RENDERABLE_TYPE, ES2_RENDERABLE_BIT,
      EGL10.EGL_NONE
    };

    /**
     * Single-element out-parameter reused by every attribute query.
     */
    private int[] valueBuffer = new int[1];

    public EglConfigChooser() {
    }

    /**
     * Get the value of an attribute in an EGLConfig.
     */
    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
      // A failed query yields 0, which fails the greater-than-zero checks below and rejects the
      // config.
      return (egl.eglGetConfigAttrib(display, config, attribute, valueBuffer)) ? valueBuffer[0] : 0; 
    }

    /**
     * Choose the closest matching config from the config list
     */
    private EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
      // Stays null when no config passes the requirements, and null is what gets returned.
      EGLConfig matchingConfig  = null;
      int bestColor             = 0;
      int bestDepth             = 0;
      int bestStencil           = 0;
          
      // A config replaces the current best only if it is no worse in colour sum, depth and
      // stencil, and ties replace it. With a best of 24/16/8, a candidate of 24/24/8 wins and
      // 32/16/8 then loses on depth. The result therefore depends on list order.
      for (EGLConfig config : configs) {
        int red     = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
        int green   = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
        int blue    = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
        int depth   = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
        int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
        int samples = getConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES);
        // Require colour, a depth buffer deeper than 8 bits, a stencil buffer and no multisampling
        if (red > 0 && 
            green > 0 && 
            blue > 0 &&
            depth > 8 &&
            stencil > 0 &&
            samples <= 0
            ) {
              // Make sure this config is at least as good as the ones before
              if (bestColor <= red + green + blue && 
                  bestDepth <= depth && 
                  bestStencil <= stencil) {
                bestColor   = red + green + blue;
                bestDepth   = depth;
                bestStencil = stencil;
                matchingConfig = config;
              }
        }
      }
      
      return matchingConfig;
    }

    //-----------------------------------------------------------------------------------------------
    // This runs in GLSurfaceView
    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
      // Get the number of configs matching the config specs
      int[] num_config = new int[1];
      // The first call passes a null array and only counts the matches into num_config.
      egl.eglChooseConfig(display, EglConfigChooser.configSpec, null, 0, num_config);

      int numConfigs = num_config[0];
      if (numConfigs <= 0) {
        // The exception is thrown on the GL thread during surface setup.
        throw new IllegalArgumentException("No configs match configSpec");
      }
      // Get all the matching configs
      EGLConfig[] configs = new EGLConfig[numConfigs];
      // The second call fills an array sized by the count from the first call.
      egl.eglChooseConfig(display, EglConfigChooser.configSpec, configs, numConfigs, num_config);
      return selectConfig(egl, display, configs);
    }
  }
  
  //-----------------------------------------------------------------------------------------------
  /** 
   *  Private class for the EGL Context Factory
   */
  private static final class EglContextFactory implements GLSurfaceView.EGLContextFactory {
    //-----------------------------------------------------------------------------------------------
    // This runs in GLThread
    @Override
    public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
      Log.w(logTag, "creating OpenGL ES 2.0 context");
      // Reads out any earlier EGL errors, so the check after creation reports only errors from
      // eglCreateContext.
      checkEglError("Before eglCreateContext", egl);
      // Client version 2 requests an OpenGL ES 2.0 context, which matches the ES2 renderable bit
      // in configSpec.
      int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
      // EGL_NO_CONTEXT as the share argument means no objects are shared with another context.
      EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
      // Errors are only logged. The context is returned whatever eglCreateContext produced.
      checkEglError("After eglCreateContext", egl);
      return context;
    }
    
    //-----------------------------------------------------------------------------------------------
    // This runs in GLThread
    @Override
    public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
      egl.eglDestroyContext(display, context);
    }

    //-----------------------------------------------------------------------------------------------
    private static void checkEglError(String prompt, EGL10 egl) {
      int error;
      // eglGetError returns the last error and resets it to EGL_SUCCESS, which ends the loop.
      while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
        Log.e(logTag, String.format("%s: EGL error: 0x%x", prompt, error));
      }
    }

  }

}
