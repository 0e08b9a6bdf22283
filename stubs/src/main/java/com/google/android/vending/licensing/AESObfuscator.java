// Stand-in for the Play licensing library's obfuscator of cached answers. The stand-in policy
// caches nothing, so nothing is obfuscated: it keeps nothing of the salt and identity it is given.
package com.google.android.vending.licensing;

public class AESObfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
