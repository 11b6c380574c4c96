/*
 * Checks group calls opened by the fake Server. In an ordinary call from the console, members are
 * added from a picker up to five and the caller leaves. In an admin call opened over a group
 * detail, the user talks through the call screen's PTT and cannot leave. Each test gets a fresh
 * Server and console from TestApp and follows the started CallActivity, and tearDown resets
 * TestApp. The helpers read text, the drawable resource a button was made from and a list position
 * by item id, and they send single touches.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.raltevex.TestApp;
import com.raltevex.call.CallActivity;
import com.raltevex.cbip.R;

import app.contact.GroupManager;

import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void aCallOpensOverTheConsoleShowsTheTalkerAndTakesFiveMembers() throws JSONException {
        Server server = TestApp.server();
        // Four contacts go into the address book. The loop below adds three of them and expects
        // the fourth never to be offered.
        TestApp.addressBook(GroupsCreateEditTest.MISTRAL, GroupsCreateEditTest.BORA,
                GroupsCreateEditTest.SIROCCO, GroupsCreateEditTest.LEVANTE);
        MainActivity main = TestApp.console(server);
        // Clears earlier starts, so the peek below sees the call screen this call started.
        shadowOf(main).clearNextStartedActivities();
        // Opens a non-admin call from user 11 and keeps its id to match the intent and the exit
        // request.
        long callId = server.call(11, false);
        TestApp.idle();
        Intent opened = shadowOf(main).peekNextStartedActivity();
        // getIntExtra returns the default 0 for a missing or non-int extra, so this also checks
        // that the id was put as an int.
        assertEquals(callId, opened.getIntExtra("call_id", 0));
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(opened.getBooleanExtra("called_by_admin", true));
        CallActivity call = TestApp.follow(main, CallActivity.class);
        assertEquals(call.getString(R.string.group_call_started), text(call, R.id.textViewCallDesc));
        assertEquals("Rover", text(call, R.id.textSingleMemberName));
        // The timer text doubles as the failure message. The pattern takes a leading space and a
        // minute count of 04 or 05, as in " 04:37".
        assertTrue(text(call, R.id.textViewCallTimer), text(call, R.id.textViewCallTimer).matches(" 0[45]:\\d\\d"));
        // only the caller talks in an ordinary call
        assertEquals(View.GONE, call.findViewById(R.id.groupCallPTT).getVisibility());
        // User 11 starts talking. The display's mainText field, read by reflection, must name the
        // talker.
        server.talk(11, callId, true);
        TestApp.idle();
        assertEquals("Rover", getField(call.findViewById(R.id.pixelDisplay), "mainText"));
        // Ends the talk so it does not carry into the adding below.
        server.talk(11, callId, false);

        // contacts that may be called join, up to five members; Bora may not be called
        ViewFlipper flipper = call.findViewById(R.id.callMainFlipper);
        ListView users = call.findViewById(R.id.listAddMember);
        // In each round the add button is enabled, and a click flips to the picker (child 1). User
        // 13 must be absent, and a row click sends 70002 with the id in param2 and flips back to
        // child 0.
        for (long id : new long[] { 14, 12, 16 }) {
            assertEquals(R.drawable.group_call_add_user_enabled, drawable(call, R.id.buttonAddToCall));
            call.findViewById(R.id.buttonAddToCall).performClick();
            assertEquals(1, flipper.getDisplayedChild());
            // Polls until the picker lists this id, since the list can fill after the flip.
            assertTrue(TestApp.idleUntil(() -> position(users, id) >= 0));
            assertEquals(-1, position(users, 13));
            users.performItemClick(null, position(users, id), id);
            TestApp.idle();
            assertEquals(id, server.last(70002).param2);
            assertEquals(0, flipper.getDisplayedChild());
        }
        assertEquals(call.getString(R.string.group_call_multiple), text(call, R.id.textViewCallDesc));
        // After three additions the member list holds five rows, and the add button shows its
        // disabled drawable.
        assertEquals(5, ((ListView) call.findViewById(R.id.listMultipleMember)).getCount());
        assertEquals(R.drawable.group_call_add_user_disabled, drawable(call, R.id.buttonAddToCall));
        // At the limit, a click no longer flips to the picker.
        call.findViewById(R.id.buttonAddToCall).performClick();
        assertEquals(0, flipper.getDisplayedChild());

        call.findViewById(R.id.buttonExitCall).performClick();
        TestApp.idle();
        // The exit request carries the call id in param1.
        assertEquals(callId, server.last(70001).param1);
        assertTrue(call.isFinishing());
        assertFalse(GroupManager.getInstance().isCallInProgress());
        // After leaving, the current group id is 5001, not the call's id.
        assertEquals(5001, GroupManager.getInstance().getCurrentGroupId());
    }

    @Test
    public void anAdminCallTalksFromTheCallScreenAndIsNotLeft() throws JSONException {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // The admin call opens over a group detail screen, so CallActivity is followed from there.
        GroupDetailActivity detail = TestApp.open(main, 101, GroupDetailActivity.class);
        // Passing true makes this the admin call from user 12 that the test name refers to.
        long callId = server.call(12, true);
        TestApp.idle();
        CallActivity call = TestApp.follow(detail, CallActivity.class);
        // Both add and exit show disabled drawables in an admin call.
        assertEquals(R.drawable.group_call_add_user_disabled, drawable(call, R.id.buttonAddToCall));
        assertEquals(R.drawable.group_call_exit_disabled, drawable(call, R.id.buttonExitCall));

        View ptt = call.findViewById(R.id.groupCallPTT);
        touch(ptt, MotionEvent.ACTION_DOWN);
        // Pressing makes the call the current group. The 0L + widens the int group id so that both
        // sides compare as long.
        assertEquals(callId, 0L + GroupManager.getInstance().getCurrentGroupId());
        // received counts every request with that number, not just the last. One 300 is expected
        // on press and, below, one 301 on release.
        assertEquals(1, server.received(300).size());
        // The pressed PTT's background is a ColorDrawable with exactly this ARGB value.
        assertEquals(0xFF06233B, ((ColorDrawable) ptt.getBackground()).getColor());
        touch(ptt, MotionEvent.ACTION_UP);
        assertEquals(1, server.received(301).size());

        // Back does not leave an admin call: the screen stays and no 70001 is sent.
        call.onBackPressed();
        TestApp.idle();
        assertFalse(call.isFinishing());
        assertNull(server.last(70001));

        // turned, the screen is made anew and the old one's listeners go with it
        call.recreate();
        TestApp.idle();
        // getField reads from the instance held before recreate, so these check that the old
        // screen's listeners were removed.
        assertFalse(TestApp.listening(getField(call, "callListener")));
        assertFalse(TestApp.listening(getField(call, "midlandListener")));
    }

    private static String text(CallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    private static int drawable(CallActivity call, int id) {
        // Robolectric's drawable shadow gives the resource id the drawable was loaded from, so
        // tests compare against R.drawable ids.
        return shadowOf(((ImageView) call.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int position(ListView list, long id) {
        // Scans by item id, not position. It returns -1 when the id is absent, as for user 13 in
        // the picker.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private static void touch(View view, int action) {
        // Down and event times both use the current uptime. The touch lands at (1,1), and the
        // event is not recycled.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        TestApp.idle();
    }
}
