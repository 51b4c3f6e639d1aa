/*
 * Tests NativeIab end to end against an in-memory billing service, covering setup, purchases,
 * inventory, consumption, product details and the purchases-updated broadcast. Each billing test
 * calls setUpWithStore, which installs the service, adds an in-app gem and a vip subscription, and
 * waits for setup to finish. To complete a purchase, the test asks the store for its purchase
 * result intent and hands it to the activity's onActivityResult with the same request code.
 * Results are read from the messages sent to Unity, either as JSON or as plain codes.
 */
package com.raldetra.unitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InMemoryBillingStore;

import org.json.JSONObject;
import org.junit.Test;

public class NativeIabTest extends PluginTestBase {
    /**
     * Passed both to every purchase call and to callOnActivityResult, so handleActivityResult
     * matches the pending flow.
     */
    static final int RC = NativePluginActivity.RC_IAB_REQUEST;
    /**
     * The gem's product-details JSON, which is compared verbatim with what getSkuDetails sends.
     */
    static final String GEM = "{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"$0.99\"}";

    InMemoryBillingStore store;

    private void setUpWithStore() throws Exception {
        store = installStore();
        store.addProduct("gem", "inapp", GEM);
        store.addProduct("vip", "subs", "{\"productId\":\"vip\",\"type\":\"subs\"}");
        NativeIab.init(activity, NativeIab.base64Key);
        // Setup finishes through the service connection on the main looper, so the test must wait
        // for its callback before buying anything.
        await(NativeIab.callbackSetupFinished);
        assertTrue(NativeIab.getIsInit());
    }

    private void buyGemAndRefresh() throws Exception {
        NativeIab.makePurchase("gem", "payload-1", RC);
        // completePurchase gives the result intent of the purchase screen, carrying the purchase
        // data and its signature.
        shadowOf(activity).callOnActivityResult(RC, Activity.RESULT_OK, store.completePurchase("gem"));
        // The inventory is refreshed after buying, because getPurchase and consume read the cached
        // inventory.
        NativeIab.queryInventory();
        await(NativeIab.callbackRefreshInventoryFinished);
    }

    private void buyVip() throws Exception {
        NativeIab.makeSubscritionPurchase("vip", "payload-2", RC);
        shadowOf(activity).callOnActivityResult(RC, Activity.RESULT_OK, store.completePurchase("vip"));
    }

    @Test
    public void setupWithoutTheStoreFails() throws Exception {
        NativeIab.init(activity, NativeIab.base64Key);
        // No service answers the bind intent, so setup fails with code 3, billing unavailable.
        assertEquals("3", await(NativeIab.callbackSetupFailed));
        assertFalse(NativeIab.getIsInit());
    }

