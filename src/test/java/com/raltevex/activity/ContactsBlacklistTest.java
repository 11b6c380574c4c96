/*
 * Robolectric tests of the contacts and blacklist screens opened from the console. On the contacts
 * side, the startup task uploads the address book as command 400; the list puts online contacts
 * first and can be filtered by search; a pull sends 401 and stops when 402 arrives; a tap sends
 * 7900; a server failure shows an error dialog; and without the contacts permission a notice links
 * to the app's settings. On the blacklist side, 7602 adds users, a confirmed tap sends 70000 and
 * drops the row, and group owners get a second tab whose bans are lifted with 5021. Loads are
 * asynchronous, so the tests wait with TestApp.idleUntil, and names reads each row's first text.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;

import app.contacts.ContactsExporter;
import app.dialog.InfoDialog;
import app.request.RequestDialog;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ContactsBlacklistTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void contactsListThePhoneContactsOnlineFirstAndSearchRefreshAndTap() throws JSONException {
        // The four numbers are written in different spacing styles; only the third, which has no
        // spaces, is checked below.
        TestApp.addressBook("+39 333 123 4567", "+39 347 987 6543", "+34612345678", "+1 555 0100");
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // The upload happens on a startup task, so the test waits until the server has received a
        // 400 command.
        assertTrue(TestApp.idleUntil(() -> server.last(400) != null));
        // The startup task sends the address book: the numbers hashed, with their names (here the numbers).
        JSONArray sent = new JSONObject(server.last(400).param3).getJSONArray("list");
        assertEquals(4, sent.length());
        String phone = "+34612345678";
        // Each sent entry is [hash, name]: murmurHash3 over the whole number with seed 0, as a
        // decimal string, then the number itself standing as the name.
        assertEquals(String.valueOf(ContactsExporter.murmurHash3(phone, 0, phone.length(), 0)), sent.getJSONArray(2).getString(0));
        assertEquals(phone, sent.getJSONArray(2).getString(1));
        ContactActivity contacts = TestApp.open(main, 100, ContactActivity.class);
        // Opening the contacts screen sends a 50000 command to the server.
        assertNotNull(server.last(50000));
        ListView list = contacts.findViewById(R.id.listViewRefreshLayout);
        // Mistral shares the groups but is no phone contact; offline Bora comes last.
        assertTrue(TestApp.idleUntil(() -> names(list).equals("Rover,Sirocco,Bora")));
        assertEquals(View.GONE, contacts.findViewById(R.id.noPermissionLayout).getVisibility());

        // The search field is the action view of the options menu item; "si" leaves only Sirocco,
        // and clearing the query restores the full ordered list.
        SearchView search = (SearchView) shadowOf(contacts).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("si", false);
        assertTrue(TestApp.idleUntil(() -> names(list).equals("Sirocco")));
        search.setQuery("", false);
        assertTrue(TestApp.idleUntil(() -> names(list).equals("Rover,Sirocco,Bora")));

        // A pull reloads the address book (401); the server's 402 stops the spinner.
        SwipeRefreshLayout refresh = contacts.findViewById(R.id.refreshLayout);
        refresh.setRefreshing(true);
        // Calls the refresh listener directly, as a swipe would, through SwipeRefreshLayout's
        // private mListener field.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertTrue(TestApp.idleUntil(() -> !refresh.isRefreshing()));
        assertNotNull(server.last(401));

        // The first row is Rover, so the tap sends 7900 with 11.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(11, server.last(7900).param1);

        // An error of the server shows its text.
        server.fail(8006);
        TestApp.idle();
        // The failure shows as the genericdialog fragment, whose message argument is the
        // no-connection text.
        InfoDialog error = (InfoDialog) contacts.getFragmentManager().findFragmentByTag("genericdialog");
        assertEquals(contacts.getString(R.string.error_no_connection), error.getArguments().getString("message"));
    }

    @Test
    public void contactsWithoutThePermissionShowTheNoticeAndDoNotReload() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        ContactActivity contacts = TestApp.open(main, 100, ContactActivity.class);
        // This test never calls TestApp.addressBook, unlike the first one, and the permission
        // notice is shown.
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.noPermissionLayout).getVisibility());
        contacts.findViewById(R.id.textViewButtonGoToPermission).performClick();
        Intent settings = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The button opens the system's app-details settings for this package.
        assertEquals("package:com.raltevex.cbip", settings.getDataString());

        // The address book was never read nor sent, so a pull stops at once.
        assertNull(server.last(400));
        SwipeRefreshLayout refresh = contacts.findViewById(R.id.refreshLayout);
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // Without an address book the refresh stops at once, before the looper even runs.
        assertFalse(refresh.isRefreshing());
        TestApp.idle();
        assertNull(server.last(401));
    }

    @Test
    public void blacklistListsTheBlacklistedAndATapTakesOneOff() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // The user options put users on the blacklist with 7602.
        MidlandClient.getInstance().sendCommand(7602, 12, -1, null);
        MidlandClient.getInstance().sendCommand(7602, 13, -1, null);
        TestApp.idle();
        BlacklistActivity blacklist = TestApp.open(main, 102, BlacklistActivity.class);
        // Owning no group, the account gets no ban list tab.
        assertEquals(View.GONE, blacklist.findViewById(R.id.listSelector).getVisibility());
        ListView list = blacklist.findViewById(R.id.listViewBlacklist);
        // Mistral (12) and Bora (13) are listed in the order they were blacklisted.
        assertTrue(TestApp.idleUntil(() -> names(list).equals("Mistral,Bora")));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        TestApp.idle();
        // The confirmation reuses RequestDialog under the response_friendship_dialog tag; its
        // positive button sends 70000 for the tapped user.
        RequestDialog ask = (RequestDialog) blacklist.getFragmentManager().findFragmentByTag("response_friendship_dialog");
        ask.getDialog().findViewById(R.id.textViewPositiveButton).performClick();
        TestApp.idle();
        assertEquals(12, server.last(70000).param1);
        assertTrue(TestApp.idleUntil(() -> names(list).equals("Bora")));
    }

    @Test
    public void ownersGetTheBanListAndATapLiftsABan() throws JSONException {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // After the handover the account owns group 5002, so the blacklist screen shows the
        // second, ban-list tab.
        server.handOver(5002);
        TestApp.idle();
        BlacklistActivity blacklist = TestApp.open(main, 102, BlacklistActivity.class);
        ViewGroup tabs = blacklist.findViewById(R.id.listSelector);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        tabs.getChildAt(1).performClick();
        ListView bans = blacklist.findViewById(R.id.listViewBannedlist);
        // Bora is banned from Alps riders in the seed.
        assertTrue(TestApp.idleUntil(() -> names(bans).equals("Bora")));

        bans.performItemClick(bans.getChildAt(0), 0, bans.getItemIdAtPosition(0));
        TestApp.idle();
        RequestDialog ask = (RequestDialog) blacklist.getFragmentManager().findFragmentByTag("response_friendship_dialog");
        assertEquals(blacklist.getString(R.string.ban_remove), ((TextView) ask.getDialog().findViewById(R.id.textViewRequestTitle)).getText().toString());
        ask.getDialog().findViewById(R.id.textViewPositiveButton).performClick();
        TestApp.idle();
        // Checked as an exact string, so the key order of the JSON payload matters: user 13,
        // action 3, group 5002.
        assertEquals("{\"user_id\":13,\"action\":3,\"group_id\":5002}", server.last(5021).param3);
        // The row goes from the list as soon as the command is sent, without waiting for a reload.
        assertEquals("", names(bans));

        // The server lifted it: a new screen loads an empty list.
        BlacklistActivity again = TestApp.open(main, 102, BlacklistActivity.class);
        ((ViewGroup) again.findViewById(R.id.listSelector)).getChildAt(1).performClick();
        TextView empty = again.findViewById(R.id.textViewEmptyList);
        // A fresh screen shows the empty-banlist text once the server's list has loaded.
        assertTrue(TestApp.idleUntil(() -> empty.getText().toString().equals(again.getString(R.string.empty_banlist))));
        assertEquals("", names(again.findViewById(R.id.listViewBannedlist)));

        // The owner's ban from the group (the user options send no group_id) puts Sirocco on its list.
        MidlandClient.getInstance().sendCommand(5021, -1, -1, "{\"user_id\":14,\"action\":2}");
        // The third screen loads the ban list again and now finds Sirocco (14).
        BlacklistActivity third = TestApp.open(main, 102, BlacklistActivity.class);
        ((ViewGroup) third.findViewById(R.id.listSelector)).getChildAt(1).performClick();
        assertTrue(TestApp.idleUntil(() -> names(third.findViewById(R.id.listViewBannedlist)).equals("Sirocco")));
    }

    @Test
    public void theBanListLoadsOnResumingAfterAPauseOrAGroupGainedMeanwhile() throws JSONException {
        Server server = TestApp.server();
        TestApp.console(server);
        // Opened before the account owns a group, the screen has no ban tab; resumed as an owner,
        // it loads the bans all the same.
        ActivityController<BlacklistActivity> early = Robolectric.buildActivity(BlacklistActivity.class).setup().pause();
        server.handOver(5002);
        TestApp.idle();
        // Resumed after the handover, the fragment loads the bans; its banlist field stops being
        // null once the load is done.
        Object fragment = early.resume().get().getFragmentManager().findFragmentByTag("blacklistfragment");
        assertTrue(TestApp.idleUntil(() -> ReflectionHelpers.getField(fragment, "banlist") != null));

        // Left while its ban list loads (the request held till then), the screen asks for it again
        // on coming back.
        BlacklistActivity blacklist = TestApp.withTasksHeld(
                () -> Robolectric.buildActivity(BlacklistActivity.class).setup().pause().resume().get());
        ((ViewGroup) blacklist.findViewById(R.id.listSelector)).getChildAt(1).performClick();
        // Once the held request has run, the tab shows the seeded ban.
        assertTrue(TestApp.idleUntil(() -> names(blacklist.findViewById(R.id.listViewBannedlist)).equals("Bora")));
    }

    /**
     * Joins each row's first text with commas; an empty list gives "".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built through the adapter with no recycled view, so rows scrolled off
            // screen are counted as well.
            View row = list.getAdapter().getView(i, null, list);
            names.append(i > 0 ? "," : "").append(((TextView) row.findViewById(R.id.textViewBaseUserRowFirst)).getText());
        }
        return names.toString();
    }
}
