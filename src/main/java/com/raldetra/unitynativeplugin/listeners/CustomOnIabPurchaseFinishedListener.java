/*
 * Turns the end of a purchase flow into a JSON string for the app through NativeIab.CallbackToApp.
 * It checks for a disposed helper first, then a failed result, then treats the purchase as
 * successful. Failures send "OnPurchaseFailed" and success sends "OnPurchaseFinished" with sku,
 * receipt, signature and developer payload. purchase may be null on both failure paths, and an
 * empty string then stands in for its fields.
 */
package com.raldetra.unitynativeplugin.listeners;

import android.app.Activity;
import android.util.Log;

import com.raldetra.unitynativeplugin.NativeIab;
import com.raldetra.unitynativeplugin.util.IabHelper;
import com.raldetra.unitynativeplugin.util.IabResult;
import com.raldetra.unitynativeplugin.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/** Listener for finishing purchasing. */
public class CustomOnIabPurchaseFinishedListener extends CustomIabBaseListener implements IabHelper.OnIabPurchaseFinishedListener
{
    static final String TAG = "NativeIAB - OnIabPurchaseFinishedListener";
	
    public CustomOnIabPurchaseFinishedListener(Activity context)
    {
        super(context);
    }

    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
    {
        Log.d(TAG, "Purchase finished.");

		// On this path the JSON has only sku and error and no payload key, unlike the failure path
		// below.
		if (NativeIab.getIabHelper() == null)
		{
			JSONObject gson = new JSONObject();
			try {
				gson.put("sku", purchase != null ? purchase.getSku() : "");
				gson.put("error", "disposed");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			NativeIab.CallbackToApp("OnPurchaseFailed", gson.toString());
			return;
		}
		
        if (result.isFailure())
        {
            Log.e(TAG, "Error purchasing: " + result);
			JSONObject gson = new JSONObject();
			try {
				gson.put("error", result.getResponse());
				
				// A failed flow may supply no Purchase, so sku and payload are set to "" to keep
				// the keys present.
				if(purchase != null){
					gson.put("sku", purchase.getSku());
					gson.put("payload", purchase.getDeveloperPayload());
				}else{
					gson.put("sku", "");
					gson.put("payload", "");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        NativeIab.CallbackToApp("OnPurchaseFailed", gson.toString());
            return;
        }

        Log.d(TAG, "Purchase was successful.");

		JSONObject gson = new JSONObject();
		try {
			// The success path calls purchase directly, so it needs a non-null Purchase whenever
			// the result is not a failure.
			gson.put("sku", purchase.getSku());
			gson.put("receipt", purchase.getOriginalJson());
			gson.put("signature", purchase.getSignature());
			gson.put("payload", purchase.getDeveloperPayload());
		} catch (JSONException e) {
			e.printStackTrace();
		}
        NativeIab.CallbackToApp("OnPurchaseFinished", gson.toString());
    }
}
