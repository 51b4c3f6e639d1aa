/*
 * Calls the plug-in as Unity's scripts would, in one pass over Bluetooth, permissions, a
 * two-button dialog, billing setup with a product query, and WeChat login. It checks nothing
 * beyond waiting for billing setup; its result is the printed output.
 */
package com.raldetra.unitynativeplugin;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.android.vending.billing.InMemoryBillingStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part and no more: the app's launcher activity is up (PluginTestBase launches it
 * under Robolectric), the plug-in is called as Unity's scripts call it, and every message that
 * reached Unity is printed. Run it with: mvn -q test -Dtest=UnityHostExample
 */
public class UnityHostExample extends PluginTestBase {

    @Test
    public void unityCallsThePlugin() throws Exception {
        System.out.println("IsBluetoothEnabled() = " + activity.IsBluetoothEnabled());

        String[] permissions = {Manifest.permission.CAMERA};
        activity.RequestRuntimePermissions(permissions);
        // The system's permission dialog, answered by the user
        activity.onRequestPermissionsResult(NativePluginActivity.RC_REQUEST_PERMISSIONS, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        NativeUI.AlertDialog2(activity, "Quit?", "Leave the game?", "Yes", "No", 1, 2);
        // Clicking No should send id 2. Idling the main looper lets that message be sent before
        // the log is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The store app is on this device, with one product
        InMemoryBillingStore store = installStore();
        store.addProduct("gem", "inapp", "{\"productId\":\"gem\",\"price\":\"$0.99\"}");
        // Setup must finish before the product query, so the test waits for the setup callback
        // first.
        NativeIab.init(activity, NativeIab.base64Key);
        await(NativeIab.callbackSetupFinished);
        // The query type matches the catalogue's inapp entry, so gem's details are the ones
        // returned.
        NativeIab.getSkuDetails("inapp", new String[]{"gem"});

        activity.wxLogin("YOUR_WECHAT_APP_ID");
        // Prints whatever wxLogin showed as a toast, or null if it showed none.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        // Each UnitySendMessage call becomes a log line under this tag, in the form object.method:
        // message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity <- " + item.msg);
        }
    }
}
