/*
 * Tests the activity's device calls and the NativeUI dialogs by checking the messages each call
 * sends, read back with sent under the callback name. Bluetooth and permission requests are driven
 * to their end by feeding the system's answer back to the activity, either as an activity result
 * or through onRequestPermissionsResult. This lets each request's success, failure or split answer
 * be checked. Dialogs are answered by clicking a button on the latest dialog shown.
 */
package com.raldetra.unitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.raldetra.guzv3.NativePluginsActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartAndDevicesTest extends PluginTestBase {

    @Test
    public void launcherStartsThePluginActivity() {
        // The base launches the launcher activity. It must be NativePluginsActivity and must stay
        // open rather than finish straight away.
        assertEquals(NativePluginsActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bluetoothStateAndEnableRequest() {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Robolectric's adapter is switched off so that IsBluetoothEnabled has a false state to
        // report.
        shadowOf(adapter).setEnabled(false);
        assertFalse(activity.IsBluetoothEnabled());

        activity.RequestBluetooth();
        // RequestBluetooth starts the system's enable screen for a result. The test takes that
        // intent and returns RESULT_OK to it, which must send exactly one success message.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(1, sent("OnRequestBluetoothSuccess").size());

        activity.RequestBluetooth();
        // A canceled answer to a second request must send exactly one failure message.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, sent("OnRequestBluetoothFailed").size());

        shadowOf(adapter).setEnabled(true);
        assertTrue(activity.IsBluetoothEnabled());
    }

    @Test
    public void permissionsAlreadyGrantedAreAnsweredAtOnce() throws Exception {
        // With the permission already granted, the answer is sent at once without a system
        // request, and ungranted is an empty array.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.RequestRuntimePermissions(new String[]{Manifest.permission.CAMERA});
        JSONObject answer = new JSONObject(sent("OnRequestPermissionsFinished").get(0));
        assertEquals("[\"android.permission.CAMERA\"]", answer.getJSONArray("granted").toString());
        assertEquals(0, answer.getJSONArray("ungranted").length());
    }

    @Test
    public void askedPermissionsAreSplitByTheAnswer() throws Exception {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        activity.RequestRuntimePermissions(asked);
        // Nothing is sent until the system answers, and the request must carry the permissions in
        // the order they were asked.
        assertTrue(sent("OnRequestPermissionsFinished").isEmpty());
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Results pair with permissions by position: CAMERA with GRANTED and RECORD_AUDIO with
        // DENIED give granted [CAMERA] and ungranted [RECORD_AUDIO].
        activity.onRequestPermissionsResult(NativePluginActivity.RC_REQUEST_PERMISSIONS, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        JSONObject answer = new JSONObject(sent("OnRequestPermissionsFinished").get(0));
        assertEquals("[\"android.permission.CAMERA\"]", answer.getJSONArray("granted").toString());
        assertEquals("[\"android.permission.RECORD_AUDIO\"]", answer.getJSONArray("ungranted").toString());
    }

    @Test
    public void eachDialogButtonSendsItsOwnId() {
        // Each button sends its own id as a string. OK sends 7, No on the two-button dialog sends
        // 22, and Later, the neutral third button, sends 33, all in click order.
        NativeUI.AlertDialog1(activity, "Title", "Message", "OK", 7);
        click(DialogInterface.BUTTON_POSITIVE);

        NativeUI.AlertDialog2(activity, "Title", "Message", "Yes", "No", 21, 22);
        click(DialogInterface.BUTTON_NEGATIVE);

        NativeUI.AlertDialog3(activity, "Title", "Message", "Yes", "No", "Later", 31, 32, 33);
        click(DialogInterface.BUTTON_NEUTRAL);

        assertEquals(Arrays.asList("7", "22", "33"), sent(NativeUI.callbackAlertDialogButtonClicked));
    }

    @Test
    public void dialogWithoutTitleStillShows() {
        // An empty title must not stop the dialog from showing.
        NativeUI.AlertDialog2(activity, "", "Message", "Yes", "No", 1, 2);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("1"), sent(NativeUI.callbackAlertDialogButtonClicked));
    }

    /**
     * Requires the latest dialog to be showing and clicks the given button. It then idles the main
     * looper so the click's message has been sent before the caller checks.
     */
    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
