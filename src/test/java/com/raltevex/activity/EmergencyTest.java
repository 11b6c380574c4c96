/*
 * Drives the console through a fake Server to check emergency records on the radar. tapRecord
 * shows the radar at a simulated GPS fix and taps the first item that has a place, and record
 * finds the tagged record dialog if it is showing. The tests then click through playback,
 * reporting, expiry and an emergency talk. Each test builds its own Server and console through
 * TestApp, and tearDown resets TestApp so no state carries into the next test. Every helper idles
 * the main looper after acting, so the assertions see the result of posted work.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.widget.vintage.radar.RadarItem;

import it.dravelia.midland.server.Server;

/** Emergency recordings, sent and received. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

    /**
     * Fragment-manager tag of the record dialog. record() and the expiry test look it up, and no
     * fragment under this tag means no dialog.
     */
    private static final String RECORD = "emergency_rec_dialog";

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Runs after every test, passed or failed, so the next test starts from a fresh TestApp.
        TestApp.reset();
    }

    @Test
    public void aRecordPlaysAndIsReportedAndAnEmergencyTalkIsUploaded() throws Exception {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        server.move(14, 44.6, 9.2);
        // The returned name is what the play request and the report must carry.
        String name = server.recordEmergency(14, 45.4800, 9.2000, 60000, 5000);
        tapRecord(main);
        View dialog = record(main);
        assertEquals("Sirocco", text(dialog, R.id.textViewEmergencyRecNickname));
        assertEquals("User ID: 14", text(dialog, R.id.textViewEmergencyUserId));
        assertEquals("Spain", text(dialog, R.id.textViewEmergencyCountryName));

        // The first click starts playback: the last 7655 request must carry the record's name in
        // param3 and 1 in param1. A second click later sends 0.
        dialog.findViewById(R.id.emergencyRecPlay).performClick();
        TestApp.idle();
        assertEquals(name, server.last(7655).param3);
        assertEquals(1, server.last(7655).param1);
        // Advances the fake playback by 2000 ms.
        server.play(2000);
        TestApp.idle();
        // Taking the record as 5000 ms long, 2000 ms played is 2000/5000 = 40 percent, and 3000 ms
        // remain, shown as -00:03.
        assertEquals(40, ((ProgressBar) dialog.findViewById(R.id.progressBarEmergency)).getProgress());
        assertEquals("-00:03", text(dialog, R.id.textViewEmergencyRemainTime));
        dialog.findViewById(R.id.emergencyRecPlay).performClick();
        TestApp.idle();
        // Stopping resets both the bar and the remaining time to their idle values rather than
        // keeping the paused position.
        assertEquals(0, server.last(7655).param1);
        assertEquals(0, ((ProgressBar) dialog.findViewById(R.id.progressBarEmergency)).getProgress());
        assertEquals("--:--", text(dialog, R.id.textViewEmergencyRemainTime));

        // reporting needs no emergency talk of the account's own first
        // a report cut short by a pause can be sent again; its answer shows a toast and closes the dialog
        dialog.findViewById(R.id.textViewButtonReportEmergency).performClick();
        // The pause and resume fall between the two report clicks, so the second click must work
        // after the first was interrupted.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        dialog.findViewById(R.id.textViewButtonReportEmergency).performClick();
        // Waits until the dialog is closed or gone, which record() reports as null.
        assertTrue(TestApp.idleUntil(() -> record(main) == null));
        // The newest report must name this record, not an earlier one.
        assertEquals(name, server.reports().get(server.reports().size() - 1));
        assertEquals(main.getString(R.string.emergency_reported), ShadowToast.getTextOfLatestToast());

        // emergencyTalk sets emergency as available itself before sliding the PTT.
        emergencyTalk(main, server);
        // the engine recorded the talk: the server asks to send it
        DialogFragment confirm = (DialogFragment) main.getFragmentManager().findFragmentByTag("confirm_emergency_dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the confirm dialog starts the upload. Waiting for exactly one upload also
        // catches a double send.
        assertTrue(TestApp.idleUntil(() -> server.uploads().size() == 1));
        // The upload must be exactly the AMR header text, read as ASCII, so the compare is byte
        // for byte.
        assertEquals("#!AMR\n", new String(server.uploads().get(0), "US-ASCII"));
    }

    @Test
    public void theCountdownClosesTheRecordAndAnExpiredRecordOpensNothing() throws Exception {
        Server server = TestApp.server();
        ActivityController<MainActivity> console = TestApp.consoleController(server);
        MainActivity main = console.get();
        server.move(14, 44.6, 9.2);
        // Same record as the first test, but with 3000 instead of 60000 as its fourth argument.
        // This test expects the dialog to close within the 5 s loop below.
        server.recordEmergency(14, 45.4800, 9.2000, 3000, 5000);
        tapRecord(main);
        assertNotNull(record(main));
        // a pause stops the countdown and the resume starts it again; the closed record leaves the client
        Object listener = getField(main.getFragmentManager().findFragmentByTag(RECORD), "playbackListener");
        console.pause().resume();
        // Polls against wall-clock time. Each round advances the looper clock 250 ms and sleeps 50
        // ms of real time, and the loop gives up after 5000 ms, so a countdown that never ends
        // fails the assertion instead of hanging.
        long deadline = System.currentTimeMillis() + 5000;
        while (record(main) != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        assertNull(record(main));
        assertFalse(TestApp.listening(listener));

        // Once the record has expired, a second tap on the radar must not create the dialog
        // fragment at all.
        tapRecord(main);
        assertNull(main.getFragmentManager().findFragmentByTag(RECORD));
    }

    /** Talks in emergency, as ConsoleTalkTest does: the PTT slid to its engaged end, then pressed. */
    private static void emergencyTalk(MainActivity main, Server server) {
        View ptt = main.findViewById(R.id.vintagePtt);
        // Set before touching, so the slide can reach the engaged end.
        server.emergencyAvailable(true);
        // A down at 5 percent of the width, a move to 95 percent and an up there slide the control
        // across. A separate down and up at the middle then press it.
        touch(ptt, MotionEvent.ACTION_DOWN, ptt.getWidth() * 0.05f, ptt.getHeight() / 2f);
        touch(ptt, MotionEvent.ACTION_MOVE, ptt.getWidth() * 0.95f, ptt.getHeight() / 2f);
        touch(ptt, MotionEvent.ACTION_UP, ptt.getWidth() * 0.95f, ptt.getHeight() / 2f);
        touch(ptt, MotionEvent.ACTION_DOWN, ptt.getWidth() * 0.5f, ptt.getHeight() / 2f);
        touch(ptt, MotionEvent.ACTION_UP, ptt.getWidth() * 0.5f, ptt.getHeight() / 2f);
        // The last request numbered 300 must carry 1 in param2. The test takes this as the talk
        // having gone out in emergency.
        assertEquals(1, server.last(300).param2);
    }

    /** Shows the radar between the group, 46 km north, and Sirocco's record, 50 km south, and taps the record. */
    private static void tapRecord(MainActivity main) {
        // Opens the radar before the fix arrives, so the map is on screen when it places its
        // items.
        main.findViewById(R.id.imageViewRadarLabel).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.05);
        here.setLongitude(9.20);
        // Robolectric's LocationManager shadow delivers this fix to registered listeners. The idle
        // that follows lets the radar lay out its items.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TestApp.idle();
        View map = main.findViewById(R.id.radarMap);
        // items and screenPoints are read by reflection. screenPoints holds x,y pairs, so item i
        // sits at indexes 2i and 2i+1; for example, item 2 is at points[4] and points[5].
        List<RadarItem> items = getField(map, "items");
        float[] points = getField(map, "screenPoints");
        for (int i = 0; i < items.size(); i++) {
            // Only the first item with a non-null place is tapped.
            if (items.get(i).place != null) {
                touch(map, MotionEvent.ACTION_DOWN, points[i * 2], points[i * 2 + 1]);
                touch(map, MotionEvent.ACTION_UP, points[i * 2], points[i * 2 + 1]);
                return;
            }
        }
        // Reached when no item has a place, so the test fails here rather than later with a null
        // dialog.
        throw new AssertionError("no record on the radar");
    }

    /** The content of the record dialog shown, or null. */
    private static View record(MainActivity main) {
        // Looks the fragment up by tag on each call, so a closed or replaced dialog is noticed.
        DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag(RECORD);
        // Null unless the fragment exists, has a Dialog and that Dialog is showing. Otherwise it
        // returns the root view of the play button, which holds every field the tests read.
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()
                ? fragment.getDialog().findViewById(R.id.emergencyRecPlay).getRootView() : null;
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        // obtain takes the event from a pool, so it is recycled after dispatch. The idle lets
        // posted work run before the next touch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        TestApp.idle();
    }
}
