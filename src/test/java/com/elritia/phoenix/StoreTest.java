/*
 * Tests the Google Play in-app store layer against an in-memory billing service bound through
 * Robolectric. A shadow of DDStore records the store's callbacks instead of reaching the engine.
 * Each test launches the activity, defines two products by mixed-case names and steps frames and
 * the main looper. It then buys, pays, consumes or restores, and checks the state flags, errors
 * and validation arguments the engine receives. Billing answers run as main-looper tasks, so the
 * order of idle() and frame() calls decides what has finished when an assertion runs.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStore;
import com.elritia.phoenix.util.IabHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Replaces DDStore's three native callbacks with recording methods, which the assertions read back
 * as flags, error and validate.
 */
@Config(shadows = {StoreTest.ShadowStore.class})
public class StoreTest extends EngineTest
{
    @Implements(DDStore.class)
    public static class ShadowStore
    {
        @Implementation protected void nativeStateFlagsChanged(int flags) { record("flags", flags); }
        @Implementation protected void nativePurchaseError(String sku, int code) { record("error", sku, code); }
        @Implementation protected void nativeValidatePurchase(String receipt, String sku, String orderId, String payload, String token, String currencyCode, long micros, boolean restoration) { record("validate", receipt, sku, orderId, payload, token, currencyCode, micros, restoration); }
    }

    // The fake billing service; it stays null in tests that never call bindStore, leaving the
    // device with no billing service.
    private InAppBillingStore store;
    // The launched activity, set by start and used to deliver the store screen's result.
    private PhoenixActivity activity;

