package com.raldetra.unitynativeplugin.listeners;

import android.app.Activity;
import android.util.Log;

import com.raldetra.unitynativeplugin.NativeIab;
import com.raldetra.unitynativeplugin.util.IabBroadcastReceiver;

/** Listener that's called when a purchases-updated broadcast is received */
public class CustomIabBroadcastListener extends CustomIabBaseListener implements IabBroadcastReceiver.IabBroadcastListener
{
	static final String TAG = "NativeIAB - IabBroadcastListener";

    public CustomIabBroadcastListener(Activity context)
    {
        super(context);
    }

    /**
     * Only starts a refresh. Nothing is sent to the app from here; the new inventory arrives
     * through whatever queryInventory reports.
     */
    @Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		NativeIab.queryInventory();
	}
}
