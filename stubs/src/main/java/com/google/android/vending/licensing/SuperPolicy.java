// Stand-in for the Play licensing library's policy, which caches the server's answers in the
// app's preferences. The stand-in server never grants a licence, so there is nothing to cache:
// the policy only holds what it is given.
package com.google.android.vending.licensing;

import android.content.Context;

public class SuperPolicy
{
    private final Context context;
    private final AESObfuscator obfuscator;

    public SuperPolicy(Context context, AESObfuscator obfuscator)
    {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
