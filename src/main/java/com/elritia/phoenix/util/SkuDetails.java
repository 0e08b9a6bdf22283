/*
 * Parses one product entry of the billing service's details list into its price fields. The
 * product id is required, so a missing one makes the constructor throw JSONException, while the
 * price fields fall back to an empty string or 0.
 */
package com.elritia.phoenix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as one entry of the billing service's DETAILS_LIST (JSON).
 */
public class SkuDetails
{
    private String sku;
    private String price;
    private String currencyCode;
    private long currencyMicros;
    
    SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        
        sku = o.getString("productId");
        price = o.optString("price");
        currencyCode = o.optString("price_currency_code");
        // The price in micros, a million to one currency unit: 990000 is 0.99.
        currencyMicros = o.optLong("price_amount_micros");
    }
    
    /**
     * Package-private: Inventory uses it as the map key.
     */
    String getSku()
    {
        return sku;
    }
    
    public String getPrice()
    {
        return price;
    }
    
    public String getCurrencyCode()
    {
        return currencyCode;
    }
    
    public long getCurrencyMicros()
    {
        return currencyMicros;
    }
}
