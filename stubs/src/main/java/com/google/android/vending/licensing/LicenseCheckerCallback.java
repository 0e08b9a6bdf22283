// Stand-in for the Play licensing library's callback (the licence server cannot be had): the
// interface through which the stand-in LicenseChecker hands back its answer.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
    /**
     * The server's answer: its response code and the nonce of the request it answers.
     */
    void respond(int t, int data);
    /**
     * No check could be made, e.g. 5 for a missing public key.
     */
    void applicationError(int errorCode);
}
