/*
 * Checks touch and accelerometer input and the HTTP manager against native hooks recorded by name.
 * A loopback HttpServer on a free port queues each request's method, URI, X-A and X-B headers and
 * body. The handler then blocks on a one-shot latch, so a request can be seen in flight before it
 * is answered. Every answer is the same 9000 bytes, with status 201 for /b and 200 for any other
 * path. Touch checks build multi-pointer MotionEvents, sensor checks inject events through
 * Robolectric's ShadowSensorManager, and one check routes the engine's error report to the local
 * server as an HTTP proxy.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.*;
import java.util.List;
import java.util.concurrent.*;

import org.junit.*;
import org.robolectric.shadows.*;

public class InputHttpTest extends EngineTest
{
    private HttpServer server;
    private String url;
    /**
     * Filled by the server's handler threads and read with poll timeouts, so a missing request
     * fails an assertion instead of hanging.
     */
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<String[]>();
    /**
     * Counted down once and never reset, so after release every later request is answered at once.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Filled with index values cast to byte, a pattern that repeats every 256 bytes, so a
     * truncated or reordered body fails the array comparison.
     */
    private final byte[] answer = new byte[9000];

    @Before
    public void startServer() throws Exception
    {
        for (int i = 0; i < answer.length; i++)
            answer[i] = (byte)i;
        // Port 0 picks a free ephemeral port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a handler blocked on the gate does
        // not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange ex)
            {
                try {
                    requests.add(new String[] { ex.getRequestMethod(), ex.getRequestURI().toString(),
                            ex.getRequestHeaders().getFirst("X-A"), ex.getRequestHeaders().getFirst("X-B"),
                            new String(ex.getRequestBody().readAllBytes()) });
                    // Waits at most 10 seconds, so a request still gets an answer if the gate is
                    // never opened.
                    gate.await(10, TimeUnit.SECONDS);
                    ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/b") ? 201 : 200, answer.length);
                    ex.getResponseBody().write(answer);
                } catch (Exception e) { }
                ex.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a";
    }

    @After
    public void stopServer()
    {
        // Opening the gate lets blocked handlers finish before the server stops. The proxy
        // properties set by the error report case are cleared so they do not carry over to other
        // cases.
        gate.countDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private DCCore start() throws Exception
    {
        launch();
        surface(800, 480);
        return DCCore.getInstance();
    }

    /**
     * Polls every 10 ms, up to 1000 times (about 10 seconds), while the status is 0. Statuses seen
     * in these cases: 0 pending, 1 failed, 2 answered, -1 after pump or cancel.
     */
    private static int settle(DCHttpManager http, int id) throws InterruptedException
    {
        for (int i = 0; i < 1000 && http.status(id) == 0; i++)
            Thread.sleep(10);
        return http.status(id);
    }

    /**
     * Takes x,y pairs, one per pointer; pointer i gets ID 10 + i. The event has down time 0, event
     * time 1, and unit x and y precision.
     */
    private static MotionEvent touch(int action, float... xy)
    {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = 10 + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 1, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Each recorded touch is an Object[] of four numbers, so entry i of expected is field i % 4 of
     * touch i / 4.
     */
    private static void assertTouches(Object[] call, float... expected)
    {
        // expected: pointer, phase, x, y for each touch
        List<?> touches = (List<?>)call[0];
        assertEquals(expected.length / 4, touches.size());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], ((Number)((Object[])touches.get(i / 4))[i % 4]).floatValue(), 1e-4f);
    }

    @Test
    public void touchesReachEngineAtNextFrame() throws Exception
    {
        start();
        PhoenixView view = view();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 240));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 240, 800, 0));
        // Touches are queued, and nothing reaches the engine before the next frame.
        assertEquals(0, count("nativeUpdateTouches"));
        frame();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 120, 800, 0));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 120, 800, 0));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 120));
        frame();
        // The second frame batches the move, pointer-up and up events into one call. The third
        // frame has nothing queued and sends no call.
        frame();
        assertEquals(2, count("nativeUpdateTouches"));
        // On the 800x480 surface, x maps to (x - 400) / 400 and y to (y - 240) / 240, so (400,240)
        // becomes (0,0), (800,0) becomes (1,-1) and (200,120) becomes (-0.5,-0.5). The phases are
        // 1 for down, 2 for moving or held, and 4 for lifted.
        assertTouches(calls("nativeUpdateTouches").get(0), 10, 1, 0, 0, 10, 2, 0, 0, 11, 1, 1, -1);
        assertTouches(calls("nativeUpdateTouches").get(1), 10, 2, -0.5f, -0.5f, 11, 2, 1, -1,
                10, 2, -0.5f, -0.5f, 11, 4, 1, -1, 10, 4, -0.5f, -0.5f);

        // resetTouches drops the touches not yet sent
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 240));
        // The pending down is dropped and nativeResetTouches is sent instead, so the next frame
        // adds no nativeUpdateTouches call.
        DCCore.getInstance().getDCInput().resetTouches();
        frame();
        assertEquals(2, count("nativeUpdateTouches"));
        assertEquals(1, count("nativeResetTouches"));
    }

    private static ShadowSensorManager sensors()
    {
        return shadowOf((SensorManager)app().getSystemService(Context.SENSOR_SERVICE));
    }

    private static void send(Sensor sensor, float... values)
    {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    private static void assertAccelerometer(int index, float x, float y, float z)
    {
        Object[] call = calls("nativeUpdateAccelerometer").get(index);
        assertArrayEquals(new float[] { x, y, z }, new float[] { (Float)call[0], (Float)call[1], (Float)call[2] }, 1e-4f);
    }

    @Test
    public void accelerometerModesRotationAndPause() throws Exception
    {
        int[] types = { Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ORIENTATION };
        Sensor[] modeSensors = new Sensor[3];
        // Sensor types are listed in mode order 0 to 2, so modeSensors[mode] is the sensor each
        // mode should listen to.
        for (int mode = 0; mode < 3; mode++)
            sensors().addSensor(modeSensors[mode] = ShadowSensor.newInstance(types[mode]));
        DCInput input = start().getDCInput();
        // Each close and setup leaves exactly one listener, on that mode's sensor. The loop ends
        // in mode 0.
        for (int mode = 2; mode >= 0; mode--) {
            input.closeAccelerometer();
            input.setupAccelerometer(mode);
            assertEquals(1, sensors().getListeners().size());
            assertTrue(sensors().hasListener(sensors().getListeners().get(0), modeSensors[mode]));
        }
        send(modeSensors[0], 1, 2, 3);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(modeSensors[0], 1, 2, 3);
        // At the default rotation, (1,2,3) is reported as (-y, x, z) = (-2,1,3). At ROTATION_90 it
        // becomes (-1,-2,3).
        assertAccelerometer(0, -2, 1, 3);
        assertAccelerometer(1, -1, -2, 3);
        // Pausing unregisters the listener, and resuming registers it again on the same mode's
        // sensor.
        controller.pause();
        assertTrue(sensors().getListeners().isEmpty());
        controller.resume();
        assertTrue(sensors().hasListener(sensors().getListeners().get(0), modeSensors[0]));
        input.closeAccelerometer();
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void accelerometerFilterWithoutGravitySensor() throws Exception
    {
        // Only a raw accelerometer exists, so the gravity and user-acceleration modes use the
        // filter instead of dedicated sensors.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors().addSensor(accelerometer);
        DCInput input = start().getDCInput();
        input.setupAccelerometer(DCInput.AccelerometerMode.GRAVITY.ordinal());
        send(accelerometer, 10, 0, 0);
        input.setupAccelerometer(DCInput.AccelerometerMode.USER_ACCELERATION.ordinal());
        send(accelerometer, 10, 0, 0);
        // gravity estimate 2, then 0.8 * 2 + 2 = 3.6, of which 10 - 3.6 is the user's
        assertAccelerometer(0, 0, 2, 0);
        assertAccelerometer(1, 0, 6.4f, 0);
        controller.pause();
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void requestSendsHeadersAndBodyAndHandsAnswerToEngine() throws Exception
    {
        DCHttpManager http = start().getDCHttpManager();
        // Headers are passed as CRLF-separated "Name: value" lines, and the server sees each one
        // separately.
        int id = http.request(url, DCHttpConnection.HTTP_METHODS.METHOD_POST.ordinal(),
                "X-A: 1\r\nX-B: two".getBytes(), "body".getBytes(), 10000, true);
        assertArrayEquals(new String[] { "POST", "/a", "1", "two", "body" }, requests.poll(10, TimeUnit.SECONDS));
        // The handler is blocked on the gate, so the request is still pending.
        assertEquals(0, http.status(id));
        gate.countDown();
        assertEquals(2, settle(http, id));
        // pump delivers the complete answer to the engine with the request ID, after which the ID
        // reports -1.
        http.pump();
        Object[] call = calls("nativeOnConnectionComplete").get(0);
        assertEquals(id, call[0]);
        assertArrayEquals(answer, (byte[])call[1]);
        assertEquals(-1, http.status(id));
        int created = http.request(url.replace("/a", "/b"), DCHttpConnection.HTTP_METHODS.METHOD_GET.ordinal(), null, null, 10000, true);
        // A 201 answer also counts as success.
        assertEquals(2, settle(http, created));
    }

    @Test
    public void refusedTimedOutAndCancelledRequests() throws Exception
    {
        DCHttpManager http = start().getDCHttpManager();
        int get = DCHttpConnection.HTTP_METHODS.METHOD_GET.ordinal();
        // The socket is bound and closed so its port refuses connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        int refused = http.request("http://127.0.0.1:" + closed.getLocalPort() + "/", get, null, null, 10000, true);
        // With the gate shut, the server never answers within 300 ms, so this request fails once
        // that limit passes.
        int slow = http.request(url, get, null, null, 300, true);
        int cancelled = http.request(url, get, null, null, 10000, true);
        assertEquals(1, settle(http, refused));
        http.cancel(cancelled);
        // Cancelling marks the ID -1 at once, and no callback follows.
        assertEquals(-1, http.status(cancelled));
        Thread.sleep(400);
        http.pump();
        // pump delivers both failures in this order and no completions.
        assertEquals(2, count("nativeOnConnectionFailed"));
        assertEquals(refused, calls("nativeOnConnectionFailed").get(0)[0]);
        assertEquals(slow, calls("nativeOnConnectionFailed").get(1)[0]);
        assertEquals(0, count("nativeOnConnectionComplete"));
    }

    @Test
    public void queuedErrorReportPostedAtFirstFrameWithoutError() throws Exception
    {
        // The gate is opened first so the report is answered without waiting.
        gate.countDown();
        // With the proxy set to the local server, the request for the report host arrives in proxy
        // form with its absolute URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        installObbFiles();
        // Play services are missing, so DMSocialServicesGoogle queued a report at launch
        DCCore core = start();
        core.raiseError(DCCore.ERROR_STATE_PERMISSIONS_NEEDED, "x");
        // While an error state is raised, the frame posts nothing, and request 0 is not active.
        frame();
        assertEquals(-1, core.getDCHttpManager().status(0));
        core.clearError(DCCore.ERROR_STATE_PERMISSIONS_NEEDED);
        frame();
        String[] got = requests.poll(10, TimeUnit.SECONDS);
        assertEquals("POST", got[0]);
        assertEquals("http://errors.example/reportruntimeerror", got[1]);
        // The report body is split by the platform line separator into package, result code,
        // message, app name, version, device and OS lines.
        String[] lines = got[4].split(System.lineSeparator());
        assertEquals("com.elritia.phoenix", lines[0]);
        assertEquals("ConnectionResult.SERVICE_MISSING (1)", lines[1]);
        assertTrue(lines[2].startsWith("Google Play Services is missing"));
        assertTrue(lines[3].startsWith("App name: Phoenix("));
        assertEquals("App version: 1.0", lines[4]);
        assertEquals("Device name: " + Build.MANUFACTURER + " " + Build.MODEL, lines[5]);
        assertEquals("OS: " + Build.VERSION.RELEASE, lines[6]);
        frame();
        // A further frame posts no second report within 300 ms.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
    }
}
