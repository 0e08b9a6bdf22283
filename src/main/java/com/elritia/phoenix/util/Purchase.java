package com.elritia.phoenix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it (INAPP_PURCHASE_DATA, JSON). Its signature is not
 * checked here: the engine validates purchases.
 */
public class Purchase
{
    private String orderId;
    private String sku;
    private String developerPayload;
    private String token;
    
    Purchase(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        
        orderId = o.optString("orderId");
        sku = o.getString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }
    
    public String getOrderId()
    {
        return orderId;
    }
    
    public String getSku()
    {
        return sku;
    }
    
    public String getDeveloperPayload()
    {
        return developerPayload;
    }
    
    public String getToken()
    {
        return token;
    }
}
