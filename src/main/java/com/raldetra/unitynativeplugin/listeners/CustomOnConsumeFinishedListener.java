/*
 * Turns the result of consuming one purchase into a JSON string and passes it to the app through
 * NativeIab.CallbackToApp. The checks run in a fixed order: a disposed helper first, then a failed
 * result, then success. Failures send "OnConsumeFailed" with sku and error, and success sends
 * "OnConsumeFinished" with sku and receipt.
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

/** Listener for consuming an item */
public class CustomOnConsumeFinishedListener extends CustomIabBaseListener implements IabHelper.OnConsumeFinishedListener
{
	static final String TAG = "NativeIAB - OnConsumeFinishedListener";
	
    public CustomOnConsumeFinishedListener(Activity context)
    {
        super(context);
    }

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result)
	{
		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

		// The disposed check comes before the result check, so once NativeIab's helper is null the
		// app gets "disposed" whatever the result was. purchase must be non-null on every path,
		// since getSku() is always called.
		if (NativeIab.getIabHelper() == null)
		{
			JSONObject gson = new JSONObject();
			try {
				gson.put("sku", purchase.getSku());
				gson.put("error", "disposed");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			NativeIab.CallbackToApp("OnConsumeFailed", gson.toString());
			return;
		}

		if (result.isFailure())
		{
			Log.e(TAG, "Error consuming item: " + result);
			JSONObject gson = new JSONObject();
			try {
				gson.put("sku", purchase.getSku());
				// Here error is the numeric response code from IabResult, while the disposed path
				// stores the string "disposed", so the receiver must accept either type.
				gson.put("error", result.getResponse());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			NativeIab.CallbackToApp("OnConsumeFailed", gson.toString());
			return;
		}
		
		JSONObject gson = new JSONObject();
		try {
			gson.put("sku", purchase.getSku());
			// The original purchase JSON is stored as a string value, so it arrives escaped inside
			// the outer object rather than as a nested object.
			gson.put("receipt", purchase.getOriginalJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Consumption success.");
		NativeIab.CallbackToApp("OnConsumeFinished", gson.toString());
	}
};
