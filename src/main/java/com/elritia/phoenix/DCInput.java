/*
 * Collects touch and motion-sensor input on the Java side and forwards it to native code.
 * processTouchEvent turns each MotionEvent into one record per pointer, with coordinates scaled to
 * -1..+1 and a phase, and appends them to the write half of a two-buffer TouchSync. updateTouches
 * later swaps the halves and hands the filled half to nativeUpdateTouches. setupAccelerometer
 * registers either a dedicated sensor or a raw accelerometer behind a low-pass filter, and both
 * paths end in accelerometerListener, which remaps axes for display rotation before calling
 * nativeUpdateAccelerometer. pause and resume unregister and re-register the listeners while
 * keeping the chosen mode.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

public class DCInput {
	
    private DCCore core;
	
	public static final int MAXTOUCHES = 8;
	public static final int MAXTOUCHEVENTS = 64;

    /**
     * Each touch carries touchPhase.ordinal(), so reordering these constants changes the numbers
     * native code receives.
     */
    public enum TouchPhase { // ordinal is passed to native code
        INVALID, BEGAN, MOVED, STATIONARY, ENDED, CANCELLED
    }
    
    /**
     * setupAccelerometer indexes values() with the native int, so 0..3 map to these constants in
     * declaration order, and resume feeds the ordinal back the same way.
     */
    public enum AccelerometerMode { // ordinal is passed in from native code
        GRAVITY, USER_ACCELERATION, ROLL_PITCH_YAW, INVALID
    }
	
    private native void nativeInit();
    private native void nativeUpdateAccelerometer(float x, float y, float z);
    private native void nativeUpdateTouches(Touch[] touches, int touchCount);
    private native void nativeResetTouches();
        
    private AccelerometerMode accelerometerMode;
    private TouchSync touchSync;
    private SensorManager sensorManager;
    private SensorEventListener accelerometerListener;
    private SensorEventListener gravityFilterListener;
    
    /**
     * One pointer sample in the form nativeUpdateTouches receives; instances are preallocated and
     * overwritten in place rather than created per event.
     */
    public class Touch {
        public int mPointerID;
        public int mPhase;
        public float mX;
        public float mY;
        public int mTimeStamp;
    }
    
    public class TouchBuffer {
        public Touch[] mTouches = new Touch[DCInput.MAXTOUCHEVENTS];
        public int mTouchCount;
        
        public TouchBuffer() {
            for (int i = 0; i < DCInput.MAXTOUCHEVENTS; ++i) {
                mTouches[i] = new Touch();
            }
        }
        
        /**
         * Fills the next preallocated slot. Once mTouchCount reaches MAXTOUCHEVENTS (64), further
         * samples are silently dropped until reset(), so a burst of 70 pointer samples between two
         * updateTouches calls keeps only the first 64.
         */
        public void addTouch(int mPointerID, int mPhase, float mX, float mY, int mTimeStamp) {
            if (mTouchCount < DCInput.MAXTOUCHEVENTS) {
                mTouches[mTouchCount].mPointerID = mPointerID;
                mTouches[mTouchCount].mPhase = mPhase;
                mTouches[mTouchCount].mX = mX;
                mTouches[mTouchCount].mY = mY;
                mTouches[mTouchCount].mTimeStamp = mTimeStamp;
                ++mTouchCount;
            }
        }
        
        /**
         * Only the count is cleared; old field values stay in the slots but are never read past
         * mTouchCount and are overwritten by later addTouch calls.
         */
        public void reset() {
            mTouchCount = 0;
        }
    }
    
    /**
     * buffers[readIndex] is the buffer handed to native and the other one receives new touches;
     * (readIndex + 1) & 1 always picks the opposite slot (0 gives 1, 1 gives 0). Writes, swaps and
     * write-buffer resets all lock on this object.
     */
    private class TouchSync {
        private int readIndex;
        private TouchBuffer[] buffers;

        public TouchSync() {
            buffers = new TouchBuffer[2];
            for (int i = 0; i < 2; ++i) {
                buffers[i] = new TouchBuffer();
            }
            readIndex = 0;
        }

        /**
         * Clears the buffer native has just consumed and then flips readIndex, so the buffer
         * filled since the last swap becomes the read buffer and the emptied one takes new writes.
         * Example: readIndex 0 and buffer 1 holding 3 touches gives buffer 0 reset, readIndex 1,
         * and a read buffer with 3 touches.
         */
        public void swapBuffer() {
            synchronized (this)
            {
                buffers[readIndex].reset();
                readIndex = (readIndex + 1) & 1;
            }
        }

        public void addToWriteBuffer(int mPointerID, int mPhase, float mX, float mY, int mTimeStamp) {
            synchronized (this) {
                TouchBuffer writeBuffer = buffers[(readIndex + 1) & 1];
                writeBuffer.addTouch(mPointerID, mPhase, mX, mY, mTimeStamp);
            }
        }

        /**
         * Not synchronized; it returns whichever buffer readIndex names at the moment.
         * updateTouches calls it right after swapBuffer, when writers are already on the other
         * buffer.
         */
        public TouchBuffer getReadBuffer() {
            return buffers[readIndex];
        }

        /**
         * Discards touches queued since the last swap; the read buffer is left as is.
         */
        public void resetBuffer() {
            synchronized (this) {
                buffers[(readIndex + 1) & 1].reset();
            }
        }
    }

    /**
     * DCCore.getInstance() must already return a core with an application here. nativeInit is
     * called only after every field, including both listeners, has been set.
     */
    public DCInput() {
    	
        PhoenixApplication app = DCCore.getInstance().getApplication();
        
        // Initialise the touch data synchronisation object
        touchSync = new TouchSync();

        // Initialise some sensor state
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometerMode = AccelerometerMode.INVALID;
        
        display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        
        // The accelerometer event listener
        accelerometerListener = new SensorEventListener() {
        	// Fetched lazily; until getDCPlatform returns non-null, every sensor event is dropped.
        	DCPlatform dcp;
            @Override
            public void onSensorChanged(SensorEvent event) {
            	if( dcp == null )
            	{
            		dcp = DCCore.getInstance().getDCPlatform();
            		if( dcp == null )
            		{
            			return;
            		}
            	}
                // Correct for different orientations
                switch (display.getRotation()) {
                // Axes are remapped per rotation before reaching native. For example, at
                // ROTATION_0 a reading (x=1, y=2, z=9.8) is sent as (-2, 1, 9.8), while
                // ROTATION_270 passes the values unchanged.
                case Surface.ROTATION_0:		
                    nativeUpdateAccelerometer(-event.values[1], event.values[0], event.values[2]);
                    break;                    
                case Surface.ROTATION_90:
                    nativeUpdateAccelerometer(-event.values[0], -event.values[1], event.values[2]);
                    break;                    
                case Surface.ROTATION_180:
                    nativeUpdateAccelerometer(event.values[1], -event.values[0], event.values[2]);
                    break;
                case Surface.ROTATION_270:
                    nativeUpdateAccelerometer(event.values[0], event.values[1], event.values[2]);
                    break;
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        
        // The fallback accelerometer filter for generating GRAVITY and USER_ACCELERATION
        // sensor modes if they aren't natively available on the device
        gravityFilterListener = new SensorEventListener() {
            // Starts at zero, so the estimate ramps up over the first samples instead of matching
            // the first reading.
            float[] gravityEstimate = { 0.0f, 0.0f, 0.0f };
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Exponential low-pass filter that keeps about 80% of the old estimate and adds
                // about 20% of the new sample. With a steady 9.8 reading, the estimate goes 0,
                // 1.96, 3.53, 4.78 and approaches 9.8.
                gravityEstimate[0] = gravityEstimate[0] * 0.8f + 0.19999999f * event.values[0];
                gravityEstimate[1] = gravityEstimate[1] * 0.8f + 0.19999999f * event.values[1];
                gravityEstimate[2] = gravityEstimate[2] * 0.8f + 0.19999999f * event.values[2];
                // Only GRAVITY and USER_ACCELERATION forward anything; in any other mode this
                // listener updates its estimate but sends nothing to native.
                switch (accelerometerMode) {
                case GRAVITY:
                    event.values[0] = gravityEstimate[0];
                    event.values[1] = gravityEstimate[1];
                    event.values[2] = gravityEstimate[2];
                    accelerometerListener.onSensorChanged(event);
                    break;                    
                case USER_ACCELERATION:
                    // Subtracting the low-passed gravity leaves the fast-changing part of the
                    // signal. The filtered values are written back into event.values and passed
                    // through accelerometerListener, so the rotation remap still applies.
                    event.values[0] = event.values[0] - gravityEstimate[0];
                    event.values[1] = event.values[1] - gravityEstimate[1];
                    event.values[2] = event.values[2] - gravityEstimate[2];
                    accelerometerListener.onSensorChanged(event);
                    break;
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        
        // Initialise the native side
        nativeInit();
    }
    
    /**
     * Assigned in the constructor and read by accelerometerListener to get the current rotation.
     */
    private Display display; 
    
    /**
     * Unlike pause, this sets the mode to INVALID, which stops resume from registering the
     * listeners again.
     */
    public void closeAccelerometer() {
    	sensorManager.unregisterListener(accelerometerListener);
    	sensorManager.unregisterListener(gravityFilterListener);
    	accelerometerMode = AccelerometerMode.INVALID;
    }

    /**
     * Both listeners are unregistered because setupAccelerometer may have registered either one;
     * the mode is kept so resume can restore it.
     */
    public void pause(Activity activity) {
        if (accelerometerMode != AccelerometerMode.INVALID) {
            sensorManager.unregisterListener(accelerometerListener);
            sensorManager.unregisterListener(gravityFilterListener);
        }
    }

    public void processTouchEvent(MotionEvent event) {
    	
        // The core is cached on the first touch, but the screen size is read on every event, so a
        // size change applies at once.
        if(core == null) {
        	core = DCCore.getInstance();
        }
    	
        int screenWidth = core.getScreenWidth();
        int screenHeight = core.getScreenHeight();
        
        // Index of the pointer the action is about. For ACTION_MOVE this is 0, so pointer 0 gets
        // MOVED from the switch and the rest get MOVED from the else branch.
        int cause = event.getActionIndex();
        int phase = event.getActionMasked();
        // Event time in milliseconds, truncated to int.
        int pointerTimeStamp = (int) event.getEventTime();
        int pointerCount = event.getPointerCount();
        
        for (int i = 0; i < pointerCount; ++i) {
            // Rescale all coordinates to -1..+1
            float x = (2f * event.getX(i)) / screenWidth - 1f;
            // Example: on a 1080-pixel-wide screen, x=540 gives 0 and x=1080 gives +1; y is -1 at
            // the top edge and +1 at the bottom.
            float y = (2f * event.getY(i)) / screenHeight - 1f;
            
            int pointerId = event.getPointerId(i);
            // Stays INVALID for the action pointer when the masked action matches none of the
            // cases below, such as a hover or outside action.
            TouchPhase touchPhase = TouchPhase.INVALID;
            if (i == cause) {
                // The primary touch that has been detected,
                // map the phase to the required form
                switch (phase) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchPhase = TouchPhase.BEGAN;
                    break;                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    touchPhase = TouchPhase.ENDED;
                    break;                    
                case MotionEvent.ACTION_MOVE:
                    touchPhase = TouchPhase.MOVED;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchPhase = TouchPhase.CANCELLED;
                    break;
                }
            }
            else {
                // All other pointers are reported as moved, or cancelled with the whole gesture
                touchPhase = (phase == MotionEvent.ACTION_CANCEL ? TouchPhase.CANCELLED : TouchPhase.MOVED);
            }

            // Move on and copy to the platform independent form for touch
            // & write touch data to the write buffer
            touchSync.addToWriteBuffer(pointerId, touchPhase.ordinal(), x, y, pointerTimeStamp);
        }
    }
    
    public void resetTouches() {
    	// Clear out the write buffer and the native touch data
    	touchSync.resetBuffer();
    	nativeResetTouches();
    }
    
    public void resume(Activity activity) {
        if (accelerometerMode != AccelerometerMode.INVALID) {
            setupAccelerometer(accelerometerMode.ordinal());
        }
    }

    public void setupAccelerometer(int mode) {
        // A mode outside 0..3 throws ArrayIndexOutOfBoundsException. The mode is stored before the
        // INVALID check, so passing 3 leaves the input in INVALID state and registers nothing.
        accelerometerMode = AccelerometerMode.values()[mode];
        Sensor sensor = null;
        switch (accelerometerMode) {
            case GRAVITY:
                // Use the gravity sensor if available
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                break;                
            case USER_ACCELERATION:
                // Use the linear acceleration sensor if available
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                break;                
            case ROLL_PITCH_YAW:
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                break;
            case INVALID:
                // Bad mode - exit
                return;
        }
        if (sensor != null) {
            sensorManager.registerListener(accelerometerListener, sensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            // Fall back on using a filter on the accelerometer data if we can't
            // get what we want directly from the sensors
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // When neither the dedicated sensor nor a raw accelerometer exists, nothing is
            // registered and no accelerometer updates arrive.
            if (sensor != null) {
                sensorManager.registerListener(gravityFilterListener, sensor,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }
    
    /**
     * Each call consumes whatever processTouchEvent queued since the previous call. Native is not
     * called when nothing arrived, so its touch state is left as it was.
     */
    public void updateTouches() {
        // Swap the buffers and update the native level
        touchSync.swapBuffer();
        TouchBuffer readBuffer = touchSync.getReadBuffer();
        if (readBuffer.mTouchCount > 0) {
            nativeUpdateTouches(readBuffer.mTouches, readBuffer.mTouchCount);
        }
    }
}
