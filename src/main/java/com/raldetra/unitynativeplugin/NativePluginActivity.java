/*
 * Acts as the Unity activity and as the bridge between Unity and Android services: Unity calls its
 * public methods, and results go back as messages to the NativeObjectControl object through
 * Callback. It covers Bluetooth enabling, runtime permission requests, Google Play game services
 * sign-in, push token registration through InstanceIdHelper, and push messages broadcast while the
 * activity is alive. Flows that open another screen finish in onActivityResult or
 * onRequestPermissionsResult, which match the request code and send the matching callback.
 * Permission results and the sign-in resolution flag sit in static fields shared across instances
 * between a request and its answer.
 */
package com.raldetra.unitynativeplugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.raldetra.unitynativeplugin.listeners.GoogleApiConnectionListener;
import com.raldetra.unitynativeplugin.util.BaseGameUtils;
import com.raldetra.unitynativeplugin.util.InstanceIdHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要的插件类，通过这个类，Unity可以和Android相互通信
 */
public class NativePluginActivity extends UnityPlayerActivity {
    public static final String sCallbackObject = "NativeObjectControl";
    // callbacks
    public static final String sCallbackRequestBluetoothSuccess = "OnRequestBluetoothSuccess";
    public static final String sCallbackRequestBluetoothFailed = "OnRequestBluetoothFailed";
    public static final String sCallbackRequestRuntimePermissionsFinished = "OnRequestPermissionsFinished";

    public static final String sCallbackGameServiceConnected = "OnGameServiceConnected";
    public static final String sCallbackGameServiceConnectionFailed = "OnGameServiceConnectionFailed";
    public static final String sCallbackGameServiceAchievementsNotAvailable = "OnAchievementsNotAvailable";

    public static final String sCallbackPushMessageReceived = "OnPushMessageReceived";
    public static final String sCallbackPushRegistrationFailed = "OnPushRegistrationFailed";
    public static final String sCallbackPushRegistrationSuccess = "OnPushRegistrationSuccess";
    public static final String sCallbackPushRegistrationTokenChanged = "OnPushRegistrationTokenChanged";
    public static final String sCallbackPushUnregistrationFailed = "OnPushUnregistrationFailed";
    public static final String sCallbackPushUnregistrationSuccess = "OnPushUnregistrationSuccess";

    /**
     * Request codes checked in onActivityResult and onRequestPermissionsResult; codes not handled
     * there are ignored.
     */
    static final int RC_REQUEST_BLUETOOTH = 1;
    static final int RC_REQUEST_PERMISSIONS = 10;

    // results of the runtime permissions request
    static HashMap<String, Boolean> runtimePermissions;

    // request codes we use when invoking an external activity
    final static int RC_UNUSED = 5001;
    final static int RC_SIGN_IN = 9001;
    /**
     * Purchase flows must be started with this code for their result to be passed to NativeIab.
     */
    final static int RC_IAB_REQUEST = 100;
    final static int RC_RESOLVE = 5000;
    final static int RC_GOOGLE_SERVICES_REQUEST = 1000;

    // Debug tag, for logging
    static final String TAG_GAME_SERVICE = "GoogleGameService";

    /**
     * True while a sign-in resolution is running; set by gameServiceResolveConnection and cleared
     * when the RC_SIGN_IN result arrives.
     */
    static boolean mResolvingConnectionFailure = false;

    /**
     * Built on the first gameServiceConnect and reused afterwards.
     */
    GoogleApiClient mGoogleApiClient;

