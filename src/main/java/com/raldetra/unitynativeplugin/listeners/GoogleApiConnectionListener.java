/*
 * Forwards Google API client connection events to NativePluginActivity. A failed connection goes
 * to the activity for resolution, and success sends "OnGameServiceConnected" to the same callback
 * object NativeUI uses.
 */
package com.raldetra.unitynativeplugin.listeners;

import android.os.Bundle;

import com.raldetra.unitynativeplugin.NativePluginActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleApiConnectionListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    static final String TAG = "GoogleGameService";
	protected NativePluginActivity mContext;

    public GoogleApiConnectionListener(NativePluginActivity context)
    {
        mContext = context;
    }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		// The whole ConnectionResult is handed over, leaving the choice of any resolution to the
		// activity.
		mContext.gameServiceResolveConnection(connectionResult);
	}

	@Override
	public void onConnected(Bundle bundle) 
	{
		// "NativeObjectControl" repeats the value of NativeUI.sCallbackObject, so both literals
		// must change together.
		mContext.Callback("NativeObjectControl", "OnGameServiceConnected", "");
	}

	@Override
	public void onConnectionSuspended(int cause) 
	{
		// Reconnects right away on any suspension; the cause code is ignored.
		mContext.gameServiceConnect();
	}
}
