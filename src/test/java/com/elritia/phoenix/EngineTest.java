/*
 * Base class of the engine tests. Shadows append each call that reaches the engine to one static,
 * thread-safe log, which the query helpers read through snapshots. A test launches the activity
 * through a Robolectric controller and plays the GL thread itself, calling the view's renderer
 * with a do-nothing GL10 proxy. Before each test, reset sets the singletons and PhoenixView's
 * statics back to a fresh process and empties the log; restart uses the same reset to simulate a
 * new process.
 */
package com.elritia.phoenix;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: launches PhoenixActivity under Robolectric, plays the GL thread through the
 * view's renderer and keeps what reached the engine (the shadows in EngineShadows record it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.Core.class, EngineShadows.CoreGoogle.class, EngineShadows.App.class,
        EngineShadows.Platform.class, EngineShadows.Activity.class, EngineShadows.Notifications.class,
        EngineShadows.Input.class, EngineShadows.Http.class, EngineShadows.File.class})
public abstract class EngineTest
{
    // Synchronized because calls can also be recorded from threads other than the test thread.
    // Each entry is {name, argument array}.
    private static final List<Object[]> log = Collections.synchronizedList(new ArrayList<Object[]>());
    public static ActivityController<PhoenixActivity> controller = null;
    // Pixels that glReadPixels copies out; a test sets them to fake the screen's content.
    public static int[] framebuffer = new int[0];
    // Does nothing for every GL call and returns 0, false or null by return type, so no real GL
    // context is needed.
    public static final GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("glReadPixels"))
                        ((IntBuffer)args[6]).put(framebuffer, 0, Math.min(framebuffer.length, ((IntBuffer)args[6]).remaining()));
                    Class<?> type = method.getReturnType();
                    return (type == int.class ? (Object)0 : type == boolean.class ? (Object)false : null);
                }
            });

    @Before
    public void resetEngine() throws Exception
    {
        // The device's shared storage, where the OBB folder lies
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("sdcard").toString());
        // Runs before each test, so no calls or singletons carry over from the previous test.
        reset();
    }

    public static void record(String name, Object... args)
    {
        log.add(new Object[]{name, args});
    }
    public static List<Object[]> calls(String name)
    {
        List<Object[]> found = new ArrayList<Object[]>();
        // Reads from a copy, so a call recorded meanwhile by another thread cannot disturb the
        // loop.
        for (Object[] call : snapshot())
            if (call[0].equals(name))
                found.add((Object[])call[1]);
        return found;
    }
    public static int count(String name)
    {
        return calls(name).size();
    }
    public static List<String> names()
    {
        List<String> found = new ArrayList<String>();
        for (Object[] call : snapshot())
            found.add((String)call[0]);
        return found;
    }
    public static void clearCalls()
    {
        log.clear();
    }
    private static List<Object[]> snapshot()
    {
        synchronized (log) {
            // The copy is made holding the list's lock, so it is never taken halfway through a
            // record.
            return new ArrayList<Object[]>(log);
        }
    }

    public static PhoenixActivity launch()
    {
        return launch(new Intent(Intent.ACTION_MAIN));
    }
    public static PhoenixActivity launch(Intent intent)
    {
        // setup() takes the activity through create, start and resume, so lifecycle calls are
        // recorded before launch returns.
        controller = Robolectric.buildActivity(PhoenixActivity.class, intent).setup();
        return controller.get();
    }
    public static GLSurfaceView.Renderer renderer() throws Exception
    {
        // Reads GLSurfaceView's private renderer, so the tests can call it on their own thread
        // instead of a GL thread.
        Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        return (GLSurfaceView.Renderer)renderer.get(view());
    }
    public static PhoenixView view() throws Exception
    {
        return (PhoenixView)getField(PhoenixActivity.class, controller.get(), "view");
    }
    /**
     * The first surface starts the advertising ID lookup on a thread of its own: it is waited for,
     * so that its answer is queued on the main looper before the test goes on.
     */
    public static void surface(int w, int h) throws Exception
    {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        renderer().onSurfaceCreated(gl, null);
        renderer().onSurfaceChanged(gl, w, h);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (before.contains(thread) == false)
                thread.join(5000);
    }
    public static void frame() throws Exception
    {
        renderer().onDrawFrame(gl);
    }
    public static void idle()
    {
        // Runs every task queued on the main looper so far, such as posted callbacks and answers.
        shadowOf(Looper.getMainLooper()).idle();
    }
    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }
    public static void installObbFiles() throws Exception
    {
        File dir = app().getObbDir();
        dir.mkdirs();
        // Empty main and patch expansion files, version 1, where the app looks for its OBB folder.
        new FileOutputStream(new File(dir, "main.1.com.elritia.phoenix.obb")).close();
        new FileOutputStream(new File(dir, "patch.1.com.elritia.phoenix.obb")).close();
        // Reading the files needs this permission.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    public static void installPlayServices()
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // Only registers the package, so checks for the Play services package find it; none of its
        // code runs.
        shadowOf(app().getPackageManager()).installPackage(info);
    }
    /**
     * A new process start: static state is reset, preferences and files stay.
     */
    public static PhoenixActivity restart() throws Exception
    {
        reset();
        return launch();
    }
    public static void reset() throws Exception
    {
        // Sets the singletons and PhoenixView's static flags back to the values a new process
        // starts with.
        setStatic(DCCore.class, "instance", null);
        setStatic(PhoenixView.class, "resumed", false);
        setStatic(PhoenixView.class, "windowFocused", true);
        setStatic(PhoenixView.class, "paused", true);
        setStatic(PhoenixView.class, "timerResetPending", false);
        setStatic(PhoenixView.class, "gl", null);
        setStatic(DDStoreGoogle.class, "instance", null);
        setStatic(GoogleRemoteNotifications.class, "instance", null);
        setStatic(OBBFileDownloader.class, "instance", null);
        setStatic(FacebookManager.class, "instance", null);
        // Emptied last, so the new run starts with an empty log.
        clearCalls();
    }
    public static Object getField(Class<?> type, Object target, String name) throws Exception
    {
        // Only fields declared by the given class itself are found; a missing field throws
        // NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
    public static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
