package com.elritia.phoenix;

import android.app.Activity;

public abstract class DCLicensing {

    protected native int nativePlip( int t, int data );

    protected enum LicensingResult {
        NOT_LICENSED,
        BAD_PACKAGE_NAME,
        BAD_UID,
        LICENSED,
        NOT_MARKET_MANAGED,
        CHECK_IN_PROGRESS,
        BAD_PUBLIC_KEY,
        BAD_PERMISSION,
        NOT_LICENSED_PIRATE
    }
    private long lastCheckTime = 0L;
    
    // Default implementation does nothing
    public void destroy(Activity activity) {
        // Nothing to do by default
    }

    // Allow the licensing implementation to update while the main app updates
    public void update() {
        if (lastCheckTime != 0L && System.currentTimeMillis() - lastCheckTime >= 5000L) {
            lastCheckTime = 0L;
            doCheck();
        }
    }
    
    // Licensing implementations must define this
    public abstract int getLicensingState();

    // Runs a licensing check
    protected abstract void doCheck();
    
    // Should be called when the licensing handler is established and initialised
    public void finishInitialisation() {
        // Do nothing in the default implementation
    }

    // Schedules another check after a delay
    protected final void startTimer() {
        lastCheckTime = System.currentTimeMillis();
    }
}
