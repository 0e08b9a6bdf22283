/*
 * Runs in-app purchases through an IabHelper: it queries prices, launches purchases, checks
 * developer payloads, restores owned items and consumes them, and hands each purchase to
 * doValidatePurchase through validatePurchase. Each helper call is wrapped in a Runnable and sent
 * through postTask, so at most one store operation is in flight at a time. The listener that
 * receives each result calls runNextTask, which starts the next queued Runnable on the UI thread
 * or clears taskRunning. pendingSku and pendingPayload carry a purchase from buy to
 * purchaseListener, and transientPurchases holds validated purchases by product index until
 * consume. State flags 1, 4 and 8 are raised or cleared as setup, price queries and result codes
 * come in.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;

import com.elritia.phoenix.util.IabHelper;
import com.elritia.phoenix.util.IabResult;
import com.elritia.phoenix.util.Inventory;
import com.elritia.phoenix.util.Purchase;
import com.elritia.phoenix.util.SkuDetails;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DDStoreGoogle
    extends DDStore
{
    /**
     * Singleton set only by createInstance; getInstance returns null until then, and a second
     * createInstance replaces it with a fresh store.
     */
    private static DDStoreGoogle instance = null;
    
    
    // Google objects
    IabHelper.QueryInventoryFinishedListener queryAllListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // Handles the price query posted by queryAllProducts. Each product whose SKU has details
        // gets its price string, currency code and micros copied in, and products without details
        // keep their old values. State flag 4 is applied only on a successful result with a
        // non-null inventory and a non-empty product list. Every branch ends in runNextTask, so
        // the queue keeps moving.
        @Override
        public final void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            logMsg("DDStoreGoogle.queryAllListener.onQueryInventoryFinished(result=" +
                   result.isSuccess() +
                   ", " +
                   inventory +
                   ")");
            
            // Runs before the failure check so that flag 8 is updated for every result, successes
            // included.
            checkResultForUnreachable(DDStoreGoogle.this, result);
            
            if (result.isFailure())
            {
                runNextTask(DDStoreGoogle.this);
            }
            else if (inventory != null)
            {
                if ((products != null) && (products.length != 0))
                {
                    String productID;
                    SkuDetails skuDetails;
                    
                    for (int i = 0; i < products.length; i++)
                    {
                        productID = products[i].m_productID;
                        
                        if (inventory.hasDetails(productID))
                        {
                            skuDetails = inventory.getSkuDetails(productID);

                            products[i].m_price = skuDetails.getPrice();
                            products[i].m_currencyCode = skuDetails.getCurrencyCode();
                            // The micros and currency code are cached on the product so
                            // validatePurchase can pass them on to doValidatePurchase later.
                            products[i].m_currencyMicros = skuDetails.getCurrencyMicros();
                            
                            logMsg("[" + i + "] " + productID + " = " + products[i].m_price + " (micro " + products[i].m_currencyCode + " " + products[i].m_currencyMicros + ")");
                        }
                    }
                    
                    applyStateFlag(4);

                    runNextTask(DDStoreGoogle.this);
                }
                else
                {
                    /* No products were defined for querying */
                    runNextTask(DDStoreGoogle.this);
                }
            }
            else
            {
                /* Null inventory returned */
                runNextTask(DDStoreGoogle.this);
            }
        }
    };
    IabHelper.QueryInventoryFinishedListener restoreListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // Handles the owned-items query posted by restore. Each product that the inventory reports
        // as purchased goes to validatePurchase with isRestoration true, which also parks it in
        // transientPurchases for a later consume. Unlike queryAllListener, this sets no state
        // flag.
        @Override
        public final void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            logMsg("DDStoreGoogle.restoreListener.onQueryInventoryFinished(result=" +
                   result.isSuccess() +
                   ", " +
                   inventory +
                   ")");
            
            checkResultForUnreachable(DDStoreGoogle.this, result);
            
            if (result.isFailure())
            {
                runNextTask(DDStoreGoogle.this);
            }
            else if (inventory != null)
            {
                if ((products != null) && (products.length != 0))
                {
                    String productID;
                    
                    for (int i = 0; i < products.length; i++)
                    {
                        productID = products[i].m_productID;
                        
                        if (inventory.hasPurchase(productID))
                        {
                            Purchase purchase = inventory.getPurchase(productID);
                            
                            logMsg("[" + i + "] " + productID + " sent for validation...");
                            
                            validatePurchase(DDStoreGoogle.this, purchase, true);
                        }
                    }
                    
                    runNextTask(DDStoreGoogle.this);
                }
                else
                {
                    /* No products were defined for querying */
                    runNextTask(DDStoreGoogle.this);
                }
            }
            else
            {
                runNextTask(DDStoreGoogle.this);
            }
        }
    };
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // Completes the flow launched in buy. On success, the returned developer payload must
        // equal the pendingPayload generated for that launch; a mismatch is reported as error
        // -1003 for the SKU and nothing is validated. pendingPayload is cleared on every path,
        // while pendingSku survives only the response-7 branch.
        @Override
        public final void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            logMsg("DDStoreGoogle.purchaseListener.onIabPurchaseFinished(result=" +
                   result.isSuccess() +
                   ", " +
                   purchase +
                   ")");
            
            checkResultForUnreachable(DDStoreGoogle.this, result);
            
            if (result.isSuccess())
            {
                if (purchase.getDeveloperPayload().equals(pendingPayload))
                {
                    logMsg("[" + getProductIndex(purchase.getSku()) + "] " + purchase.getSku() + " sent for validation...");
                    /* Pass on for validation */
                    validatePurchase(DDStoreGoogle.this, purchase, false);
                }
                else
                {
                    doPurchaseError(purchase.getSku(), -1003);
                }
                
                pendingSku = null;
            }
            else if (result.isFailure())
            {
                switch (result.getResponse())
                {
                    // pendingSku is not cleared here, so the recheck can fall back to it when
                    // purchase is null. The recheck is posted as a new task and runs only after
                    // the tasks already queued, which the runNextTask below starts handing over.
                    case 7:
                        /* Item reported as already bought; check this against the inventory. */
                        checkPurchaseAlreadyBought(DDStoreGoogle.this, purchase);
                        break;
                    default:
                    {
                        // A failed result may carry no Purchase, so the SKU saved when the flow
                        // was launched names the failing product instead.
                        if (purchase != null)
                        {
                            doPurchaseError(purchase.getSku(), result.getResponse());
                        }
                        else
                        {
                            doPurchaseError(pendingSku, result.getResponse());
                        }
                        
                        pendingSku = null;
                        break;
                    }
                }
            }
            
            pendingPayload = null;
            
            runNextTask(DDStoreGoogle.this);
        }
    };
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener()
    {
        // Only logs and advances the queue. A failed consume is not retried, and consume has
        // already removed the purchase from transientPurchases.
        @Override
        public final void onConsumeFinished(Purchase purchase, IabResult result)
        {
            // Updates flag 8 before anything else, as every listener here does.
            checkResultForUnreachable(DDStoreGoogle.this, result);

            logMsg("DDStoreGoogle.consumeListener.onConsumeFinished(" +
                   purchase +
                   ", result=" +
                   result.isSuccess() +
                   ")");
            
            runNextTask(DDStoreGoogle.this);
        }
    };
    /**
     * Created in setupIAB; every posted task dereferences it, so the task methods assume setupIAB
     * has already run.
     */
    IabHelper iabHelper = null;
    
    
    /**
     * SKU of the flow currently launched; set inside buy's task and read by purchaseListener and
     * checkPurchaseAlreadyBought.
     */
    String pendingSku = null;
    /**
     * Random payload sent with the current launch and compared against the returned purchase;
     * purchaseListener clears it when it finishes.
     */
    private String pendingPayload = null;
    /**
     * Validated purchases keyed by product index, waiting for consume; null until setupIAB creates
     * it. A second purchase at the same index overwrites the first.
     */
    SparseArray<Purchase> transientPurchases = null;
    
    /**
     * FIFO of tasks waiting behind the running one; postTask appends here whenever a task is
     * running or others are already waiting.
     */
    ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<Runnable>();
    /**
     * True from the moment a task is dispatched until runNextTask finds the queue empty.
     */
    boolean taskRunning = false;
    
    
    // Constructor
    protected DDStoreGoogle()
    {
        super();
    }
    

    /**
     * Builds a 64-character random string with SecureRandom. nextInt(42) yields 0 to 41, so each
     * char value lies between 48 and 89; a draw of 0 gives '0' and a draw of 41 gives 'Y'.
     */
    static String generatePayload()
    {
        SecureRandom random = new SecureRandom();
        String payload = "";
        
        int length = 64;
        
        for (int i = 0; i < length; i++)
        {
            payload += (char)(random.nextInt(42) + 48);
        }
        
        return payload;
    }

    /**
     * Keeps state flag 8 in step with each IAB result. On a failed result, response 3 applies the
     * flag and responses 5 and 6 leave it untouched. Any other failure, and any success, removes
     * it. Example: a failure with response 3 followed by a success sets the flag, then clears it.
     */
    static void checkResultForUnreachable(DDStoreGoogle store, IabResult result)
    {
        logMsg("checkResultForUnreachable(" + result + ")");
        
        if (result.isSuccess() == false)
        {
            switch(result.getResponse())
            {
                case 3:
                    store.applyStateFlag(8);
                    return;
                    
                case 5:
                case 6:
                    /* These errors are ignored. */
                    return;
                    
                default:
                    break;
            }
        }
        
        store.removeStateFlag(8);
    }
    
    /**
     * Rechecks an already-bought response by querying the full inventory in a queued task. If the
     * SKU is owned, a dialog is shown and the purchase is validated only when the user taps OK;
     * otherwise a purchase error carries the query's response code. The inner listener calls
     * runNextTask right after showing the dialog, so the queue does not wait for the tap. A null
     * inventory produces neither a dialog nor an error.
     */
    static void checkPurchaseAlreadyBought(final DDStoreGoogle store, final Purchase purchase)
    {
        // The builder uses the activity that is current when the recheck is requested; its OK
        // button is added later, inside the query listener.
        final AlertDialog.Builder builder = new AlertDialog.Builder(DCCore.getInstance().getActivity());
        
        builder.setTitle("Purchase");
        builder.setMessage("This item has already been purchased on your account. The existing purchase will now be revalidated.");
        // Not cancelable, so OK is the only way to close the dialog, and it always triggers
        // validation.
        builder.setCancelable(false);
        
        logMsg("DDStoreGoogle.checkPurchaseAlreadyBought(" + purchase + ")");
        
        store.postTask(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    /* Query all potentially bought items from our store. */
                    store.iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
                    {
                        @Override
                        public final void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
                        {
                            checkResultForUnreachable(store, result);
                            
                            if (inventory != null)
                            {
                                if (purchase != null)
                                {
                                    if (inventory.hasPurchase(purchase.getSku()))
                                    {
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                
                                                // Validates the purchase returned by this fresh
                                                // query rather than the one passed in, with
                                                // isRestoration false.
                                                validatePurchase(store, inventory.getPurchase(purchase.getSku()), false);
                                            }
                                        });
                                        
                                        builder.create().show();
                                    }
                                    else
                                    {
                                        store.doPurchaseError(purchase.getSku(), result.getResponse());
                                    }
                                }
                                else
                                {
                                    /* No purchase object given; assume the pending purchase. */
                                    if (inventory.hasPurchase(store.pendingSku))
                                    {
                                        final Purchase p = inventory.getPurchase(store.pendingSku);
                                        
                                        // Cleared once the owned purchase is captured in p; the
                                        // error branch below leaves pendingSku set.
                                        store.pendingSku = null;
                                        
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                        public final void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                
                                                validatePurchase(store, p, false);
                                            }
                                        });
                                        
                                        builder.create().show();
                                    }
                                    else
                                    {
                                        store.doPurchaseError(store.pendingSku, result.getResponse());
                                    }
                                }
                            }
                            
                            runNextTask(store);
                        }
                    });
                }
                catch (Exception ex)
                {
                    /* Failures here are ignored. */
                }
            }
        });
    }
    
    /**
     * Parks the purchase in transientPurchases under its product index so that a later
     * consume(index) can find it. It then hands the order ID, payload and token, plus the
     * product's cached currency code and micros, to doValidatePurchase. The currency values are
     * whatever queryAllListener last copied into the product.
     */
    static void validatePurchase(DDStoreGoogle store, Purchase purchase, boolean isRestoration)
    {
        logMsg("DDStoreGoogle.validatePurchase(" + purchase + ")");
        
        String sku = purchase.getSku();
        DDStore.Product product;

        /* Make sure it is available for consumption. */
        store.transientPurchases.put(store.getProductIndex(sku), purchase);

        product = store.getProduct(sku);
        
        store.doValidatePurchase(  null,
                                   sku,
                                   purchase.getOrderId(),
                                   purchase.getDeveloperPayload(),
                                   purchase.getToken(),
                                   product.m_currencyCode,
                                   product.m_currencyMicros,
                                   isRestoration);
    }
    
    /**
     * Runs the task at once on the UI thread when nothing is running and nothing is waiting;
     * otherwise it appends the task. Each task must end, through its listener, in runNextTask, or
     * every later task stays queued. Example: a buy made while a restore query is running is added
     * to pendingTasks, and restoreListener's runNextTask launches it.
     */
    private void postTask(Runnable task)
    {
        if (pendingTasks.isEmpty() && taskRunning == false)
        {
            taskRunning = true;
            
            DCCore.runOnUiThread(task);
        }
        else
        {
            pendingTasks.add(task);
        }
    }


    /**
     * Replaces any existing instance and calls setup on the new one before returning it.
     */
    public static DDStoreGoogle createInstance()
    {
        instance = new DDStoreGoogle();
        instance.setup();
        return instance;
    }

    /**
     * Dispatches the head of pendingTasks and keeps taskRunning true, or marks the store idle when
     * the queue is empty. Listener callbacks call it, which is how one task hands over to the
     * next.
     */
    static void runNextTask(DDStoreGoogle store)
    {
        if (!store.pendingTasks.isEmpty())
        {
            store.taskRunning = true;

            DCCore.runOnUiThread(store.pendingTasks.remove());
        }
        else
        {
            store.taskRunning = false;
        }
    }
    

    public static DDStoreGoogle getInstance()
    {
        return instance;
    }
    
    /**
     * Every result is passed to the helper; the flow in buy is launched with request code 100001
     * and purchaseListener.
     */
    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        logMsg("DDStoreGoogle.activityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void buy(int productIndex)
    {
        logMsg("DDStoreGoogle.buy(" + productIndex + ")");
        
        // When purchasing is unavailable, the call only retries setup; the purchase is dropped,
        // not queued.
        if (canPurchase() == false)
        {
            retrySetup();
        }
        else
        {
            // The product ID is resolved when buy is called, not when the task runs.
            final String productID = getProductID(productIndex);
            final Activity activity = DCCore.getInstance().getActivity();
            
            postTask(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Assigned when the task runs rather than in buy, so queued buys cannot
                    // overwrite the values of a flow still in progress.
                    pendingSku = productID;
                    pendingPayload = generatePayload();

                    iabHelper.launchPurchaseFlow(activity, productID, 100001, purchaseListener, pendingPayload);
                }
            });
        }
    }
    
    @Override
    public void consume(int productIndex)
    {
        logMsg("DDStoreGoogle.consume(" + productIndex + ")");
        
        if (canPurchase() == false)
        {
            retrySetup();
        }
        else
        {
            // Only a purchase parked by validatePurchase can be consumed; an index with nothing
            // stored does nothing.
            final Purchase purchase = transientPurchases.get(productIndex);
            
            if (purchase != null)
            {
                logMsg("Consuming transient purchase... (" + purchase + ")");
                
                // Removed before the consume is posted, so a repeated consume for the same index
                // finds nothing and posts no second task.
                transientPurchases.remove(productIndex);
                
                postTask(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        /* Consume from Google Store. */
                        iabHelper.consumeAsync(purchase, consumeListener);
                    }
                });
            }
        }
    }
    
    /**
     * Example: "Coins_100" becomes "coins_100", which is also the form queryAllListener looks up
     * in the inventory.
     */
    @Override
    protected String convertProductID(String productID)
    {
        /* Google product IDs are used in lowercase. */
        return productID.toLowerCase();
    }

    /**
     * The SKU list is built from products when the method is called and captured by the task;
     * queryAllListener then matches details back through the same product IDs.
     */
    @Override
    protected void queryAllProducts()
    {
        logMsg("DDStoreGoogle.queryAllProducts()");
        
        String productID;
        List<String> skus = new ArrayList<String>();
        
        for (Product p: products)
        {
            productID = p.m_productID;
            
            skus.add(productID);
        }
        
        postTask(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    iabHelper.queryInventoryAsync(true, skus, queryAllListener);
                }
                catch (Exception ex)
                {
                    /* Failures here are ignored. */
                }
            }
        });
    }
    
    /**
     * Queries owned items without asking for SKU details; restoreListener validates each owned
     * product it finds.
     */
    @Override
    protected void restore()
    {
        logMsg("DDStoreGoogle.restore()");
        
        postTask(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    iabHelper.queryInventoryAsync(restoreListener);
                }
                catch (Exception ex)
                {
                    /* Failures here are ignored. */
                }
            }
        });
    }
    
    /**
     * Creates the helper with the licensing public key and starts its asynchronous setup: success
     * applies state flag 1 and failure applies flag 8. transientPurchases is created here too, so
     * validatePurchase and consume depend on this method having run.
     */
    @Override
    protected void setupIAB()
    {
        logMsg("DDStoreGoogle.setupIAB()");
        
        DCCore core = DCCore.getInstance();
        DCLicensingGoogle licensing = (DCLicensingGoogle)core.getDCLicensing();
        IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public final void onIabSetupFinished(IabResult result)
            {
                logMsg("onIabSetupFinished(success=" + result.isSuccess() + ")");

                if (result.isSuccess())
                {
                    applyStateFlag(1);
                }
                else
                {
                    applyStateFlag(8);
                }
            }
        };

        iabHelper = new IabHelper(core.getActivity(), licensing.getPublicKey());
        iabHelper.enableDebugLogging(false);
        iabHelper.startSetup(setupListener);
        
        transientPurchases = new SparseArray<Purchase>();
    }
}