    /**
     * GcmService's in-app broadcast of a push that came while the app is in front; its extras go
     * to Unity as one JSON object.
     */
    final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject json = new JSONObject();
            Bundle extras = intent.getExtras();
            // Each extra becomes one key of the JSON object, with JSONObject.wrap turning
            // collections, arrays and maps into JSON values.
            for (String key : extras.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(extras.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Callback(sCallbackObject, sCallbackPushMessageReceived, json.toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the activity's whole lifetime and removed in onDestroy, so pushes
        // broadcast while it is not alive are not forwarded by this receiver.
        registerReceiver(mPushReceiver, new IntentFilter("com.raldetra.unitynativeplugin.PUSH_RECEIVE"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mPushReceiver);
        super.onDestroy();
    }

    public void Callback(String object, String method, String message) {
        UnityPlayer.UnitySendMessage(object, method, message);
    }

    /**
     * Turns the number into text, so an error code of 4 reaches Unity as "4".
     */
    public void Callback(String object, String method, int message) {
        Callback(object, method, String.valueOf(message));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_REQUEST_BLUETOOTH:
                // Success or failure depends only on the result code, and the message is always
                // empty.
                Callback(sCallbackObject, resultCode == Activity.RESULT_OK ? sCallbackRequestBluetoothSuccess : sCallbackRequestBluetoothFailed, "");
                break;
            case RC_IAB_REQUEST:
                NativeIab.handleActivityResult(requestCode, resultCode, data);
                break;
            case RC_SIGN_IN:
                // The resolution has ended; a failed or canceled one sends its result code.
                mResolvingConnectionFailure = false;
                if (resultCode == Activity.RESULT_OK) {
                    gameServiceConnect();
                } else {
                    Callback(sCallbackObject, sCallbackGameServiceConnectionFailed, resultCode);
                }
                break;
        }
    }

    /**
     * Connects to Google Play game services; the outcome reaches Unity through the
     * GoogleApiConnectionListener.
     */
    public void gameServiceConnect() {
        // The client is built once; later calls only reconnect it.
        if (mGoogleApiClient == null) {
            GoogleApiConnectionListener listener = new GoogleApiConnectionListener(this);
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(listener)
                    .addOnConnectionFailedListener(listener)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .build();
        }
        mGoogleApiClient.connect();
    }

    public void gameServiceResolveConnection(ConnectionResult connectionResult) {
        if (mResolvingConnectionFailure) {
            return;
        }
        // A true result keeps the flag set, so later failures are ignored until onActivityResult
        // handles RC_SIGN_IN and clears it; a false result reports the error code to Unity right
        // away.
        mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult,
                RC_SIGN_IN, "Game service connection failed");
        if (!mResolvingConnectionFailure) {
            Log.d(TAG_GAME_SERVICE, "Game service connection failed: " + connectionResult);
            Callback(sCallbackObject, sCallbackGameServiceConnectionFailed, connectionResult.getErrorCode());
        }
    }

    public void registerGCM(String senderId) {
        // Token retrieval runs in the background with scope GCM, and nothing is returned here.
        new InstanceIdHelper(this).getTokenInBackground(senderId, "GCM", null);
    }

    public void unregisterGCM(String senderId) {
        new InstanceIdHelper(this).deleteTokenInBackground(senderId, "GCM");
    }

    /**
     * Sends the token itself as the message; the other three outcome methods send an empty
     * message.
     */
    public void registerGCMSuccess(String token) {
        Callback(sCallbackObject, sCallbackPushRegistrationSuccess, token);
    }

    public void registerGCMFailed() {
        Callback(sCallbackObject, sCallbackPushRegistrationFailed, "");
    }

    public void unregisterGCMSuccess() {
        Callback(sCallbackObject, sCallbackPushUnregistrationSuccess, "");
    }

    public void unregisterGCMFailed() {
        Callback(sCallbackObject, sCallbackPushUnregistrationFailed, "");
    }

    /**
     * RequestBluetooth 请求开启蓝牙权限
     */
    public void RequestBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // When Bluetooth is off, the system enable screen opens with RC_REQUEST_BLUETOOTH and its
        // answer is reported from onActivityResult; when it is already on, nothing happens and no
        // callback is sent.
        if (adapter == null || !adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, RC_REQUEST_BLUETOOTH);
        }
    }

    /**
     * IsBluetoothEnabled 检测蓝牙权限是否开启
     *
     * @return boolean Enabled? true : false
     */
    public boolean IsBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // A device without an adapter counts as disabled.
        return (adapter != null && adapter.isEnabled());
    }

    /**
     * RequestRuntimePermissions  请求runtime权限。
     *
     * @param permissions The permissions to request
     */
    public void RequestRuntimePermissions(String[] permissions) {
        Log.i("GuzworldActivity", "RequestRuntimePermissions, count = " + permissions.length);
        // A fresh result map is started on each call, so the results of an earlier unfinished
        // request are dropped.
        runtimePermissions = new HashMap<String, Boolean>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissionsToRequest = new ArrayList<String>();
            for (String p : permissions) {
                Log.i("GuzAct", "s = " + p);
                // Every permission is recorded, granted or not, and only the missing ones are
                // asked for; e.g. with CAMERA granted and RECORD_AUDIO not, only RECORD_AUDIO is
                // requested and the final report lists both.
                Boolean granted = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
                runtimePermissions.put(p, granted);
                if (!granted) {
                    permissionsToRequest.add(p);
                }
            }

            if (permissionsToRequest.size() == 0) {
                // no need to request any permission
                requestRuntimePermissionsFinished();
            } else {
                // request all needed permissions
                Log.i("GuzAct", "let's request permission");
                // The answer arrives later in onRequestPermissionsResult with
                // RC_REQUEST_PERMISSIONS.
                ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), RC_REQUEST_PERMISSIONS);
            }

        } else {
            // pre-Marshmallow
            for (String p : permissions) {
                // Before Android M, permissions are granted at install time, so each one is
                // reported as granted.
                runtimePermissions.put(p, true);
            }
            requestRuntimePermissionsFinished();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RC_REQUEST_PERMISSIONS:
                for (int i = 0; i < permissions.length; i++) {
                    // Results overwrite the false entries stored before the request, matched by
                    // index; if the arrays come back empty, the entries stay false and are
                    // reported as ungranted.
                    runtimePermissions.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
                requestRuntimePermissionsFinished();
                break;
            default:
                // Other request codes are left alone and send no callback.
                return;
        }
    }

    /**
     * Splits the map into two JSON arrays and sends them as {"granted":[...],"ungranted":[...]};
     * array order follows HashMap iteration, not the order requested.
     */
    public void requestRuntimePermissionsFinished() {
        JSONArray grantedPermissions = new JSONArray();
        JSONArray ungrantedPermissions = new JSONArray();
        Iterator<Map.Entry<String, Boolean>> i = runtimePermissions.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Boolean> pair = i.next();
            if (pair.getValue()) {
                grantedPermissions.put(pair.getKey());
            } else {
                ungrantedPermissions.put(pair.getKey());
            }
            // Removing each entry leaves the map empty, so a repeat call without a new request
            // reports two empty arrays.
            i.remove(); // avoids a ConcurrentModificationException
        }

        JSONObject json = new JSONObject();
        try {
            json.put("granted", grantedPermissions);
            json.put("ungranted", ungrantedPermissions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Goes straight to UnityPlayer rather than through Callback, and reaches the same object.
        UnityPlayer.UnitySendMessage(sCallbackObject, sCallbackRequestRuntimePermissionsFinished, json.toString());
    }

}
