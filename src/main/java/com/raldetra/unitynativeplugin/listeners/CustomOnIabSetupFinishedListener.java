package com.raldetra.unitynativeplugin.listeners;

import android.app.Activity;
import android.content.IntentFilter;
import android.util.Log;

import com.raldetra.unitynativeplugin.NativeIab;
import com.raldetra.unitynativeplugin.util.IabHelper;
import com.raldetra.unitynativeplugin.util.IabResult;

/** Listener that's called when in-app billing setup finishes */
public class CustomOnIabSetupFinishedListener extends CustomIabBaseListener implements IabHelper.OnIabSetupFinishedListener
{
	static final String TAG = "NativeIAB - OnIabSetupFinishedListener";
	
    public CustomOnIabSetupFinishedListener(Activity context)
    {
        super(context);
    }

	@Override
	public void onIabSetupFinished(IabResult result)
	{
		Log.d(TAG, "Setup finished.");

		// Failure is checked before disposal, so a failed setup reports its response code as a
		// string even if the helper was disposed.
		if (!result.isSuccess())
		{
			// There was a problem setting up billing.
			Log.e(TAG, "Problem setting up in-app billing: " + result);
            NativeIab.CallbackToApp("OnSetupFailed", "" + result.getResponse());
			return;
		}

		// Have we been disposed of in the meantime? If so, quit.
		if (NativeIab.getIabHelper() == null) {
            NativeIab.CallbackToApp("OnSetupFailed", "disposed");
            return;
        }

		// Dynamically register for broadcast messages about updated purchases.
		IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		// Registered only after a successful setup. It must be unregistered on the same Activity
		// that registered it.
		mContext.registerReceiver(NativeIab.getBroadcastReceiver(), broadcastFilter);
		
		// The init flag is set before OnSetupFinished, so the app sees the plugin as ready when
		// that callback arrives.
		NativeIab.setIsInit(true);
		Log.d(TAG, "Setup successful. Querying inventory.");
        NativeIab.CallbackToApp("OnSetupFinished", "");
	}
};
