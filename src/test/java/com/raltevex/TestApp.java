package com.raltevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import com.raltevex.activity.MainActivity;
import com.raltevex.activity.StartActivity;

import it.dravelia.midland.server.Server;

/**
 * Runs the app as the launcher does, against the stand-in engine and server.
 */
public final class TestApp {

    // The app's process-wide singletons: Robolectric makes a new MainApp for every test but keeps
    // statics, so they are dropped after each test and the next MainApp creates them again.
    private static final String[] SINGLETONS = {
            "it.dravelia.midland.MidlandClient", "com.raltevex.mainapp.dualwatch.DualWatchManager",
            "com.raltevex.mainapp.AudioVolumeSettings", "com.raltevex.mainapp.BluetoothScoManager",
            "com.raltevex.mainapp.smsretriever.SmsRetrieverManager", "com.raltevex.mainapp.TalkManager",
            "com.raltevex.mainapp.VibrationManager", "app.contact.GroupManager", "app.message.MessageManager",
            "app.advert.AdvertManager", "app.integrity.IntegrityChecker" };

    private TestApp() {
    }

    /** The server of the running stand-in engine, with the app's HTTP setting pointed at it. */
    public static Server server() {
        Server server = Server.get();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.httpBase()).commit();
        return server;
    }

    /** Starts the app from the launcher with the call permissions granted. */
    public static StartActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        return start;
    }

    /**
     * Starts the app from the launcher with a known account in groups 5001 (current) and 5002, the
     * call permissions granted, and returns the console it opens.
     */
    public static MainActivity console(Server server) {
        server.addAccount("Tester", 107, 5001, 5002);
        MainActivity main = follow(launch(), MainActivity.class);
        idle();
        return main;
    }

    /** Runs the main looper, waiting for other threads (HTTP, tasks), until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the given one started, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static void reset() throws ReflectiveOperationException {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
