// Stand-in for the store app's in-app billing service and its servers, which are not rebuilt. A
// test fills its catalogue and the owned purchases in memory and binds it with Robolectric; the
// device has no billing service otherwise. It answers unpaid: a buy only opens the store's screen,
// and becomes a purchase (echoing the developer payload) only through the test's own pay().
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingStore extends IInAppBillingService.Stub
{
    private Context context;
    private Map<String, String> catalogue = new LinkedHashMap<String, String>();
    private Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    // The buy that the store's screen shows
    private String buySku = null;
    private String buyPayload = null;
    private int orders = 0;
    /** While no account is signed in on the store, every call answers billing unavailable (3). */
    public boolean signedIn = true;

    public InAppBillingStore(Context context)
    {
        this.context = context;
    }

    public void addProduct(String sku, String price, String currencyCode, long micros) throws JSONException
    {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("price_currency_code", currencyCode).put("price_amount_micros", micros).toString());
    }

    /**
     * A purchase on the account, made earlier or just paid; its order ID and token are issued here.
     */
    public JSONObject own(String sku, String developerPayload) throws JSONException
    {
        JSONObject purchase = new JSONObject().put("orderId", "order." + (++orders)).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());

        owned.put(sku, purchase);
        return purchase;
    }

    /**
     * The player pays on the store's screen: the buy becomes a purchase, and the screen's result data
     * is returned.
     */
    public Intent pay() throws JSONException
    {
        if (buySku == null)
            throw new IllegalStateException("No buy in progress");

        JSONObject purchase = own(buySku, buyPayload);

        buySku = null;
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return (signedIn == true && apiVersion >= 3 && "inapp".equals(type) == true ? 0 : 3);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();

        if (signedIn == false)
            return response(3);
        if (skus == null)
            return response(5);
        for (String sku : skus)
        {
            if (catalogue.containsKey(sku) == true)
                details.add(catalogue.get(sku));
        }

        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if (signedIn == false)
            return response(3);
        if (catalogue.containsKey(sku) == false)
            return response(4);
        if (owned.containsKey(sku) == true)
            return response(7);

        buySku = sku;
        buyPayload = developerPayload;

        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("productId", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> data = new ArrayList<String>();

        if (signedIn == false)
            return response(3);
        for (JSONObject purchase : owned.values())
            data.add(purchase.toString());

        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        if (signedIn == false)
            return 3;
        for (JSONObject purchase : owned.values())
        {
            if (purchase.optString("purchaseToken").equals(purchaseToken) == true)
            {
                owned.remove(purchase.optString("productId"));
                return 0;
            }
        }

        return 8;
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
