/*
 * Robolectric tests of push-to-talk on the console: talking, hearing another talker, queueing
 * behind a held floor, emergency talk, refusal while disconnected, a console recreated in the
 * middle of a talk, and taps on the upper text display. Touches are dispatched to the vintagePtt
 * view at a fraction of its width, and the main looper is idled after each one so that server
 * replies arrive before the asserts. State is read from the TalkManager singleton, from the
 * server's last command of a given code, and from private view fields such as pressed, stateIndex,
 * levelY and mainText, read by reflection.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.TalkManager;
import com.raltevex.mainapp.TalkManager.TalkState;
import com.raltevex.widget.vintage.BaseToggleLayout;
import com.raltevex.widget.vintage.InfiniteKnob;

import app.contact.GroupManager;

import it.dravelia.midland.server.Server;

/** The console's talk and its pixel display. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTalkTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void holdingThePttTalksAndAnotherTalkerIsHeard() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        View ptt = main.findViewById(R.id.vintagePtt);
        // The channel page shows the groups, so the talk feedback goes to its own PTT and LCD.
        BaseToggleLayout shown = main.findViewById(R.id.private_ptt_button);
        InfiniteKnob knob = main.findViewById(R.id.knobChannel);

        // A press at mid-width sends command 300 with param2 0; the emergency talk below sends the
        // same command with param2 1.
        touch(ptt, MotionEvent.ACTION_DOWN, 0.5f);
        assertEquals(0, server.last(300).param2);
        assertEquals(TalkState.TALK, TalkManager.getInstance().getState());
        assertTrue((boolean) getField(shown, "pressed"));
        assertTrue(shown.isActive());
        // The LED's stateIndex follows the talk state in these tests: 1 while talking, 2 while
        // listening, 3 while queued.
        assertEquals(1, (int) getField(main.findViewById(R.id.led), "stateIndex"));
        View meter = main.findViewById(R.id.meter);
        // levelY above bottom means the meter shows a non-zero level.
        assertTrue((float) getField(meter, "levelY") < (float) getField(meter, "bottom"));
        // The knob light pulses while talking.
        assertFalse(knob.isActive());
        // Advancing the looper by 500 ms runs the pulse timer, so the knob light has turned on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(knob.isActive());

        // Releasing sends 301 and returns to IDLE; the PTT drawing is released too.
        touch(ptt, MotionEvent.ACTION_UP, 0.5f);
        assertNotNull(server.last(301));
        assertEquals(TalkState.IDLE, TalkManager.getInstance().getState());
        assertFalse((boolean) getField(shown, "pressed"));

        // User 12 takes the floor in group 5001, so the console listens, shows Mistral's name and
        // sets the LED to 2; when 12 stops, the name clears to "".
        server.talk(12, 5001, true);
        TestApp.idle();
        assertEquals(TalkState.LISTEN, TalkManager.getInstance().getState());
        assertEquals("Mistral", getField(main.findViewById(R.id.upper_text), "mainText"));
        assertEquals(2, (int) getField(main.findViewById(R.id.led), "stateIndex"));
        server.talk(12, 5001, false);
        TestApp.idle();
        assertEquals(TalkState.IDLE, TalkManager.getInstance().getState());
        assertEquals("", getField(main.findViewById(R.id.upper_text), "mainText"));
    }

    @Test
    public void aConsoleTurnedWhileTalkingLeavesNothingOfTheOldOneRunning() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        InfiniteKnob knob = main.findViewById(R.id.knobChannel);
        touch(main.findViewById(R.id.vintagePtt), MotionEvent.ACTION_DOWN, 0.5f);
        // The PTT is still held when the activity is recreated; main and knob keep pointing at the
        // old instance.
        main.recreate();
        TestApp.idle();
        // The old console's listener must be unregistered from the client after the recreate.
        assertFalse(TestApp.listening(getField(main, "midlandListener")));
        // the old console's knob light pulses no more
        boolean lit = knob.isActive();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(lit, knob.isActive());
    }

    @Test
    public void aHeldFloorQueuesAndAnOpenEmergencyTalksOverIt() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        View ptt = main.findViewById(R.id.vintagePtt);
        BaseToggleLayout shown = main.findViewById(R.id.private_ptt_button);

        // 12 already holds the floor before the press, so the press queues instead of talking.
        server.talk(12, 5001, true);
        touch(ptt, MotionEvent.ACTION_DOWN, 0.5f);
        assertEquals(TalkState.QUEUE, TalkManager.getInstance().getState());
        assertTrue((boolean) getField(shown, "pressed"));
        assertEquals(3, (int) getField(main.findViewById(R.id.led), "stateIndex"));
        server.talk(12, 5001, false);
        TestApp.idle();
        // When the talker stops, the queued request becomes TALK with no new press.
        assertEquals(TalkState.TALK, TalkManager.getInstance().getState());
        touch(ptt, MotionEvent.ACTION_UP, 0.5f);
        assertEquals(TalkState.IDLE, TalkManager.getInstance().getState());

        // With the emergency open, the PTT slid to its engaged end asks for the emergency talk.
        server.emergencyAvailable(true);
        server.talk(12, 5001, true);
        // Sliding from 5% to 95% of the width moves the PTT to its engaged end before the ordinary
        // mid-width press.
        touch(ptt, MotionEvent.ACTION_DOWN, 0.05f);
        touch(ptt, MotionEvent.ACTION_MOVE, 0.95f);
        touch(ptt, MotionEvent.ACTION_UP, 0.95f);
        touch(ptt, MotionEvent.ACTION_DOWN, 0.5f);
        assertEquals(1, server.last(300).param2);
        assertEquals(TalkState.TALK, TalkManager.getInstance().getState());
        // The emergency talk takes the floor from 12: the queue is full and the active talker is
        // the account's own user id.
        assertTrue(TalkManager.getInstance().isQueueFull());
        assertEquals(GroupManager.getInstance().getUserId(), TalkManager.getInstance().getActiveId());
        touch(ptt, MotionEvent.ACTION_UP, 0.5f);
        assertEquals(TalkState.IDLE, TalkManager.getInstance().getState());
        assertFalse(TalkManager.getInstance().isQueueFull());
    }

    @Test
    public void talkIsRefusedWhileNotConnected() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        View ptt = main.findViewById(R.id.vintagePtt);

        // After the drop, the PTT reports itself unpowered, and a press and release send neither
        // 300 nor 301.
        server.dropConnection();
        TestApp.idle();
        assertEquals(TalkState.NOT_CONNECTED, TalkManager.getInstance().getState());
        assertFalse((boolean) getField(ptt, "powered"));
        touch(ptt, MotionEvent.ACTION_DOWN, 0.5f);
        touch(ptt, MotionEvent.ACTION_UP, 0.5f);
        assertNull(server.last(300));
        assertNull(server.last(301));
    }

    @Test
    public void theDisplayOpensTheGroupAndTheTalker() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        View display = main.findViewById(R.id.upper_text);
        // cellSize is the display's pixel cell; cell * 2.5 is the vertical middle of its third
        // cell row.
        float cell = getField(display, "cellSize");
        server.talk(12, 5001, true);
        TestApp.idle();

        // A touch in the first cell column opens GroupDetailActivity for the talker's group, 5001.
        touch(display, MotionEvent.ACTION_DOWN, cell / 2, cell * 2.5f);
        GroupDetailActivity detail = TestApp.follow(main, GroupDetailActivity.class);
        assertEquals(5001, detail.getIntent().getLongExtra("group_id", 0));

        // A touch at mid-width on the same row sends 7900 with the talker's id, 12.
        touch(display, MotionEvent.ACTION_DOWN, display.getWidth() / 2f, cell * 2.5f);
        assertEquals(12, server.last(7900).param1);
    }

    /** Touches the view at a fraction of its width, halfway down. */
    private static void touch(View view, int action, float across) {
        // For example, a width of 200 and across 0.5 give x 100 at half the height.
        touch(view, action, view.getWidth() * across, view.getHeight() / 2f);
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool once it has been dispatched, and it is not
        // used again.
        event.recycle();
        TestApp.idle();
    }
}
