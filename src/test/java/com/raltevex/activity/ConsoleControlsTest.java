/*
 * Robolectric tests for the console's controls: switches, knobs, headset keys, the power switch
 * and the server-side lock. Each test opens the console against the test server, acts through
 * click, drag, touch or a headset broadcast, and then checks the commands the server received (by
 * command number, through last and received) together with each control's private state read by
 * reflection. Every action is followed by TestApp.idle, so the main looper has run the resulting
 * work before the assertions. GroupManager and DualWatchManager are read through getInstance, and
 * tearDown calls TestApp.reset after each test.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

import app.contact.GroupManager;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ConsoleControlsTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void switchesSendTheirCommandsAndShowWhatComesBack() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        ViewFlipper channels = main.findViewById(R.id.channelFlipper);

        // Channel mode tunes the echo-test channel (id 1); group mode returns to the group list.
        click(main, R.id.switchChannel);
        // server.last(501) is the latest command 501; its param1 is the id tuned, 1 in channel
        // mode and 5001 after returning to group mode.
        assertEquals(1, server.last(501).param1);
        assertEquals(1, GroupManager.getInstance().getCurrentGroupId());
        assertTrue(checked(main, R.id.switchChannel));
        // The flipper shows child 0 in channel mode and child 1 in group mode.
        assertEquals(0, channels.getDisplayedChild());
        click(main, R.id.switchChannel);
        assertEquals(5001, server.last(501).param1);
        assertFalse(checked(main, R.id.switchChannel));
        assertEquals(1, channels.getDisplayedChild());

        // The starting mute state is read first, so the test works whichever state the console
        // opens in.
        boolean muted = checked(main, R.id.switchMute);
        click(main, R.id.switchMute);
        // Command 40112 carries the new state: 1 when muting from unmuted, 0 when unmuting.
        assertEquals(muted ? 0 : 1, server.last(40112).param1);
        assertEquals(!muted, checked(main, R.id.switchMute));

        // Dual watch needs its second group, which the dual-watch screen sets on leaving.
        click(main, R.id.switchCB);
        // Without a second group set, the switch only shows the missing-group toast.
        assertEquals(main.getString(R.string.dualwatch_group_missing), ShadowToast.getTextOfLatestToast());
        DualWatchManager.getInstance().setGroupId(5002);
        click(main, R.id.switchCB);
        // Command 50009 carries 1 for on in param1 and the second group, 5002, in param2.
        assertEquals(1, server.last(50009).param1);
        assertEquals(5002, server.last(50009).param2);
        assertTrue(checked(main, R.id.switchCB));
        assertEquals(main.getString(R.string.dualwatch_activated, "Alps riders"), ShadowToast.getTextOfLatestToast());

        // The first click turns the power off, and the mute switch is then marked as not powered.
        click(main, R.id.switchOn);
        assertFalse(checked(main, R.id.switchOn));
        assertFalse(ReflectionHelpers.<Boolean>getField(main.findViewById(R.id.switchMute), "powered"));
        // Logins (command 100) are counted before powering on, so exactly one new login can be
        // asserted.
        int logins = server.received(100).size();
        click(main, R.id.switchOn);
        assertEquals(logins + 1, server.received(100).size());
        assertTrue(checked(main, R.id.switchOn));
    }

    @Test
    public void headsetKeysTurnTheWheelsRoundAndALeftWheelGivesWayToTheFirst() throws JSONException {
        Server server = TestApp.server();
        // Gives the account channels 1, 100 and 101, the wheel positions the assertions below step
        // through.
        server.addAccount("Tester", 107, 1, 100, 101);
        MainActivity main = TestApp.console(server);
        // Channel mode tunes the first wheel, index 0, channel 1.
        click(main, R.id.switchChannel);
        // a screen that only refreshes goes without taking the console's listener along
        DualWatchManager.getInstance().removeListener((AudioMenuKeyListener) () -> { });

        // five back from the first of three wheels: the second
        headset(main, (byte) -72);
        // Five back from index 0 of three wheels wraps round: (0 - 5) mod 3 = 1, which is channel
        // 100.
        assertEquals(100, server.last(501).param1);
        assertEquals(1, index(main, R.id.knobChannel));
        headset(main, (byte) 117);
        assertEquals(101, server.last(501).param1);
        // back on the groups, the account leaves the last wheel, as the group screen's exit row sends it
        click(main, R.id.switchChannel);
        // Command 507 with groupid and removeid in its JSON takes the user out of group 101, the
        // wheel last tuned.
        MidlandClient.getInstance().send(507, 0, 0, new JSONObject().put("groupid", 101)
                .put("removeid", GroupManager.getInstance().getUserId()).toString());
        TestApp.idle();
        // Back in channel mode the removed wheel is gone, so the console falls back to the first
        // wheel, index 0, channel 1.
        click(main, R.id.switchChannel);
        assertEquals(1, server.last(501).param1);
        assertEquals(0, index(main, R.id.knobChannel));
    }

    @Test
    public void powerOnWithoutLocationTellsTheUser() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // Turns the power off first, so the next click is a power-on attempt.
        click(main, R.id.switchOn);
        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers disabled, power-on must be refused.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        int logins = server.received(100).size();

        click(main, R.id.switchOn);
        assertFalse(checked(main, R.id.switchOn));
        // A refused power-on sends no login (command 100).
        assertEquals(logins, server.received(100).size());
        assertEquals(main.getString(R.string.no_gps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void knobsSetRangeVolumeAndMicGain() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);

        // One step up on the squelch knob: range index 2, 70 km.
        drag(main, R.id.knobSquelch, 30);
        // Command 20000 carries the range in metres, so 70 km arrives as 70000, the same value the
        // radar view takes.
        assertEquals(70000, server.last(20000).param1);
        // The knob starts at index 1, as the locked test shows it staying there, so one step lands
        // on 2.
        assertEquals(2, index(main, R.id.knobSquelch));
        assertEquals(70000, ReflectionHelpers.<Integer>getField(main.findViewById(R.id.radar), "range").intValue());

        drag(main, R.id.knobVolume, 30);
        assertEquals(53, server.last(6002).param1);
        assertEquals(17, index(main, R.id.knobVolume));

        // The mic knob's first step takes a long drag.
        drag(main, R.id.knobMic, 30);
        // 30 px is not enough for the mic knob's first step, so it stays on index 0.
        assertEquals(0, index(main, R.id.knobMic));
        // A further 400 px reaches index 1, which is sent as 3 with command 6001.
        drag(main, R.id.knobMic, 400);
        assertEquals(3, server.last(6001).param1);
        assertEquals(1, index(main, R.id.knobMic));
    }

    @Test
    public void lockedConsoleIgnoresTouches() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // The server locks the console; the idle delivers the lock before any touch.
        server.lock(12);
        TestApp.idle();
        // Counting the mute commands first makes the final check independent of any sent earlier.
        int mutes = server.received(40112).size();

        drag(main, R.id.knobSquelch, 30);
        touch(main, R.id.switchMute);
        // A null last(20000) means no range command reached the server at all during the test.
        assertNull(server.last(20000));
        assertEquals(1, index(main, R.id.knobSquelch));
        assertEquals(mutes, server.received(40112).size());

        server.lock(0);
        TestApp.idle();
        // Once unlocked, the same touch goes through and sends exactly one more mute command.
        touch(main, R.id.switchMute);
        assertEquals(mutes + 1, server.received(40112).size());
    }

    private static void click(MainActivity main, int id) {
        // performClick calls the view's click handling directly and never goes through the
        // parent's touch dispatch, unlike drag and touch below.
        main.findViewById(id).performClick();
        TestApp.idle();
    }

    private static boolean checked(MainActivity main, int id) {
        // Reads the control's private checked field by reflection.
        return ReflectionHelpers.getField(main.findViewById(id), "checked");
    }

    /** A key of the headset, as its link broadcasts it. */
    private static void headset(MainActivity main, byte event) {
        // Sends the same action and byte extra as the headset link, so the console's receiver
        // handles it as a real key.
        main.sendBroadcast(new Intent("gaia_event").putExtra("gaia_event_byte", event));
        TestApp.idle();
    }

    private static int index(MainActivity main, int id) {
        // The knob's current step, from its private index field.
        return ReflectionHelpers.getField(main.findViewById(id), "index");
    }

    /** Drags the control up by dy pixels, through its group as a finger would. */
    private static void drag(MainActivity main, int id, float dy) {
        View knob = main.findViewById(id);
        ViewGroup group = (ViewGroup) knob.getParent();
        // The knob's centre in its parent's coordinates, because the events are dispatched to the
        // parent group.
        float x = knob.getLeft() + knob.getWidth() / 2f;
        float y = knob.getTop() + knob.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Going through the parent lets its dispatch, including any interception such as the lock,
        // run before the knob sees the events.
        group.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Screen y grows downwards, so moving up by dy means y - dy.
        group.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y - dy, 0));
        TestApp.idle();
    }

    /** Taps the control through its group. */
    private static void touch(MainActivity main, int id) {
        // A zero-length drag is a down and an up at the centre, which is a tap.
        drag(main, id, 0);
    }
}