    @Test
    public void paidPurchaseReachesUnity() throws Exception {
        setUpWithStore();
        NativeIab.makePurchase("gem", "payload-1", RC);
        // The purchase screen was started for a result with the request code that was given.
        assertEquals(RC, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent paid = store.completePurchase("gem");
        shadowOf(activity).callOnActivityResult(RC, Activity.RESULT_OK, paid);

        JSONObject purchase = new JSONObject(sent(NativeIab.callbackPurchaseFinished).get(0));
        assertEquals("gem", purchase.getString("sku"));
        assertEquals("payload-1", purchase.getString("payload"));
        // The receipt and signature are the store's strings, unchanged.
        assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), purchase.getString("receipt"));
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), purchase.getString("signature"));
    }

    @Test
    public void unpaidUnknownAndOwnedPurchasesFail() throws Exception {
        setUpWithStore();
        NativeIab.makeSubscritionPurchase("vip", "p", RC);
        shadowOf(activity).callOnActivityResult(RC, Activity.RESULT_CANCELED, null);
        NativeIab.makePurchase("nothing", "p", RC);
        buyGemAndRefresh();
        NativeIab.makePurchase("gem", "p", RC);

        // The expected failures, in order: -1005 from the canceled vip screen, 4 (item
        // unavailable) for the unknown sku, and 7 (item already owned) for the second gem; the
        // successful gem purchase in between sends no failure.
        String[] errors = {"-1005", "4", "7"};
        for (int i = 0; i < errors.length; i++) {
            JSONObject failure = new JSONObject(sent(NativeIab.callbackPurchaseFailed).get(i));
            assertEquals(errors[i], failure.getString("error"));
            // Failure messages carry an empty sku in every case.
            assertEquals("", failure.getString("sku"));
        }
    }

    @Test
    public void purchaseScreenAnsweringAnErrorOrNoDataFails() throws Exception {
        setUpWithStore();
        NativeIab.makePurchase("gem", "p", RC);
        // The code is sent as a long, and getResponseCodeFromBundle reads it as 6.
        shadowOf(activity).callOnActivityResult(RC, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6L));
        NativeIab.makePurchase("gem", "p", RC);
        // Null data reads as OK, then fails with -1002 because the purchase data is missing.
        shadowOf(activity).callOnActivityResult(RC, Activity.RESULT_OK, null);

        assertEquals(6, new JSONObject(sent(NativeIab.callbackPurchaseFailed).get(0)).getInt("error"));
        assertEquals(-1002, new JSONObject(sent(NativeIab.callbackPurchaseFailed).get(1)).getInt("error"));
    }

    @Test
    public void inventoryAnswersForOwnedAndMissingSkus() throws Exception {
        setUpWithStore();
        // Before any inventory query, NativeIab has no inventory to look in.
        assertEquals("{\"error\":\"no inventory\"}", NativeIab.getPurchase("gem"));
        buyGemAndRefresh();

        JSONObject owned = new JSONObject(NativeIab.getPurchase("gem"));
        assertEquals("gem", owned.getString("sku"));
        assertEquals("gem", new JSONObject(owned.getString("receipt")).getString("productId"));
        // vip was never bought, so the refreshed inventory lacks it.
        assertEquals("{\"error\":\"no such product\"}", NativeIab.getPurchase("vip"));
        assertEquals(1, NativeIab.getAllPurchases().size());
    }

    @Test
    public void consumeOwnedMissingAndAlreadyConsumed() throws Exception {
        setUpWithStore();
        buyGemAndRefresh();
        NativeIab.consume("gem");
        assertEquals("gem", new JSONObject(await(NativeIab.callbackConsumeFinished)).getString("sku"));

        // vip is not in the inventory, so consume fails before any service call, as the immediate
        // read of the messages shows.
        NativeIab.consume("vip");
        assertEquals("no such purchase in inventory", new JSONObject(sent(NativeIab.callbackConsumeFailed).get(0)).getString("error"));
        // The cached inventory still lists gem; the store no longer owns it.
        NativeIab.consume("gem");
        // The store's code 8, item not owned, arrives as the second consume failure.
        assertEquals(8, new JSONObject(await(NativeIab.callbackConsumeFailed, 2)).getInt("error"));
    }

    @Test
    public void consumeAListSkipsSkusNotOwnedAndFailsSubscriptions() throws Exception {
        setUpWithStore();
        // vip is bought first, so the refresh inside buyGemAndRefresh lists both purchases.
        buyVip();
        buyGemAndRefresh();
        // "missing" is not in the inventory and is left out of the result, leaving two purchases
        // in order; gem is consumed, and vip fails in IabHelper.consume with -1010.
        NativeIab.consume(new String[]{"missing", "gem", "vip"});
        JSONObject result = new JSONObject(await(NativeIab.callbackConsumeMultipleFinished));
        assertEquals(2, result.getJSONArray("purchases").length());
        JSONObject gem = result.getJSONArray("purchases").getJSONObject(0);
        assertEquals("gem", gem.getString("sku"));
        assertFalse(gem.has("error"));
        JSONObject vip = result.getJSONArray("purchases").getJSONObject(1);
        assertEquals("vip", vip.getString("sku"));
        assertEquals(-1010, vip.getInt("error"));
    }

    @Test
    public void productDetailsOfOneTypeAndOfNoSkus() throws Exception {
        setUpWithStore();
        NativeIab.getSkuDetails("inapp", new String[]{"gem", "vip"});
        // An empty sku list still sends a message, with an empty products array.
        NativeIab.getSkuDetails("inapp", new String[0]);
        // Only gem is returned for the inapp type, with its details JSON exactly as the store
        // holds it.
        assertEquals("{\"products\":[" + GEM + "]}", sent(NativeIab.callbackGetSkuDetailsFinished).get(0));
        assertEquals("{\"products\":[]}", sent(NativeIab.callbackGetSkuDetailsFinished).get(1));
    }

    @Test
    public void purchasesUpdatedBroadcastRefreshesTheInventory() throws Exception {
        setUpWithStore();
        // The app listens for this action and refreshes the inventory when it arrives.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        await(NativeIab.callbackRefreshInventoryFinished);
    }
}
