/*
 * Handles the end of an inventory query. On success it stores the Inventory in NativeIab and then
 * signals "OnRefreshInventoryFinished" with an empty payload, so the app must read the inventory
 * back from NativeIab. Failures send "OnRefreshInventoryFailed" with either "disposed" or the
 * response code.
 */
package com.raldetra.unitynativeplugin.listeners;

import android.app.Activity;
import android.util.Log;

import com.raldetra.unitynativeplugin.NativeIab;
import com.raldetra.unitynativeplugin.util.IabHelper;
import com.raldetra.unitynativeplugin.util.IabResult;
import com.raldetra.unitynativeplugin.util.Inventory;

public class CustomQueryInventoryFinishedListener extends CustomIabBaseListener implements IabHelper.QueryInventoryFinishedListener
{
    static final String TAG = "NativeIAB - QueryInventoryFinishedListener";

    public CustomQueryInventoryFinishedListener(Activity context)
    {
        super(context);
    }

    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
        Log.d(TAG, "Query inventory finished.");

        // Disposed? quit
        if (NativeIab.getIabHelper() == null)
        {
            NativeIab.CallbackToApp("OnRefreshInventoryFailed", "disposed");
            return;
        }

        // Is it a failure?
        if (result.isFailure())
        {
            Log.e(TAG, "Failed to query inventory: " + result);
            // Concatenation with "" turns the numeric code into its decimal text, so code 6
            // arrives as "6".
            NativeIab.CallbackToApp("OnRefreshInventoryFailed", "" + result.getResponse());
            return;
        }

        Log.d(TAG, "Query inventory was successful.");
        Log.d(TAG, "Initial inventory query finished.");

        // Storing comes before the callback, so a handler that reads the inventory at once sees
        // the new data.
        NativeIab.setInventory(inventory);

        NativeIab.CallbackToApp("OnRefreshInventoryFinished","");
    }
}
