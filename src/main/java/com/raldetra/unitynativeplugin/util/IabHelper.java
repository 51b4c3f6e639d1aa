/*
 * Wraps a bound billing service in setup, purchase, inventory, consume and product-detail calls.
 * startSetup must succeed first, because the other calls use mService, which is set only when the
 * service connects and is cleared when it disconnects. A purchase is split across two calls.
 * launchPurchaseFlow stores the request code, item type and listener, and handleActivityResult
 * reads and clears them when the activity's result arrives, so only one purchase flow is tracked
 * at a time. Inventory queries and consumption run in AsyncTasks and reach their listeners in
 * onPostExecute, and every failure is reported as an IabResult code rather than thrown.
 */
package com.raldetra.unitynativeplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, version 3: setup, purchase flows, inventory,
 * consumption and product details. The asynchronous calls report to their listeners on the main
 * thread. Receipts and signatures are passed on as the store gives them, without verification.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    /**
     * The version passed to every service call; setup checks support for this version only.
     */
    static final int API_VERSION = 3;

    /**
     * The item types the service distinguishes; consume accepts only ITEM_TYPE_INAPP purchases.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported by startSetup when no service answers the bind intent, and by getSkuDetails
     * when no service is connected.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Codes of this helper's own errors
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * All of these are negative, so getResponseDesc's table of service codes 0 to 8 never matches
     * them, and its switch names them instead.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    // Keys of the service's bundles
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /**
     * Parallel lists in the reply to getPurchases: entry i of the signature list belongs to entry
     * i of the data list.
     */
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";

    /**
     * Called from the service connection's callback, or at once when no service answers the bind
     * intent.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Gets a null inventory whenever the result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Called with the same purchase that was passed to consumeAsync, whatever the result.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The results list has one entry per purchase, in the same order as the purchases list.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    Context mContext;
    boolean mDebugLog = false;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected;
     * getSkuDetails checks it, while the other service calls assume it is set.
     */
    IInAppBillingService mService;

    // The purchase flow under way, finished by handleActivityResult
    int mRequestCode;
    String mPurchasingItemType;
    /**
     * Non-null only while a flow waits for its result; handleActivityResult clears it, so a
     * repeated result is ignored.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's public key from the store's console; unused, since
     *                        purchases are not verified here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than ctx, so the helper holds no reference to the
        // activity that created it.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * Binds to the billing service and asks whether it supports in-app items. Billing is
     * unavailable when nothing answers the bind intent.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The bind action together with the package selects the store's billing service;
        // setPackage limits resolution to that package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Checked before binding, so a device without the service gets a failure result at once
        // instead of a call to bindService.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        mContext.bindService(serviceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks about the in-app type only; subscription support is not checked here.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A remote failure becomes a failed setup result rather than an exception in
                    // the connection callback.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any nonzero code, whether from the service or from the helper, makes the result
                // a failure.
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * The same flow as launchPurchaseFlow, with the subs item type; handleActivityResult then
     * builds the Purchase with that type.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Opens the store's purchase screen for the sku; its result comes back through the activity's
     * onActivityResult to handleActivityResult with the same request code.
     */
    void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // extraData is passed as the service's developer payload, which Purchase later reads
            // back from the purchase JSON as developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // The pending state is stored before the screen starts, so handleActivityResult
                // finds it whenever the result arrives; an earlier flow's listener is overwritten
                // and never called.
                mRequestCode = requestCode;
                mPurchasingItemType = itemType;
                mPurchaseListener = listener;
                // The blank fill-in intent and the zero flags start the pending intent as the
                // service built it.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A non-OK code from the service is passed on unchanged, for example 7, which
            // getResponseDesc names "Item already owned".
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path ends here with a null purchase; success returns above and reports
        // later through handleActivityResult.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Hands the purchase screen's result to the purchase flow's listener.
     *
     * @return false when the result is not the one the purchase flow waits for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Rejects results for other request codes, and repeats that arrive after the listener was
        // cleared; a false return lets the caller pass the result on to other handlers.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener is called, so a listener that starts a new flow keeps its
        // own listener, and a second delivery of this result returns false.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // data may be null, as it is for a canceled screen; getResponseCodeFromBundle then reads
        // OK.
        Bundle extras = data == null ? null : data.getExtras();
        int response = getResponseCodeFromBundle(extras);
        // The checks run in order: the activity's result code first, then the service's code, then
        // the data. For example, RESULT_OK with a RESPONSE_CODE of 6L gives response 6 and the
        // third branch, while RESULT_OK with null data reads OK and then fails with -1002 because
        // the purchase data is missing.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (extras == null || extras.getString(INAPP_PURCHASE_DATA) == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result.");
        } else {
            try {
                // The item type comes from the pending flow state, not from the result intent.
                purchase = new Purchase(mPurchasingItemType, extras.getString(INAPP_PURCHASE_DATA), extras.getString(INAPP_DATA_SIGNATURE));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase flow finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Queries the owned purchases of both item types off the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new AsyncTask<Void, Void, IabResult>() {
            // Created for each task and filled in doInBackground; it is handed to the listener on
            // the main thread only when the query succeeds.
            final Inventory inventory = new Inventory();

            @Override
            protected IabResult doInBackground(Void... params) {
                try {
                    // Both item types go into one inventory keyed by sku; if the first query
                    // throws, the second is never made and that failure's result is returned.
                    queryPurchases(inventory, ITEM_TYPE_INAPP);
                    queryPurchases(inventory, ITEM_TYPE_SUBS);
                    return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (IabException e) {
                    return e.getResult();
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                // A failed query gives the listener null rather than a partly filled inventory.
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        }.execute();
    }

    void queryPurchases(Inventory inventory, String itemType) throws IabException {
        try {
            // Owned purchases of one item type; the reply's RESPONSE_CODE is checked before its
            // lists are read.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Pairs data with signatures by index; each Purchase is added under its sku, so a
            // later entry with the same sku replaces an earlier one.
            for (int i = 0; i < purchaseData.size(); i++) {
                inventory.addPurchase(new Purchase(itemType, purchaseData.get(i), signatures.get(i)));
            }
        } catch (RemoteException e) {
            // Both failure kinds become an IabException, so queryInventoryAsync can return their
            // result from the background thread.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                // consume makes a synchronous binder call, which is why it runs in doInBackground.
                return consume(purchase);
            }

            @Override
            protected void onPostExecute(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        }.execute();
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new AsyncTask<Void, Void, List<IabResult>>() {
            @Override
            protected List<IabResult> doInBackground(Void... params) {
                // Purchases are consumed one at a time in list order, and every result is kept,
                // failures included, so results line up with purchases.
                List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                return results;
            }

            @Override
            protected void onPostExecute(List<IabResult> results) {
                listener.onConsumeMultiFinished(purchases, results);
            }
        }.execute();
    }

    /**
     * Consumes one in-app purchase by its token, so that it can be bought again. Subscriptions
     * can't be consumed.
     */
    IabResult consume(Purchase purchase) {
        // Checked before any service call, so a subscription fails with -1010 without reaching the
        // service; the list version of consumeAsync reports this per purchase.
        if (!ITEM_TYPE_INAPP.equals(purchase.mItemType)) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.mItemType + "' can't be consumed.");
        }
        try {
            // The service identifies the purchase by the token parsed from its purchase JSON, and
            // answers with a bare code rather than a bundle.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    /**
     * Asks the service for the details of the skus of one item type.
     *
     * @return the service's bundle, or one holding only an error RESPONSE_CODE when the call
     * can't be made.
     */
    public Bundle getSkuDetails(String itemType, ArrayList<String> skus) {
        // One bundle serves both error paths; getResponseCodeFromBundle reads its code just as it
        // reads a service reply.
        Bundle error = new Bundle();
        if (mService == null) {
            error.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return error;
        }
        Bundle query = new Bundle();
        // The service takes the skus under ITEM_ID_LIST in a query bundle.
        query.putStringArrayList(ITEM_ID_LIST, skus);
        try {
            return mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        } catch (RemoteException e) {
            error.putInt(RESPONSE_CODE, IABHELPER_REMOTE_EXCEPTION);
            return error;
        }
    }

    /**
     * The service leaves RESPONSE_CODE out when it is OK, and may send it as an int or a long.
     */
    public int getResponseCodeFromBundle(Bundle b) {
        // A missing bundle and a missing key both read as OK, so callers must check for data
        // separately, as handleActivityResult does.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Number) {
            // Number covers both Integer and Long; a long such as 6L becomes 6.
            return ((Number) o).intValue();
        }
        Log.e(TAG, "Unexpected type for bundle response code: " + o.getClass().getName());
        // Any other type, such as a String, gives -1002 instead of a guessed code.
        return IABHELPER_BAD_RESPONSE;
    }

    public static String getResponseDesc(int code) {
        // Indexed by the service's code, so the order must match codes 0 to 8; for example, code 7
        // gives "7:Item already owned".
        String[] serviceCodes = {"OK", "User canceled", "Service unavailable", "Billing unavailable",
                "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};
        if (code >= 0 && code < serviceCodes.length) {
            return code + ":" + serviceCodes[code];
        }
        // Negative codes fall through to the helper's own messages; any unlisted code, such as 9
        // or -1003, gives "code:Unknown".
        switch (code) {
            case IABHELPER_REMOTE_EXCEPTION:
                return code + ":Remote exception during the service call";
            case IABHELPER_BAD_RESPONSE:
                return code + ":Bad response from the service";
            case IABHELPER_SEND_INTENT_FAILED:
                return code + ":Purchase screen could not be opened";
            case IABHELPER_USER_CANCELLED:
                return code + ":Purchase canceled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return code + ":Unknown purchase response";
            case IABHELPER_INVALID_CONSUMPTION:
                return code + ":Item type can't be consumed";
            default:
                return code + ":Unknown";
        }
    }
}
