/*
 * Reports a batch consumption as one JSON object of the form {"purchases":[...]} with one entry
 * per purchase. purchases and results are parallel lists read at the same index, so results needs
 * at least as many entries as purchases. On a disposed helper it sends the bare string "disposed"
 * rather than JSON.
 */
package com.raldetra.unitynativeplugin.listeners;

import android.app.Activity;
import android.util.Log;

import com.raldetra.unitynativeplugin.NativeIab;
import com.raldetra.unitynativeplugin.util.IabHelper;
import com.raldetra.unitynativeplugin.util.IabResult;
import com.raldetra.unitynativeplugin.util.Purchase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Listener for consuming multiple items */
public class CustomOnConsumeMultiFinishedListener extends CustomIabBaseListener implements IabHelper.OnConsumeMultiFinishedListener
{
	static final String TAG = "NativeIAB - OnConsumeMultiFinishedListener";

	public CustomOnConsumeMultiFinishedListener(Activity context)
	{
		super(context);
	}

	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
	{
		Log.d(TAG, "Consumption multiple finished. Count:" + purchases.size());

		if (NativeIab.getIabHelper() == null)
		{
			// Unlike every other callback in this listener, this payload is plain text, not a JSON
			// object.
			NativeIab.CallbackToApp("OnConsumeMultipleFailed", "disposed");
			return;
		}

		JSONArray gsonArray = new JSONArray();
		// For example, if two items are consumed and only the second fails with response code 6,
		// the array gets two entries, and only the second carries "error": 6.
		for (int i = 0; i < purchases.size(); ++i)
		{
			Purchase purchase = purchases.get(i);

			Log.d(TAG, "Consumed:" + purchase.getSku() + " isfailure:" + results.get(i).isFailure());

			JSONObject gson = new JSONObject();
			try
			{
				gson.put("sku", purchase.getSku());
				gson.put("receipt", purchase.getOriginalJson());
				// A successful item gives null here, and org.json's put removes the key for a null
				// value, so successful entries have no "error" key at all.
				gson.put("error",results.get(i).isFailure()?results.get(i).getResponse():null);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			gsonArray.put(gson);
		}
		JSONObject gsonMultiple = new JSONObject();
		try {
			gsonMultiple.put("purchases", gsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NativeIab.CallbackToApp("OnConsumeMultipleFinished", gsonMultiple.toString());
	}
};