    // Registers the fake service under the store app's bind action and component, so binding with
    // that intent reaches this in-memory object. It must run before start, or before a buy that
    // retries setup.
    private void bindStore() throws Exception
    {
        store = new InAppBillingStore(app());
        // Micros are the price times one million: 0.99 gives 990000.
        store.addProduct("coins_small", "0.99", "EUR", 990000);
        store.addProduct("gem_pack", "4.99", "EUR", 4990000);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app().getPackageManager()).addIntentFilterForService(name, new IntentFilter(bind.getAction()));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
    }

    /**
     * Starts the program; the engine defines the products and the next frame asks their prices.
     */
    private DDStoreGoogle start() throws Exception
    {
        activity = launch();
        surface(1280, 720);
        idle();
        // The names are given mixed-case, but the store uses them lowercased, as coins_small and
        // gem_pack.
        DDStoreGoogle.getInstance().defineProducts(new String[]{"Coins_Small", "Gem_Pack"});
        frame();
        return DDStoreGoogle.getInstance();
    }

    // Starts a buy for the product at index and lets the fake store turn it into a purchase. With
    // deliver true it hands that result to the activity under request code 100001. It returns the
    // purchase JSON the store issued.
    private JSONObject buyAndPay(DDStoreGoogle shop, int index, boolean deliver) throws Exception
    {
        shop.buy(index);
        Intent paid = store.pay();
        if (deliver == true)
            shadowOf(activity).callOnActivityResult(100001, Activity.RESULT_OK, paid);
        return new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
    }

    private static boolean looperIdle()
    {
        // True when the main looper has no task left, which shows that no further billing work was
        // posted.
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    @Test
    public void withoutBillingServiceTheStoreIsUnreachableAndBuyRetriesSetup() throws Exception
    {
        DDStoreGoogle shop = start();
        // With no billing service bound, the failed setup reports flags 8.
        assertArrayEquals(new Object[]{8}, calls("flags").get(0));

        IabHelper first = shop.iabHelper;
        shop.consume(0);
        // Using the store while setup has failed replaces the IabHelper with a new one, so setup
        // is tried again.
        assertNotSame(first, shop.iabHelper);
        bindStore();
        shop.buy(0);
        idle();
        frame();
        // With the service now bound, the retried setup succeeds and the next frame reports flags
        // 1. The buy that triggered the retry opens no store screen.
        assertArrayEquals(new Object[]{1}, calls("flags").get(1));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void pricesAreQueriedOnceForTheLowercasedProducts() throws Exception
    {
        bindStore();
        DDStoreGoogle shop = start();
        idle();
        frame();
        frame();
        // No further query is posted after the first, so prices are asked only once.
        assertTrue(looperIdle());
        assertEquals("coins_small", shop.getProductID(0));
        DDStore.Product coins = shop.getProduct("coins_small");
        assertEquals("0.99", coins.m_price);
        assertEquals("EUR", coins.m_currencyCode);
        assertEquals(990000L, coins.m_currencyMicros);
        assertEquals("4.99", shop.getProduct("gem_pack").m_price);
        // There are two flag reports in all, and the second is 5.
        assertEquals(2, count("flags"));
        assertArrayEquals(new Object[]{5}, calls("flags").get(1));
    }

    @Test
    public void aPaidBuyIsValidatedAndConsumedOnce() throws Exception
    {
        bindStore();
        DDStoreGoogle shop = start();
        idle();
        JSONObject purchase = buyAndPay(shop, 0, true);
        // The buy screen is launched for result under request code 100001, the code buyAndPay
        // delivers the payment with.
        assertEquals(100001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The developer payload the store echoes back is 64 characters long.
        assertEquals(64, purchase.getString("developerPayload").length());
        // Validation gets a null receipt and the lowercased SKU. It also gets the order, payload
        // and token from the purchase, and the catalogue's currency and micros. The final false
        // marks a new buy, not a restoration.
        assertArrayEquals(new Object[]{null, "coins_small", purchase.getString("orderId"), purchase.getString("developerPayload"),
                purchase.getString("purchaseToken"), "EUR", 990000L, false}, calls("validate").get(0));

        // Consuming removes the purchase from the account. A second consume posts no billing task,
        // since nothing is left to consume.
        shop.consume(0);
        idle();
        assertEquals(0, store.getPurchases(3, "com.elritia.phoenix", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        shop.consume(0);
        assertTrue(looperIdle());
    }

    @Test
    public void failedBuysReachTheEngineAsErrors() throws Exception
    {
        bindStore();
        DDStoreGoogle shop = start();
        idle();
        shop.buy(1);
        shadowOf(activity).callOnActivityResult(100001, Activity.RESULT_CANCELED, null);
        // A cancelled store screen reports error 1 for gem_pack.
        assertArrayEquals(new Object[]{"gem_pack", 1}, calls("error").get(0));

        shop.buy(0);
        Intent paid = store.pay();
        // Altering the echoed payload makes the purchase fail with -1003, and it never reaches
        // validation.
        paid.putExtra("INAPP_PURCHASE_DATA", new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).put("developerPayload", "other").toString());
        shadowOf(activity).callOnActivityResult(100001, Activity.RESULT_OK, paid);
        assertArrayEquals(new Object[]{"coins_small", -1003}, calls("error").get(1));
        assertEquals(0, count("validate"));
    }

    @Test
    public void anOwnedItemIsValidatedAfterTheDialog() throws Exception
    {
        bindStore();
        // The account already owns gem_pack, so the fake answers the buy with 7 and a dialog
        // appears first. Validation waits for its positive button and uses the earlier payload.
        JSONObject owned = store.own("gem_pack", "earlier");
        DDStoreGoogle shop = start();
        idle();
        shop.buy(1);
        idle();
        assertEquals(0, count("validate"));
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new Object[]{null, "gem_pack", owned.getString("orderId"), "earlier", owned.getString("purchaseToken"), "EUR", 4990000L, false},
                calls("validate").get(0));
    }

    @Test
    public void billingUnavailableMarksTheStoreUnreachableUntilASuccess() throws Exception
    {
        bindStore();
        DDStoreGoogle shop = start();
        idle();
        frame();
        // With the account signed out, every billing call answers 3.
        store.signedIn = false;
        shop.restorePurchases();
        shop.restorePurchases();
        // Runs posted tasks one at a time only until the store stops accepting purchases, so the
        // flags are read right after that change.
        while (shop.canPurchase() == true)
            shadowOf(Looper.getMainLooper()).runOneTask();
        frame();
        assertArrayEquals(new Object[]{13}, calls("flags").get(2));
        // Signing back in and letting the pending retry finish brings the flags back to 5.
        store.signedIn = true;
        idle();
        frame();
        assertArrayEquals(new Object[]{5}, calls("flags").get(3));
    }

    @Test
    public void aBuyWhileTheSetupIsRetriedRetriesItToo() throws Exception
    {
        bindStore();
        DDStoreGoogle shop = start();
        idle();
        // The signed-out restore leaves setup failed. After sign-in a restore retries it, and the
        // buy made during that retry opens no screen, while the next buy does.
        store.signedIn = false;
        shop.restorePurchases();
        idle();
        store.signedIn = true;
        shop.restorePurchases();
        shop.buy(0);
        idle();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        shop.buy(1);
        idle();
        assertEquals(100001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void pricesThatFailedAreAskedAgainAfterASetupRetry() throws Exception
    {
        bindStore();
        DDStoreGoogle shop = start();
        // Signing out before the looper runs makes the first price query fail.
        store.signedIn = false;
        idle();
        store.signedIn = true;
        // A restore after sign-in retries setup, and the next frame asks the failed prices again,
        // so coins_small gets its price.
        shop.restorePurchases();
        idle();
        frame();
        idle();
        assertEquals("0.99", shop.getProduct("coins_small").m_price);
    }

    @Test
    public void restoreValidatesEveryOwnedProduct() throws Exception
    {
        bindStore();
        // Both products are owned before start.
        store.own("coins_small", "a");
        store.own("gem_pack", "b");
        DDStoreGoogle shop = start();
        idle();
        shop.restorePurchases();
        idle();
        // Each owned product is validated in the account's order, with true marking a restoration.
        assertEquals(2, count("validate"));
        assertEquals("coins_small", calls("validate").get(0)[1]);
        assertEquals(true, calls("validate").get(0)[7]);
        assertEquals("gem_pack", calls("validate").get(1)[1]);
        assertEquals(true, calls("validate").get(1)[7]);
    }

    @Test
    public void aBuyDuringThePriceQueryWaitsForIt() throws Exception
    {
        bindStore();
        DDStoreGoogle shop = start();
        // A buy made before the price query has run opens no screen yet. Once the looper runs, the
        // prices arrive and the held buy then opens the store screen.
        shop.buy(0);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        idle();
        assertEquals("0.99", shop.getProduct("coins_small").m_price);
        assertEquals(100001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }
}
