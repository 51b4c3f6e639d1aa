package com.raldetra.unitynativeplugin.util;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Helper for reacting to Google API connection failures from a game Activity.
 */
public class BaseGameUtils {

    /**
     * Resolve a connection failure from
     * {@link com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener#onConnectionFailed(ConnectionResult)}
     *
     * @param activity the Activity trying to resolve the connection failure.
     * @param client the GoogleApiClient instance of the Activity (unused).
     * @param result the ConnectionResult received by the Activity.
     * @param requestCode a request code which the calling Activity can use to identify the result of this resolution.
     * @param fallbackErrorMessage unused.
     * @return true if a resolution was started, false otherwise.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        // Only a failure that carries a resolution can be acted on. Any other failure is logged
        // and reported as false.
        if (result.hasResolution()) {
            try {
                // The resolution result comes back to the activity's onActivityResult with this
                // requestCode.
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.
                return false;
            }
        } else {
            // The error code is only logged here. The caller must handle the false return.
            Log.d("GoogleGameService", "Cannot resolve game service connection error " + result.getErrorCode());
            return false;
        }
    }
}
