/*
 * Parses the store's purchase JSON once. It keeps the raw text and the signature for callers to
 * pass on, and keeps the sku, payload and token for IabHelper's inventory and consume calls.
 */
package com.raldetra.unitynativeplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store returns it: its purchase JSON, passed on unchanged, and its signature.
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mDeveloperPayload;
    String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON throws a JSONException, which IabHelper turns into a bad-response result;
        // missing fields read as empty strings through optString.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
