/*
 * Shared helpers that start the app under Robolectric and drive it. They point the app's HTTP
 * setting at the server, launch through StartActivity to the console, run the main looper until a
 * condition holds, follow started activities, hold AsyncTasks and fake the address book. Tests
 * call server() first, then console() or launch(), and reset() from @After. reset() waits out the
 * app's threads and clears the listed singletons and RFCOMM sockets, so each test starts fresh.
 */
package com.raltevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.raltevex.activity.MainActivity;
import com.raltevex.activity.StartActivity;
import com.raltevex.cbip.R;

import gaia.device.ShadowRfcommDevice;
import it.dravelia.midland.MidlandClient;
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

    /**
     * Only static helpers; the class has no instances.
     */
    private TestApp() {
    }

    /** The server of the running stand-in engine, with the app's HTTP setting pointed at it. */
    public static Server server() {
        // commit rather than apply writes the setting at once, so the app launched next already
        // reads the server's address.
        Server server = Server.get();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.httpBase()).commit();
        return server;
    }

    /** Starts the app from the launcher with the call permissions granted. */
    public static StartActivity launch() {
        // The permissions are granted before the activity is built, so the launch runs with them
        // already held.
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
        return consoleController(server).get();
    }

    /** As console, with the controller that pauses, resumes or destroys it. */
    public static ActivityController<MainActivity> consoleController(Server server) {
        // The account is "Tester" with id 107, in groups 5001 and 5002; the launch must then start
        // MainActivity, or followed fails the test.
        server.addAccount("Tester", 107, 5001, 5002);
        ActivityController<MainActivity> main = followed(launch(), MainActivity.class);
        idle();
        return main;
    }

    /** Runs the main looper, waiting for other threads (HTTP, tasks), until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // The deadline is 5 s of wall-clock time. The condition is tested after each looper pass,
        // and the 5 ms sleeps let HTTP and task threads post their results. On timeout the method
        // returns false, so () -> false makes a plain 5 s wait.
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
        // Runs only what is due now; delayed posts need idleFor to move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the given one started, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return followed(from, expected).get();
    }

    /** As follow, with the controller of the opened activity. */
    public static <T extends Activity> ActivityController<T> followed(Activity from, Class<T> expected) {
        // Taking the next started intent consumes it, so successive calls see successive starts;
        // setup then runs the activity through create, start and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Runs the step with the app's AsyncTasks held, then lets them run: a request still going when it ends. */
    public static <T> T withTasksHeld(Supplier<T> step) {
        List<Runnable> held = new ArrayList<>();
        // While the executor is overridden, each AsyncTask's work is added to held instead of
        // running, so the step sees its requests still going.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T result = step.get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The override is cleared before the held work goes to the real pool, and the result is
        // returned without waiting for that work.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        return result;
    }

    /** Whether the app's client still holds this listener (a destroyed screen's must be gone). */
    public static boolean listening(Object listener) {
        // Reads MidlandClient's private listeners list by reflection, so a renamed field fails
        // here.
        return ReflectionHelpers.<List<?>>getField(MidlandClient.getInstance(), "listeners").contains(listener);
    }

    /** Opens the drawer, taps the row and closes the drawer, then opens the screen it starts. */
    public static <T extends Activity> T open(MainActivity main, int id, Class<T> screen) {
        DrawerLayout drawer = main.findViewById(R.id.mainLayout);
        ListView rows = main.findViewById(R.id.list_navigation_drawer);
        // Earlier starts are cleared so that follow sees only what the tap starts.
        shadowOf(main).clearNextStartedActivities();
        drawer.openDrawer(Gravity.LEFT, false);
        // Every row with a matching id is clicked; with no match nothing starts and follow fails.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemIdAtPosition(i) == id) {
                rows.performItemClick(null, i, id);
            }
        }
        drawer.closeDrawer(Gravity.LEFT, false);
        idle();
        T opened = follow(main, screen);
        idle();
        return opened;
    }

    /** Runs the clock on in 50 ms steps, leaving the image loader's threads time, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition) {
        // Takes at most 40 steps of 50 ms, so 2 s of looper time, each with a 10 ms real sleep;
        // the condition is read once more at the end for the result.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * The phone's address book holds these numbers, and the app may read it: at start it sends them
     * hashed (400) and the server makes their users the account's contacts.
     */
    public static void addressBook(String... phones) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Each number is also used as its own display name.
        MatrixCursor cursor = new MatrixCursor(new String[] { Phone.NUMBER, Phone.DISPLAY_NAME });
        for (String phone : phones) {
            cursor.addRow(new Object[] { phone, phone });
        }
        // The provider answers every query, whatever its URI, projection or selection, with this
        // one cursor object; inserts, updates and deletes change nothing.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    public static void reset() throws ReflectiveOperationException {
        // The app's requests still going end in their own test: a result that came later would run
        // in the next test's setup, before its application exists.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 5 s for the AsyncTask pool to have no running or queued task and for the
        // main looper to be idle.
        idleUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
        for (String name : SINGLETONS) {
            // Each listed class must declare a static field named instance; otherwise this throws,
            // and the classes after it keep their instances.
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Empties the static socket collection that ShadowRfcommDevice keeps between tests.
        ShadowRfcommDevice.SOCKETS.clear();
    }
}
