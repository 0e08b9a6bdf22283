// Stand-in for Google Play services' Status (the library is not available here): whether a call
// to the games server succeeded.
package com.google.android.gms.common.api;

public final class Status
{
    private final boolean success;

    public Status(boolean success)
    {
        this.success = success;
    }

    public boolean isSuccess()
    {
        return success;
    }
}
