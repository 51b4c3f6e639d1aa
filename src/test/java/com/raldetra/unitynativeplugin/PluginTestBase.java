/*
 * Base class for the Robolectric tests. Before each test it resets NativeIab's static state, then
 * starts the app's launcher activity through its full lifecycle. installStore registers an
 * in-memory billing service, so IabHelper's bind intent resolves and binds to it. Messages to
 * Unity are read back from the log under UnityPlayer.TAG as "object.method: message"; sent filters
 * them by method, and await idles the main looper until enough of them have arrived.
 */
package com.raldetra.unitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.InMemoryBillingStore;
import com.raldetra.guzv3.NativePluginsActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launches the app's launcher activity as Android does and reads what reached the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    /**
     * Lets tests drive the lifecycle, as pause().resume() does in the login tests.
     */
    protected ActivityController<NativePluginsActivity> controller;
    protected NativePluginsActivity activity;

    @Before
    public void launch() throws Exception {
        // The plug-in keeps its state in statics, which outlive each test's application.
        for (Field f : NativeIab.class.getDeclaredFields()) {
            // Resets only NativeIab's non-final statics, setting booleans to false and everything
            // else to null. No setAccessible call is made, so these fields must be accessible from
            // this package and must be of boolean or reference type.
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.set(null, f.getType() == boolean.class ? false : null);
            }
        }
        // This flag is static in NativePluginActivity, so it is cleared separately.
        NativePluginActivity.mResolvingConnectionFailure = false;
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume before any test code runs.
        controller = Robolectric.buildActivity(NativePluginsActivity.class, launcher).setup();
        activity = controller.get();
    }

    /** Plays the store app's part: its billing service answers IabHelper's bind intent. */
    protected InMemoryBillingStore installStore() throws Exception {
        Application app = activity.getApplication();
        InMemoryBillingStore store = new InMemoryBillingStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // Registering the service and an intent filter for the bind action makes
        // queryIntentServices in startSetup non-empty; the next line then hands the store to
        // bindService as the binder.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
        return store;
    }

    /** The messages sent to Unity's object for this callback, in order. */
    protected static List<String> sent(String method) {
        // Each log message reads "object.method: message"; the prefix is stripped, so only the
        // message remains.
        String prefix = NativePluginActivity.sCallbackObject + "." + method + ": ";
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    /** Idles the main looper until background work has sent this callback; its last message. */
    protected static String await(String method) throws InterruptedException {
        return await(method, 1);
    }

    /** Idles the main looper until this callback has been sent count times; the last message. */
    protected static String await(String method, int count) throws InterruptedException {
        // Background tasks get up to ten seconds; after that, the count assertion fails with the
        // method's name.
        long end = System.currentTimeMillis() + 10000;
        while (sent(method).size() < count && System.currentTimeMillis() < end) {
            // AsyncTask results and service connections post to the main looper, which runs here
            // only when idled.
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        List<String> messages = sent(method);
        // Exactly count messages must have arrived; more than that also fails.
        assertEquals(method + " sent", count, messages.size());
        return messages.get(count - 1);
    }
}
