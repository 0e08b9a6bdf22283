package com.elritia.phoenix.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service (API version 3), for in-app products. Setup binds
 * the service; queries and consumes run after the call returns, on the main thread, and answer
 * through their listener there. A purchase starts the service's buy intent for result, and its
 * result comes back through handleActivityResult.
 */
public class IabHelper
{
    // Response codes of the billing service
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }
    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
    
    private Context context;
    private boolean debugLogging = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service = null;
    // The purchase waiting for its activity result
    private int purchaseRequestCode = 0;
    private OnIabPurchaseFinishedListener purchaseListener = null;
    
    
    /**
     * The public key is not used: purchases are not checked here, the engine validates them.
     */
    public IabHelper(Context ctx, String base64PublicKey)
    {
        context = ctx.getApplicationContext();
    }
    
    public void enableDebugLogging(boolean enable)
    {
        debugLogging = enable;
    }
    
    /**
     * Binds the billing service and asks whether it supports in-app products. Without the service
     * on the device, setup fails with billing unavailable at once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        
        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                
                service = IInAppBillingService.Stub.asInterface(binder);
                try
                {
                    if (service != null)
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (RemoteException ex)
                {
                    response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
                }
                
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }
            
            /**
             * Calls on the lost service throw, and are reported as service unavailable.
             */
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        };
        
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty() == true || context.bindService(intent, connection, Context.BIND_AUTO_CREATE) == false)
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }
    
    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
    {
        queryInventoryAsync(false, null, listener);
    }
    
    /**
     * Finds the owned purchases and, when querySkuDetails is set, the details of the given products.
     * The inventory is null when the query failed.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Inventory inventory = new Inventory();
                int response = queryPurchases(inventory);
                
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails == true && moreSkus != null && moreSkus.isEmpty() == false)
                    response = querySkuDetails(moreSkus, inventory);
                
                listener.onQueryInventoryFinished(new IabResult(response, "Inventory query"), (response == BILLING_RESPONSE_RESULT_OK ? inventory : null));
            }
        });
    }
    
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                int response;
                
                try
                {
                    response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                }
                catch (RemoteException ex)
                {
                    response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
                }
                
                listener.onConsumeFinished(purchase, new IabResult(response, "Consume " + purchase.getSku()));
            }
        });
    }
    
    /**
     * Starts the service's buy intent for result. A refusal from the service (item already owned,
     * billing unavailable...) reaches the listener at once, with no purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        int response;
        
        try
        {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            
            response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        }
        catch (RemoteException ex)
        {
            response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        }
        catch (IntentSender.SendIntentException ex)
        {
            purchaseListener = null;
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase " + sku), null);
    }
    
    /**
     * Turns the result of the buy intent into a purchase. Returns false for a result that is not the
     * one of the purchase in progress.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        
        OnIabPurchaseFinishedListener listener = purchaseListener;
        Purchase purchase = null;
        String json = (data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null);
        int response = (data != null ? data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR) : BILLING_RESPONSE_RESULT_ERROR);
        
        purchaseListener = null;
        
        // A cancel, with no data or with no error in it, is the player leaving the store's screen.
        if (resultCode == Activity.RESULT_CANCELED && (data == null || response == BILLING_RESPONSE_RESULT_OK))
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        
        if (response == BILLING_RESPONSE_RESULT_OK)
        {
            try
            {
                purchase = new Purchase(json);
            }
            catch (JSONException | NullPointerException ex)
            {
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
        }
        
        if (debugLogging == true)
            Log.d("IabHelper", "Purchase result " + resultCode + ", response " + response);
        
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase result"), purchase);
        return true;
    }
    
    
    /**
     * Reads every page of the owned in-app purchases into the inventory.
     */
    private int queryPurchases(Inventory inventory)
    {
        String continuationToken = null;
        
        try
        {
            do
            {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = owned.getInt("RESPONSE_CODE");
                
                if (response != BILLING_RESPONSE_RESULT_OK)
                    return response;
                
                for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
                    inventory.addPurchase(new Purchase(json));
                
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            }
            while (continuationToken != null);
        }
        catch (RemoteException ex)
        {
            return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        }
        catch (JSONException ex)
        {
            return BILLING_RESPONSE_RESULT_ERROR;
        }
        
        return BILLING_RESPONSE_RESULT_OK;
    }
    
    private int querySkuDetails(List<String> skus, Inventory inventory)
    {
        Bundle query = new Bundle();
        
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        try
        {
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = details.getInt("RESPONSE_CODE");
            
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            
            for (String json : details.getStringArrayList("DETAILS_LIST"))
                inventory.addSkuDetails(new SkuDetails(json));
        }
        catch (RemoteException ex)
        {
            return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        }
        catch (JSONException ex)
        {
            return BILLING_RESPONSE_RESULT_ERROR;
        }
        
        return BILLING_RESPONSE_RESULT_OK;
    }
}
