// Stand-in for Google Play services' exception of the same name (the library is not available
// here): thrown when the services are not installed.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception
{
    public GooglePlayServicesNotAvailableException(int errorCode)
    {
        super("Google Play services not available (" + errorCode + ")");
    }
}
