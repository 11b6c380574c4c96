/*
 * Checks the group form, CreateGroupActivity, from both of its entries: AddGroupsActivity's
 * new-group menu item for a new group, and EditGroupsActivity for a group the account owns. The
 * tests fill the form, pick members and sub-admins from its picker list and save. They then read
 * the JSON the fake Server received in param3, along with the groups kept by GroupManager and
 * DualWatchManager. Shared helpers tap picker rows by user id, press the positive button of a
 * tagged dialog and find a group by exact name. The number constants are address-book entries that
 * GroupCallTest also uses.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

import app.contact.Group;
import app.contact.GroupManager;

import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class GroupsCreateEditTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void newGroupFromAddGroupsIsCreatedWithItsMembersAndOptions() throws JSONException {
        Server server = TestApp.server();
        TestApp.addressBook(BORA);
        MainActivity main = TestApp.console(server);
        // a linked dual-mike that may create groups enables the new-group item
        server.linkDevice("DM-0001");
        TestApp.idle();
        // Opens AddGroupsActivity after the device link, so its menu reflects the linked device.
        AddGroupsActivity add = TestApp.open(main, 110, AddGroupsActivity.class);
        Menu menu = shadowOf(add).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_new_group).isEnabled());
        shadowOf(add).clickMenuItem(R.id.action_new_group);
        CreateGroupActivity form = TestApp.follow(add, CreateGroupActivity.class);
        // The form takes its title from the menu item that started it.
        assertEquals(menu.findItem(R.id.action_new_group).getTitle().toString(), form.getTitle().toString());

        // an empty name is refused
        form.findViewById(R.id.textViewButtonGroupSave).performClick();
        TestApp.idle();
        // The refusal is a dialog tagged genericdialog, and no 502 request is sent.
        assertNotNull(form.getFragmentManager().findFragmentByTag("genericdialog"));
        assertNull(server.last(502));

        ((EditText) form.findViewById(R.id.editTextGroupName)).setText("Night riders");
        // Each control gets one click. The private type is sent as type 0, zoom and hide_admin as
        // 1, and board as 0. Mute is left alone and is sent as 0.
        form.findViewById(R.id.groupTypePrivate).performClick();
        form.findViewById(R.id.checkBoxGroupZoom).performClick();
        form.findViewById(R.id.checkBoxGroupHideAdmin).performClick();
        form.findViewById(R.id.checkBoxGroupBoard).performClick();
        // members: Bora joins the account
        form.findViewById(R.id.textViewButtonGroupAddMembers).performClick();
        TestApp.idle();
        // Ticks user 13 in the picker. Back then closes the picker and keeps the choice.
        tapUser(form, R.id.listViewEditGroupMember, 13);
        form.onBackPressed();
        TestApp.idle();
        form.findViewById(R.id.textViewButtonGroupSave).performClick();
        TestApp.idle();

        // The create request's param3 is a JSON object holding the members, the type and the
        // option flags.
        JSONObject sent = new JSONObject(server.last(502).param3);
        // addid lists the account's own id first, then the picked member.
        assertEquals("[" + GroupManager.getInstance().getUserId() + ",13]", sent.getJSONArray("addid").toString());
        assertEquals(0, sent.getInt("type"));
        assertEquals(1, sent.getInt("zoom"));
        assertEquals(0, sent.getInt("mute"));
        assertEquals(1, sent.getInt("hide_admin"));
        assertEquals(0, sent.getInt("board"));
        assertTrue(form.isFinishing());
        // Looked up by name, since the test never learns the new group's id.
        Group created = group("Night riders");
        assertEquals(GroupManager.getInstance().getUserId(), created.adminId);
        assertTrue(created.zoom && created.hideAdmin && !created.mute);
        assertEquals(0, created.board);
        assertTrue(created.getMemberIds().contains(13L));
        boolean listed = false;
        // The |= keeps listed true once any entry matches the new group's id.
        for (DualWatchManager.GroupEntry entry : DualWatchManager.getInstance().getGroupList()) {
            listed |= entry.id == created.groupId;
        }
        assertTrue(listed);
    }

    @Test
    public void fiveSubAdminsAtMostAndATapShowsOne() throws JSONException {
        Server server = TestApp.server();
        TestApp.addressBook(ROVER, MISTRAL, BORA, SIROCCO, LEVANTE, GRECALE);
        MainActivity main = TestApp.console(server);
        server.linkDevice("DM-0001");
        TestApp.idle();
        // startForm returns the AddGroupsActivity, and the form is followed from it.
        CreateGroupActivity form = TestApp.follow(startForm(main), CreateGroupActivity.class);
        ((EditText) form.findViewById(R.id.editTextGroupName)).setText("Night riders");
        form.findViewById(R.id.textViewButtonGroupAddSubAdmins).performClick();
        TestApp.idle();
        // Six users are tapped, but only five end up as sub-admins, and the last one tapped, 17,
        // is left out.
        for (long id : new long[] { 11, 12, 13, 14, 16, 17 }) {
            tapUser(form, R.id.listViewEditGroupMember, id);
        }
        form.onBackPressed();
        TestApp.idle();
        LinearLayout rows = form.findViewById(R.id.linearLayoutSubAdmins);
        assertEquals(5, rows.getChildCount());
        // Clicking a row marks that sub-admin. The row's tag is the user id used as the key below.
        rows.getChildAt(0).performClick();
        form.findViewById(R.id.textViewButtonGroupSave).performClick();
        TestApp.idle();

        // sub_admins maps user ids, as strings, to 0 or 1.
        JSONObject subAdmins = new JSONObject(server.last(502).param3).getJSONObject("sub_admins");
        assertEquals(5, subAdmins.length());
        assertFalse(subAdmins.has("17"));
        // The tag is turned into a String because JSON keys are strings.
        assertEquals(1, subAdmins.getInt(String.valueOf(rows.getChildAt(0).getTag())));
        // Exactly one sub-admin state is true in the saved group: the clicked one.
        assertEquals(1, group("Night riders").getStates().values().stream().filter(v -> v).count());
    }

    @Test
    public void theServerRefusesATakenNameAndReplacesTheOwnedGroupWhenAsked() throws JSONException {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // Makes the account the owner of group 5002, which sets up the delete offer below.
        server.handOver(5002);
        TestApp.idle();
        // as AddGroupsActivity's new-group item starts it
        CreateGroupActivity form = Robolectric.buildActivity(CreateGroupActivity.class,
                new Intent(main, CreateGroupActivity.class)).setup().get();
        EditText name = form.findViewById(R.id.editTextGroupName);

        // A taken name: the refusal shows in a message_dialog with the error string, and the form
        // stays open.
        name.setText("highway 1");
        form.findViewById(R.id.textViewButtonGroupSave).performClick();
        TestApp.idle();
        DialogFragment refusal = (DialogFragment) form.getFragmentManager().findFragmentByTag("message_dialog");
        assertEquals(form.getString(R.string.error_group_name_exists),
                ((TextView) refusal.getDialog().findViewById(R.id.textViewMessageBody)).getText().toString());
        assertFalse(form.isFinishing());

        // the account owns Alps riders already: the server offers to delete it (8009, p2 1)
        name.setText("Night riders");
        form.findViewById(R.id.textViewButtonGroupSave).performClick();
        TestApp.idle();
        // The first request carries no delete key. After the confirm, the form sends 502 again
        // with delete set to 1.
        assertFalse(new JSONObject(server.last(502).param3).has("delete"));
        confirm(form, "confirm_dialog");
        assertEquals(1, new JSONObject(server.last(502).param3).getInt("delete"));
        assertTrue(form.isFinishing());
        // Accepting removes the owned group 5002 locally and adds the new one.
        assertNull(GroupManager.getInstance().findGroup(5002));
        assertNotNull(group("Night riders"));
    }

    @Test
    public void aTurnedFormLeavesNoListenerBehind() {
        MainActivity main = TestApp.console(TestApp.server());
        CreateGroupActivity form = Robolectric.buildActivity(CreateGroupActivity.class,
                new Intent(main, CreateGroupActivity.class)).setup().get();
        // recreate destroys this instance. Its updateListener, read from the same object, must no
        // longer be registered.
        form.recreate();
        TestApp.idle();
        assertFalse(TestApp.listening(getField(form, "updateListener")));
    }

    @Test
    public void theOwnerRenamesSetsOptionsAndSubAdminsThenDeletes() throws JSONException {
        Server server = TestApp.server();
        TestApp.addressBook(MISTRAL);
        MainActivity main = TestApp.console(server);
        server.handOver(5001);
        TestApp.idle();
        // EditGroupsActivity lists the owned groups, and the wait ends when its one row is laid
        // out.
        EditGroupsActivity owned = TestApp.open(main, 111, EditGroupsActivity.class);
        ListView list = owned.findViewById(R.id.listSearchGroup);
        assertTrue(TestApp.idleUntil(() -> list.getChildCount() == 1));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        CreateGroupActivity form = TestApp.follow(owned, CreateGroupActivity.class);

        ((EditText) form.findViewById(R.id.editTextGroupName)).setText("Highway 2");
        // Mute is clicked once, so the 5020 request sends it as 1.
        form.findViewById(R.id.checkBoxGroupMute).performClick();
        form.findViewById(R.id.textViewButtonGroupAddSubAdmins).performClick();
        TestApp.idle();
        tapUser(form, R.id.listViewEditGroupMember, 12);
        form.onBackPressed();
        TestApp.idle();
        // Saving an edit sends separate requests: 504 for the name, 506 for the members and 5020
        // for the options.
        form.findViewById(R.id.textViewButtonGroupSave).performClick();
        TestApp.idle();
        // The name is form-encoded, so the space becomes +.
        assertEquals("Highway+2", new JSONObject(server.last(504).param3).getString("name"));
        JSONObject members = new JSONObject(server.last(506).param3);
        // No new members were picked, so addid is absent. A picked sub-admin whose row was not
        // clicked is sent as 0.
        assertFalse(members.has("addid"));
        assertEquals(0, members.getJSONObject("sub_admins").getInt("12"));
        assertEquals(1, new JSONObject(server.last(5020).param3).getInt("mute"));
        assertTrue(form.isFinishing());
        // GroupManager's copy of 5001 takes the new name, the mute flag and the sub-admin state.
        Group group = GroupManager.getInstance().findGroup(5001);
        assertEquals("Highway 2", group.groupName);
        assertTrue(group.mute);
        assertTrue(group.getStates().containsKey(12L));

        // The same list row opens a fresh form for the delete.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        form = TestApp.follow(owned, CreateGroupActivity.class);
        form.findViewById(R.id.textViewDeleteGroup).performClick();
        TestApp.idle();
        // Delete asks first. Only the confirm sends 503 with the group id and closes the form.
        confirm(form, "confirm_dialog");
        assertEquals(5001, new JSONObject(server.last(503).param3).getInt("groupid"));
        assertTrue(form.isFinishing());
        assertNull(GroupManager.getInstance().findGroup(5001));
    }

    /**
     * Address-book numbers shared with GroupCallTest. The tests refer to them by name only.
     */
    static final String ROVER = "+393331234567";
    static final String MISTRAL = "+33612345678";
    static final String BORA = "+393479876543";
    static final String SIROCCO = "+34612345678";
    static final String LEVANTE = "+34698765432";
    static final String GRECALE = "+393401112223";

    /** AddGroupsActivity's new-group item, as the menu starts it. */
    private static AddGroupsActivity startForm(MainActivity main) {
        AddGroupsActivity add = TestApp.open(main, 110, AddGroupsActivity.class);
        shadowOf(add).clickMenuItem(R.id.action_new_group);
        return add;
    }

    /** Taps the row of this user in the form's picker. */
    private static void tapUser(CreateGroupActivity form, int listId, long userId) {
        ListView list = form.findViewById(listId);
        // Clicks every row with this id, not just the first. It does nothing when no row matches,
        // so a missing user does not fail here.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == userId) {
                list.performItemClick(null, i, userId);
            }
        }
    }

    private static void confirm(android.app.Activity activity, String tag) {
        // A missing tag makes the cast succeed on null, and the next line then throws
        // NullPointerException.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static Group group(String name) {
        // Returns the first group whose name matches exactly, case included.
        for (Group group : GroupManager.getInstance().getGroups()) {
            if (group.groupName.equals(name)) {
                return group;
            }
        }
        // The failure message is the name that was looked for.
        throw new AssertionError(name);
    }
}
