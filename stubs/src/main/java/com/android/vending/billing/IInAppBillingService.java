// Stand-in for the interface of the store app's in-app billing service (API version 3), which the
// store app publishes as an AIDL file. Only the calls the billing client makes, and a Stub that
// binds in the same process: asInterface gives the service's own object, and no other.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process has no local interface here and gives null.
         */
        public static IInAppBillingService asInterface(IBinder binder)
        {
            IInterface local = (binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null);

            return (local instanceof IInAppBillingService ? (IInAppBillingService)local : null);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
