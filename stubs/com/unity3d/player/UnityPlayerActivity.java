package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity (not served, not rebuilt): a plain Activity with no
 * player view.
 */
public class UnityPlayerActivity extends Activity {
}
