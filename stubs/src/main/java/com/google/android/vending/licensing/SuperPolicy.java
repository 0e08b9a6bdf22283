// Stand-in for the Play licensing library's policy, which caches the server's answers in the
// app's preferences. The stand-in server never grants a licence, so there is nothing to cache:
// the policy keeps nothing of what it is given.
package com.google.android.vending.licensing;

import android.content.Context;

public class SuperPolicy
{
    public SuperPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
