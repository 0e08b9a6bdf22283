/*
 * Holds what an inventory query found, in two maps keyed by SKU. Only code in this package can
 * fill them, through the add methods, and callers read entries back by SKU.
 */
package com.elritia.phoenix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the owned purchases and the details of the asked products, by SKU.
 */
public class Inventory
{
    private Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
    private Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    
    void addSkuDetails(SkuDetails d)
    {
        // A second entry with the same SKU replaces the first one.
        details.put(d.getSku(), d);
    }
    
    void addPurchase(Purchase p)
    {
        purchases.put(p.getSku(), p);
    }
    
    public boolean hasDetails(String sku)
    {
        return details.containsKey(sku);
    }
    
    public SkuDetails getSkuDetails(String sku)
    {
        // Null for a SKU the query did not return, as with getPurchase.
        return details.get(sku);
    }
    
    public boolean hasPurchase(String sku)
    {
        return purchases.containsKey(sku);
    }
    
    public Purchase getPurchase(String sku)
    {
        return purchases.get(sku);
    }
}
