// Stand-in for the Play licensing library's obfuscator of cached answers. The stand-in policy
// caches nothing, so nothing is obfuscated: it only holds the salt and the identity it is given.
package com.google.android.vending.licensing;

public class AESObfuscator
{
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
