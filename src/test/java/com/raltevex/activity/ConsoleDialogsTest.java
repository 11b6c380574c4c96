/*
 * Robolectric tests for the dialogs the console raises on its own: the accessory's low-battery
 * warning, which arrives as a gaia_event broadcast, and the one-time accessory notice whose close
 * button asks for the battery-optimisation exemption. lowBattery sends the broadcast through the
 * application and idles, and dialog finds a DialogFragment by tag, failing with the tag as message
 * when it is missing. The tests fix the order of events: a warning before login is dropped, one
 * that comes before the console opens shows once it does, and a warning after OK shows nothing
 * new.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;

import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ConsoleDialogsTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void lowBatteryShowsOnceAndClosesWithOk() {
        Server server = TestApp.server();
        // before the login the accessory's events are ignored
        lowBattery();
        MainActivity main = TestApp.console(server);
        // Nothing shows when the console opens, so the earlier warning was not kept for later.
        assertNull(main.getFragmentManager().findFragmentByTag("genericdialog"));

        lowBattery();
        AlertDialog dialog = dialog(main, "genericdialog");
        assertEquals(main.getString(R.string.pttdual_lowbattery),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK dismisses the fragment, so after idling it is no longer found by tag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertNull(main.getFragmentManager().findFragmentByTag("genericdialog"));

        // A warning after the first one was closed raises no new dialog.
        lowBattery();
        assertNull(main.getFragmentManager().findFragmentByTag("genericdialog"));
    }

    @Test
    public void lowBatteryBeforeTheConsoleShowsWhenItOpens() {
        Server server = TestApp.server();
        server.addAccount("Tester", 107, 5001, 5002);
        StartActivity start = TestApp.launch();
        // The warning arrives while the start screen is up and the console does not exist yet; the
        // console must still show it once opened.
        lowBattery();
        MainActivity main = TestApp.follow(start, MainActivity.class);
        TestApp.idle();
        assertNotNull(dialog(main, "genericdialog"));
    }

    @Test
    public void accessorySpotShowsOnceAndItsCloseAsksForTheExemption() {
        MainActivity main = TestApp.console(TestApp.server());
        AlertDialog spot = dialog(main, "dualmikespot");
        assertFalse(new AppPreferences(main).isZenbevelSpot());
        // Earlier started activities are cleared, so the next one read comes from the close
        // button.
        shadowOf(main).clearNextStartedActivities();
        spot.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        // The request names this app as a package: URI, the data form that
        // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS takes.
        assertEquals("package:" + main.getPackageName(), ask.getDataString());

        // A second console built afterwards must not show the notice again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        assertNull(again.getFragmentManager().findFragmentByTag("dualmikespot"));
    }

    /** The accessory reports its low battery (GAIA event 0x84). */
    private static void lowBattery() {
        // Sent through the application context, so no activity has to exist for the broadcast to
        // go out.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("gaia_event").putExtra("gaia_event_byte", (byte) -124));
        TestApp.idle();
    }

    private static AlertDialog dialog(MainActivity main, String tag) {
        DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
        // The tag as message names the missing dialog when the assertion fails.
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }
}
