/*
 * Checks joining groups from AddGroupsActivity and the group detail screen against the fake
 * Server. The join list shows the joined groups plus public ones found on the server, filters as a
 * query is typed, and sends the ticked set on back. The detail screen lists members with a footer
 * exit row for non-owners, searches, refreshes on pull and lets a member leave. Each test starts
 * from a fresh Server and console via TestApp and ends with TestApp.reset. The name helper builds
 * a row view to read its first text, and ok presses a tagged dialog's positive button.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;

import app.contact.GroupManager;

import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class GroupsJoinDetailTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void searchFiltersOrAsksTheServerAndLeavingJoinsTheTickedGroups() throws JSONException {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        AddGroupsActivity add = TestApp.open(main, 110, AddGroupsActivity.class);
        Menu menu = shadowOf(add).getOptionsMenu();
        // no device that may create groups: no new group
        assertFalse(menu.findItem(R.id.action_new_group).isEnabled());
        ListView list = add.findViewById(R.id.listSearchGroup);
        // the joined groups, then every public group from /find
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 3));

        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // setQuery with false changes the text without submitting. The 500 ms idle lets any
        // delayed search run before the wait.
        search.setQuery("ha", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 1));
        assertEquals("HARBOUR", name(list, 0));
        // A second query must replace the first result, so the wait checks both the count and the
        // name.
        search.setQuery("alp", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 1 && name(list, 0).equals("ALPS RIDERS")));

        // untick Alps riders, tick Harbour
        list.performItemClick(null, 0, 5002);
        // Clearing the query brings the three rows back before Harbour is found by id.
        search.setQuery("", false);
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 3));
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == 5003) {
                list.performItemClick(null, i, 5003);
            }
        }
        add.onBackPressed();
        TestApp.idle();
        // On back, the 5010 request lists the ticked groups: 5001 kept, 5002 dropped and 5003
        // added.
        assertEquals("[5001,5003]", new JSONObject(server.last(5010).param3).getJSONArray("list").toString());
        // GroupManager marks 5003 as added and no longer holds 5002.
        assertTrue(GroupManager.getInstance().findGroup(5003).added);
        assertNull(GroupManager.getInstance().findGroup(5002));
    }

    @Test
    public void aSearchCutShortByLeavingRunsAgainOnComingBack() {
        MainActivity main = TestApp.console(TestApp.server());
        // the search is held until the screen has been left and shown again
        AddGroupsActivity add = TestApp.withTasksHeld(() -> Robolectric.buildActivity(AddGroupsActivity.class,
                new Intent(main, AddGroupsActivity.class)).setup().pause().resume().get());
        ListView list = add.findViewById(R.id.listSearchGroup);
        // Only a search run again after the resume can fill the three rows.
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 3));
    }

    @Test
    public void detailListsTheMembersInTheGroupSearchesRefreshesAndOpensOptions() throws JSONException {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        GroupDetailActivity detail = TestApp.open(main, 101, GroupDetailActivity.class);
        // Opening the detail asks for group 5001's members with a 5092 request.
        assertEquals(5001, new JSONObject(server.last(5092).param3).getInt("groupid"));
        ListView list = detail.findViewById(R.id.listViewRefreshLayout);
        // Bora is offline: the members active in the group, and the exit row of a non-owner
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 4));
        assertEquals(1, list.getFooterViewsCount());
        // The rows are expected in this order, which is alphabetical.
        assertEquals("Mistral", name(list, 0));
        assertEquals("Rover", name(list, 1));
        assertEquals("Tester", name(list, 2));

        SearchView search = (SearchView) shadowOf(detail).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Only Rover contains "ro", so the count is 1 row plus the footer, 2.
        search.setQuery("ro", false);
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 2));
        // Clicking a member sends 7900 with that user id in param1.
        list.performItemClick(null, 0, 11);
        assertEquals(11, server.last(7900).param1);

        // pull to refresh: online numbers on (6802), the groups come back, then the members again
        SwipeRefreshLayout refresh = detail.findViewById(R.id.refreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) getField(refresh, "mListener")).onRefresh();
        TestApp.idle();
        assertEquals(1, server.last(6802).param1);
        // Two 5092 requests: the opening one and the refresh's.
        assertEquals(2, server.received(5092).size());
        assertFalse(refresh.isRefreshing());
        // later group updates ask nothing more
        server.handOver(5002);
        TestApp.idle();
        // A group update after the refresh leaves the count at two.
        assertEquals(2, server.received(5092).size());
    }

    @Test
    public void aMemberLeavesTheGroupAndTheScreenGoesBack() throws JSONException {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        GroupDetailActivity detail = TestApp.open(main, 101, GroupDetailActivity.class);
        ListView list = detail.findViewById(R.id.listViewRefreshLayout);
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 4));
        // Position 3 is the footer exit row, after the three members.
        list.performItemClick(null, 3, 0);
        TestApp.idle();
        // Confirming the exit dialog sends 507 with the group id and the account's own id as
        // removeid.
        ok(detail, "exit_from_group");
        JSONObject sent = new JSONObject(server.last(507).param3);
        assertEquals(5001, sent.getInt("groupid"));
        assertEquals(GroupManager.getInstance().getUserId(), sent.getLong("removeid"));
        // the server's 512 for this group and user: not available, then back
        assertFalse(detail.isFinishing());
        // The screen closes only after the genericdialog is accepted.
        ok(detail, "genericdialog");
        assertTrue(detail.isFinishing());
        assertNull(GroupManager.getInstance().findGroup(5001));

        // the owner has no exit row
        server.handOver(5002);
        TestApp.idle();
        GroupDetailActivity owned = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent(main, GroupDetailActivity.class).putExtra("group_id", 5002L)).setup().get();
        assertEquals(0, ((ListView) owned.findViewById(R.id.listViewRefreshLayout)).getFooterViewsCount());
    }

    private static String name(ListView list, int position) {
        // getView with a null convertView builds a new row. The text id depends on whether this is
        // the group search list or a member list.
        TextView first = list.getAdapter().getView(position, null, list).findViewById(
                list.getId() == R.id.listSearchGroup ? R.id.textGroupName : R.id.textViewBaseUserRowFirst);
        return first.getText().toString();
    }

    private static void ok(android.app.Activity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }
}
