package com.raldetra.unitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.raldetra.guzv3.NativePluginsActivity;
import com.raldetra.unitynativeplugin.services.GcmService;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends PluginTestBase {

    @Test
    public void registrationAndUnregistration() throws Exception {
        activity.registerGCM("1234");
        assertFalse(await(NativePluginActivity.sCallbackPushRegistrationSuccess).isEmpty());
        activity.unregisterGCM("1234");
        await(NativePluginActivity.sCallbackPushUnregistrationSuccess);
        activity.registerGCM("");
        await(NativePluginActivity.sCallbackPushRegistrationFailed);
    }

    @Test
    public void pushWhileTheAppIsInFrontReachesUnity() throws Exception {
        deliverPush(activity.getPackageName(), "{\"title\":\"Hi\"}");
        JSONObject push = new JSONObject(await(NativePluginActivity.sCallbackPushMessageReceived));
        assertEquals("{\"title\":\"Hi\"}", push.getString("message"));
        assertEquals("gold", push.getString("reward"));
    }

    @Test
    public void pushWhileAnotherAppIsInFrontIsNotified() throws Exception {
        deliverPush("com.example.other", "{\"title\":\"Hi\",\"message\":\"Come back\",\"type\":5}");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NativePluginsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(sent(NativePluginActivity.sCallbackPushMessageReceived).isEmpty());
    }

    /** Plays GCM's part: a push reaches GcmService while the given app's task is on top. */
    private void deliverPush(String topPackage, String message) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(topPackage, topPackage + ".Main");
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234").putExtra("message", message).putExtra("reward", "gold");
        Robolectric.buildService(GcmService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
