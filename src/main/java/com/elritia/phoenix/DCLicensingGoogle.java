/*
 * Implements DCLicensing on top of the Google Play licensing library. finishInitialisation builds
 * a LicenseChecker from the public key returned by native code, the salt, the package name and the
 * secure Android ID, then starts a check. The library reports back through respond or
 * applicationError, which update licensingResult. Failed responses restart the base-class timer,
 * so update() calls doCheck again five seconds later, until five failures give NOT_LICENSED.
 * getLicensingState exposes the result as an ordinal, which DCHttpManager.requestConnect returns
 * to its callers.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.SuperPolicy;

public class DCLicensingGoogle extends DCLicensing implements LicenseCheckerCallback {

    private static final byte[] salt = { };
    
            	
    private LicenseChecker licenseChecker = null;
    /**
     * Ordinal 5 until the first result arrives.
     */
    private LicensingResult licensingResult = LicensingResult.CHECK_IN_PROGRESS;
    private int failedResponseCount = 0;

    private native String getGoogleValue();

    public DCLicensingGoogle() {
        failedResponseCount = 0;
        // Arms the base timer. If update() runs five seconds later, before finishInitialisation
        // has built a checker, doCheck reports BAD_PUBLIC_KEY.
        startTimer();
    }
    
    // Error from the licensing library
    @Override
    public void applicationError(int errorCode) {
        // Codes outside 1..6 leave licensingResult unchanged.
        switch (errorCode) {
            case 1: // invalid package name
                licensingResult = LicensingResult.BAD_PACKAGE_NAME;
                break;                
            case 2: // non-matching uid
                licensingResult = LicensingResult.BAD_UID;
                break;                
            case 3: // not market managed
                licensingResult = LicensingResult.NOT_MARKET_MANAGED;
                break;                
            case 4: // check in progress
                licensingResult = LicensingResult.CHECK_IN_PROGRESS;
                break;                
            case 5: // invalid public key
                licensingResult = LicensingResult.BAD_PUBLIC_KEY;
                break;                
            case 6: // missing permission
                licensingResult = LicensingResult.BAD_PERMISSION;
                break;
        }
    }

    @Override
    // Overrides the base class
    public void destroy(Activity activity) {
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }
    }

    @Override
    public void doCheck() {
        if (licenseChecker != null) {
            licenseChecker.checkAccess(this);
        }
        else {
            // Just show an error here since there is no public key
            applicationError(5);
        }
    }

    @Override
    // Overrides the base class
    public void finishInitialisation() {
        PhoenixApplication app = DCCore.getInstance().getApplication();
        String publicKey = getPublicKey();
        // Without a key, no checker is created and no check starts here.
        if (publicKey != null) {
            String securossId = Settings.Secure.getString(app.getContentResolver(), 
                    Settings.Secure.ANDROID_ID);
            AESObfuscator aesObfuscator = new AESObfuscator(getSalt(), app.getPackageName(),
                    securossId);
            SuperPolicy policy = new SuperPolicy(app, aesObfuscator);
            licenseChecker = new LicenseChecker(app, policy, publicKey);
            doCheck();
        }
    }

    @Override
    public int getLicensingState() {
        return licensingResult.ordinal();
    }
    
    // Hook to allow the application to provide a public key to be used
    public String getPublicKey() {
    	return getGoogleValue();
    }

    // Hook to allow the application to provide a custom salt
    public byte[] getSalt() {
        return salt;
    }

    @Override
    public void respond(int t, int data) {
        // Only a nativePlip result of 2 counts as licensed. That branch does not restart the
        // timer, so no further checks are scheduled.
        if (nativePlip(t, data) == 2) {
            licensingResult = LicensingResult.LICENSED;
        }
        else {
            ++failedResponseCount;
            // The fifth failure ends the retries without restarting the timer; each earlier
            // failure schedules another doCheck five seconds later.
            if (failedResponseCount == 5) {
                licensingResult = LicensingResult.NOT_LICENSED;
            }
            else {
                startTimer();
            }
        }
    }
}
