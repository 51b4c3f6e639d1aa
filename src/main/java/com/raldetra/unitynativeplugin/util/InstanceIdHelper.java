/*
 * Fetches or deletes an InstanceID token on a background thread and reports the outcome to the
 * NativePluginActivity it was built with. Each call starts its own AsyncTask, and the activity
 * also serves as the Context for InstanceID.getInstance.
 */
package com.raldetra.unitynativeplugin.util;

import android.os.AsyncTask;
import android.os.Bundle;

import com.raldetra.unitynativeplugin.NativePluginActivity;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class InstanceIdHelper {
    private final NativePluginActivity mContext;

    public InstanceIdHelper(NativePluginActivity mContext) {
        this.mContext = mContext;
    }

    public void getTokenInBackground(final String authorizedEntity, final String scope, final Bundle extras) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InstanceID iid = InstanceID.getInstance(mContext);
                    String token = iid.getToken(authorizedEntity, scope, extras);
                    // This success callback, like the other three, runs on the AsyncTask worker
                    // thread, not the UI thread.
                    mContext.registerGCMSuccess(token);
                } catch (IOException e) {
                    // Only IOException selects the failure callback; other exceptions are not
                    // caught here.
                    mContext.registerGCMFailed();
                }
                return null;
            }
        }.execute();
    }

    public void deleteTokenInBackground(final String authorizedEntity, final String scope) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InstanceID iid = InstanceID.getInstance(mContext);
                    iid.deleteToken(authorizedEntity, scope);
                    mContext.unregisterGCMSuccess();
                } catch (IOException e) {
                    mContext.unregisterGCMFailed();
                }
                return null;
            }
        }.execute();
    }

}
