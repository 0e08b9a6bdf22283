// Stand-in for Google Play services' exception of the same name (the library is not available
// here). The stand-in's services are installed or missing, never in need of repair, so nothing
// throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
}
