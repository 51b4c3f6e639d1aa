/*
 * Forwards each broadcast it receives to the one listener given at construction; the intent's
 * contents are ignored, and registering the receiver is left to its caller.
 */
package com.raldetra.unitynativeplugin.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the store's purchases-updated broadcast to a listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * Told each time the store reports that the user's purchases changed.
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every delivery triggers the callback, whatever action or extras the intent carries.
        mListener.receivedBroadcast();
    }
}
