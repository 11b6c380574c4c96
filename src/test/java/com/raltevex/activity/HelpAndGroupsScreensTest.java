/*
 * Drives the help pager, the group list and the new-group form under Robolectric, using the Server
 * that TestApp provides. Each test gets the Server from TestApp.server(), logs an account in with
 * TestApp.console where it needs one, then builds one activity. It checks views, started intents
 * and the last message the Server recorded under a numeric code. The helpers open the group list
 * and idle the looper, read the help page from the action-bar title, and play a short drag as raw
 * touch events.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;

import app.contact.Group;
import app.contact.GroupManager;

import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class HelpAndGroupsScreensTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Runs after every test, so no Server, console or group state carries into the next one.
        TestApp.reset();
    }

    @Test
    public void helpPagesWithArrowsAndSwipesAndTellsTheServerWhenHidden() {
        Server server = TestApp.server();
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)).setup();
        HelpActivity help = controller.get();
        // While the help shows, the latest 5920 message carries param1 0. Pausing (below) records
        // one with 1, and resuming records 0 again.
        assertEquals(0, server.last(5920).param1);
        View prev = help.findViewById(R.id.imageViewHelpPrev);
        View next = help.findViewById(R.id.imageViewHelpNext);
        // Page 1 of 3 has no previous arrow.
        assertPage(help, 1);
        assertEquals(View.GONE, prev.getVisibility());

        next.performClick();
        assertPage(help, 2);
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        // A fling to the left shows the next page; at the last one it stays there.
        swipe(help, -200);
        // A dx of -200 moves the finger from x 300 to x 100. Page 3 is the last, so the next arrow
        // goes away.
        assertPage(help, 3);
        assertEquals(View.GONE, next.getVisibility());
        swipe(help, -200);
        assertPage(help, 3);
        // A positive dx drags to the right and goes back one page.
        swipe(help, 200);
        assertPage(help, 2);
        prev.performClick();
        assertPage(help, 1);

        controller.pause();
        assertEquals(1, server.last(5920).param1);
        controller.resume();
        assertEquals(0, server.last(5920).param1);
    }

    @Test
    public void groupsLeavesAtOnceWhenNobodyIsLoggedIn() {
        // The server exists but no console was opened, so no account is logged in. The activity
        // finishes during setup and never inflates fragmentContainer.
        TestApp.server();
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupsActivity.class)).setup().get();
        assertTrue(groups.isFinishing());
        assertNull(groups.findViewById(R.id.fragmentContainer));
    }

    @Test
    public void groupsListsTheOwnedGroupsAndATapEditsOne() throws JSONException {
        Server server = TestApp.server();
        TestApp.console(server);
        // The account owns no group yet: the list closes.
        assertTrue(openGroups().isFinishing());

        // After the hand-over the account owns group 5001. The idle lets that arrive before the
        // list is reopened.
        server.handOver(5001);
        TestApp.idle();
        GroupsActivity groups = openGroups();
        assertFalse(groups.isFinishing());
        ListView list = groups.findViewById(R.id.listSearchGroup);
        // The rows fill asynchronously. idleUntil returns false if one row never appears, which
        // fails the assert instead of hanging.
        assertTrue(TestApp.idleUntil(() -> list.getChildCount() == 1));
        assertEquals("HIGHWAY 1", ((TextView) list.getChildAt(0).findViewById(R.id.textGroupName)).getText().toString());

        // Tapping the row starts CreateGroupActivity with the tapped group's id 5001 in the
        // "editing_group" extra. getNextStartedActivity returns the intent Robolectric recorded.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent edit = shadowOf(groups).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(5001, edit.getIntExtra("editing_group", 0));
    }

    @Test
    public void newGroupSavesTheFormAndClosesWhenTheServerCreatedIt() throws JSONException {
        Server server = TestApp.server();
        TestApp.console(server);
        NewGroupActivity form = Robolectric.buildActivity(NewGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewGroupActivity.class)).setup().get();
        View save = form.findViewById(R.id.textViewButtonGroupSave);

        // Without a name only a dialog shows.
        save.performClick();
        TestApp.idle();
        // Only the "genericdialog" fragment proves the refusal. The null 502 below proves nothing
        // was sent.
        assertNotNull(form.getFragmentManager().findFragmentByTag("genericdialog"));
        assertNull(server.last(502));

        ((EditText) form.findViewById(R.id.editTextGroupName)).setText("Night riders");
        form.findViewById(R.id.groupTypePublic).performClick();
        form.findViewById(R.id.checkBoxGroupMute).performClick();
        save.performClick();
        TestApp.idle();
        // param3 of the 502 message is JSON. The name is URL-encoded, so its space becomes "+".
        JSONObject sent = new JSONObject(server.last(502).param3);
        assertEquals("Night+riders", sent.getString("name"));
        // Choosing public gives type 8, and the mute box gives mute 1. board is 1 although no
        // board control was touched.
        assertEquals(8, sent.getInt("type"));
        assertEquals(1, sent.getInt("mute"));
        assertEquals(1, sent.getInt("board"));
        // The idle above let the server's reply arrive; only then does the form finish.
        assertTrue(form.isFinishing());
        // The loop keeps the last group named "Night riders". The new group must also be in
        // GroupManager, with the logged-in user as admin and type 8.
        Group created = null;
        for (Group group : GroupManager.getInstance().getGroups()) {
            if (group.groupName.equals("Night riders")) {
                created = group;
            }
        }
        assertNotNull(created);
        assertEquals(GroupManager.getInstance().getUserId(), created.adminId);
        assertEquals(8, created.getType());
    }

    @Test
    public void newGroupUpLeavesWithoutSaving() {
        Server server = TestApp.server();
        TestApp.console(server);
        NewGroupActivity form = Robolectric.buildActivity(NewGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewGroupActivity.class)).setup().get();
        // clickMenuItem returns true only when the Up item was handled. Leaving this way records
        // no 502 message.
        assertTrue(shadowOf(form).clickMenuItem(android.R.id.home));
        assertTrue(form.isFinishing());
        assertNull(server.last(502));
    }

    private static GroupsActivity openGroups() {
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupsActivity.class)).setup().get();
        // Idling after setup lets a finish triggered by a server reply happen before callers check
        // isFinishing.
        TestApp.idle();
        return groups;
    }

    private static void assertPage(HelpActivity help, int page) {
        // The title reads like "Help 2/3"; the tests assume three pages.
        assertEquals("Help " + page + "/3", help.getActionBar().getTitle().toString());
    }

    // A quick horizontal drag over the pager, dx pixels.
    private static void swipe(HelpActivity help, int dx) {
        // DOWN at x 300, MOVE halfway at 10 ms, UP at 300 + dx at 20 ms, all at y 400. For dx -200
        // the x values are 300, 200 and 100.
        View pager = help.findViewById(R.id.pager);
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 400, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300 + dx, 400, 0));
        // The idle lets the page change and the arrow visibility settle before the asserts.
        TestApp.idle();
    }
}
