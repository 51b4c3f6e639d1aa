/*
 * Wraps an IabHelper in static methods that Unity can call for in-app billing, and reports results
 * to the Unity object NativeObjectControl through CallbackToApp. init must run first: it stores
 * the activity, builds the helper and listener objects once, and starts setup, while the purchase,
 * consume, query and callback methods use those static fields without checking for null.
 * Purchases, consumption and inventory queries run asynchronously through the helper and report
 * through the listeners. consume by SKU, getPurchase and getAllPurchases read the Inventory last
 * handed to setInventory, and getSkuDetails works synchronously and sends its result itself.
 */
package com.raldetra.unitynativeplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.raldetra.unitynativeplugin.listeners.CustomIabBroadcastListener;
import com.raldetra.unitynativeplugin.listeners.CustomOnConsumeFinishedListener;
import com.raldetra.unitynativeplugin.listeners.CustomOnConsumeMultiFinishedListener;
import com.raldetra.unitynativeplugin.listeners.CustomOnIabPurchaseFinishedListener;
import com.raldetra.unitynativeplugin.listeners.CustomOnIabSetupFinishedListener;
import com.raldetra.unitynativeplugin.listeners.CustomQueryInventoryFinishedListener;
import com.raldetra.unitynativeplugin.util.IabBroadcastReceiver;
import com.raldetra.unitynativeplugin.util.IabHelper;
import com.raldetra.unitynativeplugin.util.Inventory;
import com.raldetra.unitynativeplugin.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeIab {
    // Debug tag, for logging
    static final String TAG = "NativeIAB";

    static final String base64Key = "YOUR_BASE64_PUBLIC_KEY";

    // callbacks
    public static final String callbackSetupFinished = "OnSetupFinished";
    public static final String callbackSetupFailed = "OnSetupFailed";
    public static final String callbackPurchaseFinished = "OnPurchaseFinished";
    public static final String callbackPurchaseFailed = "OnPurchaseFailed";
    public static final String callbackRefreshInventoryFinished = "OnRefreshInventoryFinished";
    public static final String callbackRefreshInventoryFailed = "OnRefreshInventoryFailed";
    public static final String callbackConsumeFinished = "OnConsumeFinished";
    public static final String callbackConsumeFailed = "OnConsumeFailed";
    public static final String callbackConsumeMultipleFinished = "OnConsumeMultipleFinished";
    public static final String callbackConsumeMultipleFailed = "OnConsumeMultipleFailed";
    public static final String callbackGetSkuDetailsFinished = "OnGetSkuDetailsFinished";
    public static final String callbackBillingSupported = "OnBillingSupported";
    public static final String callbackBillingNotSupported = "OnBillingNotSupported";

    /**
     * Every callback goes to this Unity object; the method names above pick the handler.
     */
    static final String sCallbackObject = "NativeObjectControl";

    // The helper object
    static IabHelper sHelper;
    /**
     * Activity used to launch purchase flows, hop onto the UI thread and deliver callbacks; it is
     * replaced on every init.
     */
    static NativePluginActivity sNativeInterface;

    // Broadcast receiver
    static CustomIabBroadcastListener sBroadcastListener;
    static IabBroadcastReceiver sBroadcastReceiver;

    // Listener
    static CustomQueryInventoryFinishedListener sGotInventoryListener;
    static CustomOnIabPurchaseFinishedListener sPurchaseFinishedListener;
    static CustomOnConsumeFinishedListener sConsumeFinishedListener;
    static CustomOnConsumeMultiFinishedListener sConsumeMultiFinishedListener;
    static CustomOnIabSetupFinishedListener sIabSetupFinishedListener;

    // Inventory
    static Inventory sInventory;
    /**
     * Set only through setIsInit; init itself leaves it unchanged.
     */
    static boolean isInit;

    /**
     * The helper and listeners are built only on the first call, so a later call with another
     * activity updates sNativeInterface but keeps objects bound to the first one; key is likewise
     * used only when the helper is first made.
     */
    public static void init(NativePluginActivity ctx, String key) {
        sNativeInterface = ctx;

        if (sHelper == null) {
            sHelper = new IabHelper(ctx, key);
        }

        // enable debug logging (for a production application, you should set
        // this to false).
        sHelper.enableDebugLogging(true);

        if (sBroadcastListener == null) {
            sBroadcastListener = new CustomIabBroadcastListener(ctx);
        }

        // Unlike the other objects, a new receiver is made on every call, wrapping the same
        // listener.
        sBroadcastReceiver = new IabBroadcastReceiver(sBroadcastListener);

        if (sGotInventoryListener == null) {
            sGotInventoryListener = new CustomQueryInventoryFinishedListener(ctx);
        }

        if (sPurchaseFinishedListener == null) {
            sPurchaseFinishedListener = new CustomOnIabPurchaseFinishedListener(ctx);
        }

        if (sConsumeFinishedListener == null) {
            sConsumeFinishedListener = new CustomOnConsumeFinishedListener(ctx);
        }

        if (sConsumeMultiFinishedListener == null) {
            sConsumeMultiFinishedListener = new CustomOnConsumeMultiFinishedListener(ctx);
        }

        if (sIabSetupFinishedListener == null) {
            sIabSetupFinishedListener = new CustomOnIabSetupFinishedListener(ctx);
        }

        // Setup is started on every call, even when the helper already existed.
        sHelper.startSetup(sIabSetupFinishedListener);
    }

    /**
     * The result comes back through the activity's onActivityResult, which forwards it to the
     * helper only for request code 100 (RC_IAB_REQUEST), so rc must be that value for the purchase
     * listener to hear about it.
     */
    public static void makePurchase(String itemName, String payLoad, int rc) {
        Log.d(TAG, "Launching purchase flow.");

        sHelper.launchPurchaseFlow(sNativeInterface, itemName, rc, sPurchaseFinishedListener, payLoad);
    }

    /**
     * The same request-code rule as makePurchase applies to rc.
     */
    public static void makeSubscritionPurchase(String itemName, String payLoad, int rc) {
        Log.d(TAG, "Launching subscription purchase flow.");

        sHelper.launchSubscriptionPurchaseFlow(sNativeInterface, itemName, rc, sPurchaseFinishedListener, payLoad);
    }

    /**
     * Looks the SKU up in the cached inventory and hands the purchase on; a missing inventory or
     * purchase is reported at once through OnConsumeFailed, for example {"sku":"gem","error":"no
     * inventory"}.
     */
    public static void consume(String sku) {
        if (sInventory == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("sku", sku);
                json.put("error", "no inventory");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CallbackToApp(NativeIab.callbackConsumeFailed, json.toString());
            return;
        }

        Purchase p = sInventory.getPurchase(sku);
        if (p == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("sku", sku);
                json.put("error", "no such purchase in inventory");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CallbackToApp(NativeIab.callbackConsumeFailed, json.toString());
            return;
        }

        consume(p);
    }

    /**
     * The helper call is posted to the UI thread, so this returns before consumption starts; its
     * result reaches sConsumeFinishedListener.
     */
    public static void consume(final Purchase purchase) {
        sNativeInterface.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sHelper.consumeAsync(purchase, sConsumeFinishedListener);
            }
        });
    }

    /**
     * SKUs not found in the inventory are skipped without notice, so the list may be shorter than
     * skus or empty; with no inventory at all, OnConsumeMultipleFinished is sent with an empty
     * message rather than a failure callback.
     */
    public static void consume(String[] skus) {
        if (sInventory == null) {
            CallbackToApp(NativeIab.callbackConsumeMultipleFinished, "");
            return;
        }
        List<Purchase> list = new ArrayList<Purchase>();
        for (String item : skus) {
            Log.d(TAG, "consuming:" + item);
            Purchase p = sInventory.getPurchase(item);
            if (p != null) {
                list.add(p);
            }
        }
        consume(list);

    }

    public static void consume(final List<Purchase> list) {
        sNativeInterface.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sHelper.consumeAsync(list, sConsumeMultiFinishedListener);
            }
        });
    }

    /**
     * Results reach sGotInventoryListener; sInventory changes only if something then calls
     * setInventory.
     */
    public static void queryInventory() {
        sNativeInterface.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sHelper.queryInventoryAsync(sGotInventoryListener);
            }
        });
    }

    public static void setInventory(Inventory inventory) {
        sInventory = inventory;
    }

    /**
     * Answers directly with a JSON string instead of a callback; on success the receipt is the
     * purchase's original JSON kept as a string value inside the outer object.
     */
    public static String getPurchase(String sku) {
        if (sInventory == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("error", "no inventory");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        Purchase p = sInventory.getPurchase(sku);
        if (p == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("error", "no such product");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("sku", p.getSku());
                json.put("receipt", p.getOriginalJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("NativeIab", "receipt: " + json.toString());
            return json.toString();
        }
    }

    /**
     * Returns a fresh empty list when no inventory is cached, rather than null in that case.
     */
    public static List<Purchase> getAllPurchases() {
        if (sInventory == null) {
            return new ArrayList<Purchase>();
        }
        return sInventory.getAllPurchases();
    }

    /**
     * Calls the helper on the current thread and always ends with exactly one
     * OnGetSkuDetailsFinished callback; every path other than a detail list sends {"products":[]},
     * differing only in what is logged.
     */
    public static void getSkuDetails(String type, String[] skus) {
        Log.d(TAG, "getSkuDetails(): sku list size " + (skus == null ? 0 : skus.length));
        String results;
        if (skus != null && skus.length > 0) {
            ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(skus));
            Bundle bundle = sHelper.getSkuDetails(type, skuList);
            if (bundle.containsKey("DETAILS_LIST")) {
                ArrayList<String> skuDetailsJsonList = bundle.getStringArrayList("DETAILS_LIST");
                Log.d(TAG, "getSkuDetails(): response details size " + skuDetailsJsonList.size());
                // The detail entries are already JSON objects and are joined as raw text, e.g.
                // entries {"productId":"a"} and {"productId":"b"} give
                // {"products":[{"productId":"a"},{"productId":"b"}]}.
                String json = "{\"products\":[";
                for (int i = 0; i < skuDetailsJsonList.size(); ++i) {
                    String product = skuDetailsJsonList.get(i);
                    json += product;
                    // A comma goes after every entry but the last, so an empty detail list still
                    // yields {"products":[]}.
                    if (i != skuDetailsJsonList.size() - 1) {
                        json += ",";
                    }
                }
                json += "]}";
                results = json;
            } else {
                // Without a detail list, the response code only decides which message is logged.
                int response = sHelper.getResponseCodeFromBundle(bundle);
                if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                    Log.d(TAG, "getSkuDetails() failed: " + IabHelper.getResponseDesc(response));
                    results = "{\"products\":[]}";
                } else {
                    Log.e(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
                    results = "{\"products\":[]}";
                }
            }
        } else {
            results = "{\"products\":[]}";
        }
        CallbackToApp(callbackGetSkuDetailsFinished, results);
    }

    /**
     * Getters for designated instance.
     */
    public static boolean getIsInit() {
        return isInit;
    }

    public static void setIsInit(boolean isInit) {
        NativeIab.isInit = isInit;
    }

    public static IabHelper getIabHelper() {
        return sHelper;
    }

    public static CustomIabBroadcastListener getBroadcastListener() {
        return sBroadcastListener;
    }

    public static IabBroadcastReceiver getBroadcastReceiver() {
        return sBroadcastReceiver;
    }

    public static CustomQueryInventoryFinishedListener getGotInventoryListener() {
        return sGotInventoryListener;
    }

    public static CustomOnIabPurchaseFinishedListener getPurchaseFinishedListener() {
        return sPurchaseFinishedListener;
    }

    public static CustomOnConsumeFinishedListener getConsumeFinishedListener() {
        return sConsumeFinishedListener;
    }

    public static CustomOnConsumeMultiFinishedListener getConsumeMultiFinishedListener() {
        return sConsumeMultiFinishedListener;
    }

    public static CustomOnIabSetupFinishedListener getIabSetupFinishedListener() {
        return sIabSetupFinishedListener;
    }

    /**
     * Routes through the activity's Callback so all messages share one path to Unity.
     */
    public static void CallbackToApp(String functionName, String message) {
        sNativeInterface.Callback(NativeIab.sCallbackObject, functionName, message);
    }

    /**
     * Called by NativePluginActivity.onActivityResult for the billing request code.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        sHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
