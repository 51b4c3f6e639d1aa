/*
 * Turns each incoming push bundle into either an in-app broadcast or a status-bar notification,
 * depending on whether this process is in the foreground. onMessageReceived passes the bundle
 * straight to showNotification. In the notification path, the "message" extra is read as a JSON
 * object whose optional fields set the text, sound, lights, vibration and notification id. Tapping
 * the notification opens the package's launch activity.
 */
package com.raldetra.unitynativeplugin.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming pushes. If this app is in front, the payload is rebroadcast inside the
 * app. Otherwise it is shown as a system notification.
 */
public class GcmService extends GcmListenerService {

    /**
     * The deleted-message, sent and send-error callbacks are left empty, so those events are
     * dropped.
     */
    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The sender id is ignored, so every push takes the same path whatever its origin.
        showNotification(data);
    }

    private void showNotification(Bundle data) {
        ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
        // This process's importance, read below, tells whether one of its activities is in front.
        ActivityManager.getMyMemoryState(appProcess);
        // Debug logging only: it prints the message and each extra's key name, and nothing here
        // changes what is shown.
        Log.d("PUSH_TEST", "Received Push " + data.getString("message"));
        Set<String> keys = data.keySet();
        Log.d("PUSH_TEST", "Received Push : count " + keys.size());
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            Log.d("PUSH_TEST", "Received Push : bundle " + it.next());
        }
        // app in foreground: hand the push to the running app instead of notifying
        if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            Intent intent = new Intent();
            intent.putExtras(data);
            intent.setAction("com.raldetra.unitynativeplugin.PUSH_RECEIVE");
            // Limiting the broadcast to this package means only receivers inside the app get the
            // push extras.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        else{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            try {
                String message = data.getString("message");
                JSONObject jobj;
                // A missing message becomes an empty object, so every opt lookup below returns its
                // default: empty strings, false, 0, and null for the pattern. A message that is
                // not valid JSON throws and skips the notification entirely.
                if (message == null)
                    jobj = new JSONObject();
                else
                    jobj = new JSONObject(message);
                // The icon is looked up by drawable name in a fixed package rather than through a
                // compiled resource id.
                builder.setSmallIcon(this.getResources().getIdentifier("ic_push", "drawable", "com.raldetra.guzv3"));
                builder.setColor(0xff123456);
                builder.setContentTitle(jobj.optString("title"));
                builder.setSubText(jobj.optString("subtext"));
                builder.setTicker(jobj.optString("ticker"));
                builder.setExtras(data);

                builder.setContentText(jobj.optString("message"));

                // get package name to launch Activity class
                String packageName = getPackageName();

                ComponentName componentName = getPackageManager()
                        .getLaunchIntentForPackage(packageName).getComponent();

                // get launched activity class name
                String activityName = componentName.getClassName();

                Class<?> launchedClass = null;
                try {
                    launchedClass = Class.forName(activityName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                // launched action
                Intent resultIntent = new Intent(this, launchedClass);

                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                // PendingIntent, updated in place rather than created anew.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);

                builder.setAutoCancel(true);
                Notification notification = builder.build();
                // The defaults flags are OR'd onto the already built notification, so sound,
                // lights and vibration are each switched on independently.
                if (jobj.optBoolean("sound"))
                    notification.defaults |= Notification.DEFAULT_SOUND;

                if (jobj.optBoolean("lights"))
                    notification.defaults |= Notification.DEFAULT_LIGHTS;

                if (jobj.optBoolean("vibrate")) {
                    JSONArray vibrateArray = jobj.optJSONArray("vibratePattern");
                    if (vibrateArray != null) {
                        // Example: vibratePattern [0, 300, 200, 300] becomes {0, 300, 200, 300}. A
                        // non-numeric entry reads as 0 through optLong, and an empty array falls
                        // back to the default vibration.
                        long[] vibrate = new long[vibrateArray.length()];
                        for (int i = 0; i < vibrateArray.length(); i++) {
                            vibrate[i] = vibrateArray.optLong(i);
                        }

                        if (vibrate.length > 0)
                            notification.vibrate = vibrate;
                        else
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                    } else
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The "type" field is the notification id, so a new push of the same type replaces
                // the one already shown. When the field is absent, the id is 0.
                notificationManager.notify(jobj.optInt("type"), notification);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMessageSent(String msgId) {
    }

    @Override
    public void onSendError(String msgId, String error) {
    }
}
