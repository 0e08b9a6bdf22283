// Stand-in for the Play licensing library's checker and the licence server behind it, which
// cannot be had. The server always refuses: every check is answered, later on the main thread,
// with NOT_LICENSED through respond, or with applicationError when there is no public key.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;

import java.security.SecureRandom;

public class LicenseChecker
{
    /**
     * The server's response code for an app the user has no licence for.
     */
    public static final int NOT_LICENSED = 1;
    public static final int ERROR_INVALID_PUBLIC_KEY = 5;
    private final String publicKey;
    private final Handler handler;
    private final SecureRandom random = new SecureRandom();

    public LicenseChecker(Context context, SuperPolicy policy, String encodedPublicKey)
    {
        this.publicKey = encodedPublicKey;
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Each request carries a fresh nonce, which the answer echoes.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback)
    {
        final int nonce = random.nextInt();
        handler.post(new Runnable()
        {
            public void run()
            {
                if (publicKey == null || publicKey.isEmpty() == true)
                    callback.applicationError(ERROR_INVALID_PUBLIC_KEY);
                else
                    callback.respond(NOT_LICENSED, nonce);
            }
        });
    }

    /**
     * Answers still on their way are dropped.
     */
    public synchronized void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
    }
}
