/*
 * Tests push handling in three parts: registering and unregistering a sender through the activity,
 * a push that arrives while the app is in front, and a push that arrives while it is backgrounded
 * or closed. deliverPush sets the process and task lists that the ActivityManager reports. It then
 * starts GcmService with a RECEIVE intent and idles the main looper, so the assertions run after
 * anything the handling posted. A foreground push is expected as JSON on the message-received
 * callback. A background push is expected as a notification instead, with nothing sent to Unity.
 */
package com.raldetra.unitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.raldetra.guzv3.NativePluginsActivity;
import com.raldetra.unitynativeplugin.services.GcmService;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;

public class PushTest extends PluginTestBase {

    @Test
    public void registrationAndUnregistration() throws Exception {
        activity.registerGCM("1234");
        assertFalse(await(NativePluginActivity.sCallbackPushRegistrationSuccess).isEmpty());
        activity.unregisterGCM("1234");
        await(NativePluginActivity.sCallbackPushUnregistrationSuccess);
        // The same calls with an empty sender id must end in the registration-failed callback
        // rather than in success.
        activity.registerGCM("");
        await(NativePluginActivity.sCallbackPushRegistrationFailed);
    }

    @Test
    public void pushWhileTheAppIsInFrontReachesUnity() throws Exception {
        deliverPush(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, true, "{\"title\":\"Hi\"}");
        // Every extra except "from" is expected as a key of the JSON sent to Unity, because the
        // listener strips "from" before handing the data on. So both the raw message string and
        // reward come back.
        JSONObject push = new JSONObject(await(NativePluginActivity.sCallbackPushMessageReceived));
        assertEquals("{\"title\":\"Hi\"}", push.getString("message"));
        assertEquals("gold", push.getString("reward"));
    }

    @Test
    public void pushWhileTheAppIsInTheBackgroundIsNotified() throws Exception {
        // The platform lists only this app's own tasks, here one left in the background
        deliverPush(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED, true, "{\"title\":\"Hi\",\"message\":\"Come back\",\"type\":5}");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is expected to be the type field of the message JSON, 5 here, while
        // the title and text come from that JSON's title and message fields.
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NativePluginsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A backgrounded app gets only the notification; nothing reaches Unity's push callback.
        assertTrue(sent(NativePluginActivity.sCallbackPushMessageReceived).isEmpty());
        // After the app was closed it has no task at all
        deliverPush(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED, false, "{\"title\":\"Again\",\"type\":6}");
        // With an empty task list the push still becomes a notification, here under id 6, even
        // though the message JSON has no message field.
        assertEquals("Again", shadowOf(manager).getNotification(6).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Plays GCM's part: a push reaches GcmService while this app's process has the given importance. */
    private void deliverPush(int importance, boolean hasTask, String message) {
        // The process is built with this package and this pid, so that a lookup of the app's own
        // process finds it and reads the given importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        ShadowActivityManager manager = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
        manager.setProcesses(Collections.singletonList(process));
        // An empty task list represents an app with no task at all, as after it was closed.
        manager.setTasks(hasTask ? Collections.singletonList(task) : Collections.<ActivityManager.RunningTaskInfo>emptyList());
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234").putExtra("message", message).putExtra("reward", "gold");
        // Flags 0 and startId 1: the listener dispatches the RECEIVE intent to onMessageReceived
        // and then stops itself with that id.
        Robolectric.buildService(GcmService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
