package com.elritia.phoenix;

/**
 * Platform facts for the engine: the surface size and the advertising ID.
 */
public class DCPlatform
{
    public void surfaceChanged(int w, int h)
    {
        nativeSurfaceChanged(w, h);
    }

    private native void nativeSurfaceChanged(int w, int h);
    native void nativeSetAdvId(String id);
}
