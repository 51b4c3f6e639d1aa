/*
 * Tests how the activity reports game service connections to Unity, driving
 * GoogleApiConnectionListener by hand. Under Robolectric a real connection attempt fails with
 * SERVICE_INVALID, and the tests expect that code wherever a connect is made. A sign-in resolution
 * must be started with RC_SIGN_IN. A canceled result reports its result code, while an OK result
 * leads to another connection attempt and its failure.
 */
package com.raldetra.unitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.raldetra.unitynativeplugin.listeners.GoogleApiConnectionListener;

import java.util.Arrays;

import org.junit.Test;

public class GameServiceTest extends PluginTestBase {
    /**
     * Failure messages carry the error code as a decimal string.
     */
    static final String FAILED = NativePluginActivity.sCallbackGameServiceConnectionFailed;

    @Test
    public void connectWithoutPlayServicesFailsWithTheClientsError() throws Exception {
        activity.gameServiceConnect();
        assertEquals(String.valueOf(ConnectionResult.SERVICE_INVALID), await(FAILED));
    }

    @Test
    public void resolutionIsStartedAndItsResultHandled() throws Exception {
        GoogleApiConnectionListener listener = new GoogleApiConnectionListener(activity);
        PendingIntent signIn = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        ConnectionResult signInRequired = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);

        listener.onConnectionFailed(signInRequired);
        // The resolution's pending intent was started for a result with the sign-in request code.
        assertEquals(NativePluginActivity.RC_SIGN_IN, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(NativePluginActivity.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        // A canceled resolution reports the value of RESULT_CANCELED as the failure.
        assertEquals(Arrays.asList(String.valueOf(Activity.RESULT_CANCELED)), sent(FAILED));

        // Resolved: the client connects again, and here fails again with its own error.
        listener.onConnectionFailed(signInRequired);
        shadowOf(activity).callOnActivityResult(NativePluginActivity.RC_SIGN_IN, Activity.RESULT_OK, null);
        // The second failure message comes from the reconnect, so await waits for a count of two.
        assertEquals(String.valueOf(ConnectionResult.SERVICE_INVALID), await(FAILED, 2));
    }

    @Test
    public void connectedAndSuspendedConnection() throws Exception {
        GoogleApiConnectionListener listener = new GoogleApiConnectionListener(activity);
        listener.onConnected(null);
        assertEquals(1, sent(NativePluginActivity.sCallbackGameServiceConnected).size());

        // A suspension is followed by a failure message carrying the connection attempt's error.
        listener.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        assertEquals(String.valueOf(ConnectionResult.SERVICE_INVALID), await(FAILED));
    }
}
