/*
 * Keeps the catalogue, awaiting purchases and owned purchases in three maps, guarded by
 * synchronized methods. getBuyIntent records an unpaid purchase, completePurchase signs it and
 * moves it to owned, and consumePurchase removes it by token. Signatures use a key pair generated
 * for each store, not the app's own Play key, so they verify only against this store's public key.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (the store app is not served and not rebuilt): an
 * in-memory store with a catalogue its caller fills, owned purchases and consumption by token. It
 * answers unpaid: a purchase screen that a buy intent opens ends canceled unless its caller calls
 * completePurchase, which makes the item owned and gives the signed purchase data.
 */
public class InMemoryBillingStore extends IInAppBillingService.Stub {
    static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final KeyPair mKeys;
    private final Map<String, String[]> mCatalogue = new HashMap<String, String[]>();   // sku -> type, details
    private final Map<String, JSONObject> mAwaitingPayment = new HashMap<String, JSONObject>(); // sku -> purchase
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();  // token -> type, sku, data, signature

    public InMemoryBillingStore(Context context) throws GeneralSecurityException {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
    }

    public synchronized void addProduct(String sku, String type, String detailsJson) {
        mCatalogue.put(sku, new String[]{type, detailsJson});
    }

    /**
     * The user pays on the purchase screen: the item is owned from now on, and the returned data
     * is the screen's result.
     */
    public synchronized Intent completePurchase(String sku) throws GeneralSecurityException {
        JSONObject purchase = mAwaitingPayment.remove(sku);
        String data = purchase.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(purchase.optString("purchaseToken"), new String[]{mCatalogue.get(sku)[0], sku, data, signature});
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Ignores the package name and answers OK for any API version from 3 up.
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = mCatalogue.get(sku);
            if (product != null && product[0].equals(type)) {
                details.add(product[1]);
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        String[] product = mCatalogue.get(sku);
        if (product == null || !product[0].equals(type)) {
            return response(ITEM_UNAVAILABLE);
        }
        for (String[] owned : mOwned.values()) {
            if (owned[1].equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        try {
            mAwaitingPayment.put(sku, new JSONObject()
                    .put("orderId", UUID.randomUUID().toString())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", UUID.randomUUID().toString()));
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] owned : mOwned.values()) {
            if (owned[0].equals(type)) {
                skus.add(owned[1]);
                data.add(owned[2]);
                signatures.add(owned[3]);
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
