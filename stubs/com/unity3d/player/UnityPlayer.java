/*
 * No lookup happens, so an unknown object or method is logged like any other.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player, the host that loads this plug-in (not served, not
 * rebuilt). UnitySendMessage logs each message under the tag "Unity" instead of delivering it to a
 * scene's object.
 */
public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
