package com.elritia.phoenix;

import android.util.Log;

/**
 * Store base. The engine defines the products and asks for purchases, consumes and restores by
 * product index; the platform store sets the state flags (1 ready, 4 prices known, 8 store
 * unreachable) and hands purchase errors and purchases to validate back to the engine.
 */
public abstract class DDStore
{
    static class Product
    {
        String m_productID = null;
        String m_price = null;
        String m_currencyCode = null;
        long m_currencyMicros = 0;
    }
    
    protected Product[] products = null;
    
    private volatile int stateFlags = 0;
    // The flags the engine was last told, and whether prices were asked for the defined products.
    private int reportedStateFlags = 0;
    private boolean productsQueried = false;
    
    
    public static void logMsg(String msg)
    {
        Log.d("DDStore", msg);
    }
    
    protected void setup()
    {
        setupIAB();
    }
    
    /**
     * Flags 1 and 8 are cleared first: the store is ready again, and the prices are asked again,
     * once the new setup succeeds; a setup that fails again applies flag 8 again.
     */
    protected void retrySetup()
    {
        logMsg("DDStore.retrySetup()");
        
        removeStateFlag(1 | 8);
        productsQueried = false;
        setupIAB();
    }
    
    protected boolean canPurchase()
    {
        return ((stateFlags & 1) != 0) && ((stateFlags & 8) == 0);
    }
    
    protected synchronized void applyStateFlag(int flag)
    {
        stateFlags |= flag;
    }
    
    protected synchronized void removeStateFlag(int flag)
    {
        stateFlags &= ~flag;
    }
    
    /**
     * Called each frame on the GL thread. Reports changed flags to the engine, and once the store is
     * ready asks the prices of the defined products once.
     */
    public void update()
    {
        int flags = stateFlags;
        
        if (flags != reportedStateFlags)
        {
            reportedStateFlags = flags;
            nativeStateFlagsChanged(flags);
        }
        
        if ((flags & 1) != 0 && products != null && productsQueried == false)
        {
            productsQueried = true;
            queryAllProducts();
        }
    }
    
    protected int getProductIndex(String productID)
    {
        if (products != null)
        {
            for (int i = 0; i < products.length; i++)
            {
                if (products[i].m_productID.equals(productID) == true)
                    return i;
            }
        }
        
        return -1;
    }
    
    protected Product getProduct(String productID)
    {
        int index = getProductIndex(productID);
        
        return (index >= 0 ? products[index] : null);
    }
    
    protected String getProductID(int productIndex)
    {
        return products[productIndex].m_productID;
    }
    
    protected void doPurchaseError(String sku, int code)
    {
        logMsg("DDStore.doPurchaseError(" + sku + ", " + code + ")");
        
        nativePurchaseError(sku, code);
    }
    
    protected void doValidatePurchase(String receipt, String sku, String orderId, String payload, String token, String currencyCode, long currencyMicros, boolean isRestoration)
    {
        nativeValidatePurchase(receipt, sku, orderId, payload, token, currencyCode, currencyMicros, isRestoration);
    }
    
    
    /////////////////////////////////
    //Engine Interface
    /////////////////////////////////
    /**
     * The product indices the engine uses later are the positions in this list. The prices are asked
     * again at the next frame once the store is ready.
     */
    public void defineProducts(String[] productIDs)
    {
        Product[] defined = new Product[productIDs.length];
        
        for (int i = 0; i < productIDs.length; i++)
        {
            defined[i] = new Product();
            defined[i].m_productID = convertProductID(productIDs[i]);
        }
        
        products = defined;
        removeStateFlag(4);
        productsQueried = false;
    }
    
    public void restorePurchases()
    {
        logMsg("DDStore.restorePurchases()");
        
        if (canPurchase() == false)
        {
            retrySetup();
        }
        else
        {
            restore();
        }
    }
    
    public abstract void buy(int productIndex);
    public abstract void consume(int productIndex);
    protected abstract String convertProductID(String productID);
    protected abstract void queryAllProducts();
    protected abstract void restore();
    protected abstract void setupIAB();
    
    
    ///////////////////
    //Native Interface
    ///////////////////
    private native void nativeStateFlagsChanged(int flags);
    private native void nativePurchaseError(String sku, int code);
    private native void nativeValidatePurchase(String receipt, String sku, String orderId, String payload, String token, String currencyCode, long currencyMicros, boolean isRestoration);
}
