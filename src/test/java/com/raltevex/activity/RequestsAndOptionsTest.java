/*
 * Exercises the dialogs MainActivity opens about another user, with Robolectric and the in-process
 * Server. These are incoming friend and lock requests, the outcomes of the account's own friend
 * requests, and the user options dialog with its lock, blacklist, call and admin buttons. They
 * also include group call requests, which depend on a paired GaiaDevice. Every dialog is a
 * DialogFragment found by tag in main's fragment manager. The helpers reach into that fragment's
 * Dialog, and click idles afterwards so the request it triggers is recorded before server.last is
 * read. options opens the dialog as a tap on a user does and fails at once if it did not appear.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.widget.IconView;

import app.contact.Contact;
import app.contact.GroupManager;

import gaia.device.GaiaDevice;
import it.dravelia.midland.server.Server;

/** Requests from other users, user options and group call requests. */
@RunWith(RobolectricTestRunner.class)
public class RequestsAndOptionsTest {

    /**
     * Tag of the dialog that shows requests, confirmations and outcomes; its title and message
     * fields tell these apart.
     */
    private static final String REQUEST = "response_friendship_dialog";
    /**
     * Tag of the user options dialog opened by onUserSelected.
     */
    private static final String OPTIONS = "public_channel_user_options";

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void requestsFromOtherUsersAreAnswered() throws Exception {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // User 12 is named Mistral by the server, and the request dialog shows that name under the
        // friend request title.
        server.askFriendship(12);
        TestApp.idle();
        assertEquals(main.getString(R.string.friend_request_title), text(main, REQUEST, R.id.textViewRequestTitle));
        assertEquals("Mistral", text(main, REQUEST, R.id.textViewUserName));
        click(main, REQUEST, R.id.textViewPositiveButton);
        // Accepting sends friendcontrol with op accept and the sender as recipient, recorded under
        // 7600, and closes the dialog.
        assertEquals("{\"friendcontrol\":{\"op\":\"accept\",\"recipient\":12}}", server.last(7600).param3);
        assertNull(main.getFragmentManager().findFragmentByTag(REQUEST));

        // A lock request reuses the same dialog tag with the lock title, and the negative button
        // sends op deny.
        server.askLock(14);
        TestApp.idle();
        assertEquals(main.getString(R.string.lock_request_title), text(main, REQUEST, R.id.textViewRequestTitle));
        click(main, REQUEST, R.id.textViewNegativeButton);
        assertEquals("{\"lockcontrol\":{\"op\":\"deny\",\"recipient\":14}}", server.last(7600).param3);

        // a request whose sender the server no longer knows comes without a sender id: nothing opens
        server.askFriendship(99);
        TestApp.idle();
        assertNull(main.getFragmentManager().findFragmentByTag(REQUEST));
    }

    @Test
    public void theAccountsFriendRequestsEndWithTheirOutcomes() throws Exception {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        askFriendship(main, 12);
        // The account's own request goes out under 7600 with op request.
        assertEquals("{\"friendcontrol\":{\"op\":\"request\",\"recipient\":12}}", server.last(7600).param3);
        // With its last argument false the server's answer is a decline, and with true an
        // acceptance, as the two messages below show.
        server.answer(12, true, false);
        TestApp.idle();
        assertEquals("Mistral declined your friend request.", text(main, REQUEST, R.id.textViewRequestMessage));
        click(main, REQUEST, R.id.textViewPositiveButton);

        askFriendship(main, 15);
        server.answer(15, true, true);
        TestApp.idle();
        assertEquals("Libeccio accepted your friend request.", text(main, REQUEST, R.id.textViewRequestMessage));
        click(main, REQUEST, R.id.textViewPositiveButton);
        // Libeccio, in none of the account's groups, is a friend in the contacts now: the app offers to end the friendship
        endFriendship(main, 15);
        // The negative button of the removal confirmation keeps the friendship, so the contact
        // list still shows Libeccio.
        click(main, REQUEST, R.id.textViewNegativeButton);
        // The contact list fills asynchronously, so idleUntil polls until it holds exactly the one
        // expected contact.
        ListView list = TestApp.open(main, 100, ContactActivity.class).findViewById(R.id.listViewRefreshLayout);
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 1 && ((Contact) list.getItemAtPosition(0)).getName().equals("Libeccio")));
        endFriendship(main, 15);
        // Confirming the removal sends op remove, and the same list then empties.
        click(main, REQUEST, R.id.textViewPositiveButton);
        assertEquals("{\"friendcontrol\":{\"op\":\"remove\",\"recipient\":15}}", server.last(7600).param3);
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 0));
    }

    @Test
    public void userOptionsShowTheUserAndTheirButtonsSend() throws Exception {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // The icon is set before the options open so the avatar has an image to load.
        server.setIcon(12, png());
        options(main, 12);
        // Opening the options first asks the server for the user's details, with the user id as
        // param1 of the request under 7900.
        assertEquals(12, server.last(7900).param1);
        assertEquals("Mistral", text(main, OPTIONS, R.id.textViewUserName));
        assertEquals("French", text(main, OPTIONS, R.id.textViewUserLang));
        IconView avatar = (IconView) view(main, OPTIONS, R.id.imageViewAvatar);
        // IconView's private loaded flag is read by reflection, and runUntil keeps running work
        // until the image has arrived.
        assertTrue(TestApp.runUntil(() -> ReflectionHelpers.<Boolean>getField(avatar, "loaded")));

        click(main, OPTIONS, R.id.userActionButtonLock);
        assertEquals("{\"lockcontrol\":{\"op\":\"request\",\"recipient\":12}}", server.last(7600).param3);

        // blacklist: added after a confirmation, removed at once
        options(main, 12);
        // The first button's label follows the blacklist state, so it reads blacklist_add before
        // and blacklist_remove after.
        assertEquals(main.getString(R.string.blacklist_add), buttonName(main, R.id.userActionButtonFirst));
        click(main, OPTIONS, R.id.userActionButtonFirst);
        // Adding needs a confirmation in the request dialog. It then sends the id under 7602, and
        // GroupManager records the user as blacklisted.
        click(main, REQUEST, R.id.textViewPositiveButton);
        assertEquals(12, server.last(7602).param1);
        assertTrue(GroupManager.getInstance().isBlacklisted(12));
        options(main, 12);
        assertEquals(main.getString(R.string.blacklist_remove), buttonName(main, R.id.userActionButtonFirst));
        // Removal has no confirmation: one click sends the id under 70000 and clears the entry in
        // GroupManager.
        click(main, OPTIONS, R.id.userActionButtonFirst);
        assertEquals(12, server.last(70000).param1);
        assertFalse(GroupManager.getInstance().isBlacklisted(12));

        // a user who no longer allows locks answers the lock request with "not permitted"
        options(main, 11);
        // Locks are turned off only after the options are open, so the button is still offered.
        // The refusal arrives as the server's answer and is shown as the request dialog's message.
        server.setLockable(11, false);
        click(main, OPTIONS, R.id.userActionButtonLock);
        assertEquals("Rover does not allow locks.", text(main, REQUEST, R.id.textViewRequestMessage));

        // details without a nick and a country open nothing
        main.onUserSelected(99, 0);
        TestApp.idle();
        // The details are still requested under 7900 before the dialog is skipped.
        assertEquals(99, server.last(7900).param1);
        assertNull(main.getFragmentManager().findFragmentByTag(OPTIONS));
    }

    @Test
    public void aGroupAdminCallsAndBansAndABannedUserShowsAsBanned() throws Exception {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // Making the account an admin on the server adds the call button and turns the first
        // options button into the admin menu.
        server.makeAdmin(5001, GroupManager.getInstance().getUserId());
        TestApp.idle();
        options(main, 12);
        click(main, OPTIONS, R.id.userActionButtonCall);
        // The call button sends the user id under 7602.
        assertEquals(12, server.last(7602).param1);

        options(main, 12);
        assertEquals(main.getString(R.string.admin), buttonName(main, R.id.userActionButtonFirst));
        click(main, OPTIONS, R.id.userActionButtonFirst);
        // The admin menu is a plain AlertDialog list, not a fragment, so it is taken from
        // ShadowDialog. Item 1 is the temporary ban, clicked without a view.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choices.getListView();
        assertEquals(main.getString(R.string.ban_temporary), items.getAdapter().getItem(1));
        items.performItemClick(null, 1, 1);
        TestApp.idle();
        // The ban is confirmed in the request dialog under the same title and sends user_id 12
        // with action 1 under 5021.
        assertEquals(main.getString(R.string.ban_temporary), text(main, REQUEST, R.id.textViewRequestTitle));
        click(main, REQUEST, R.id.textViewPositiveButton);
        assertEquals("{\"user_id\":12,\"action\":1}", server.last(5021).param3);

        options(main, 12);
        // Once banned, the user's name field reads Banned in the options.
        assertEquals("Banned", text(main, OPTIONS, R.id.textViewUserName));
    }

    @Test
    public void aCallRequestNeedsTheDualMikeAndItsAnswerSends501Or70001() throws Exception {
        // The device is paired before the console starts, so the app finds it at startup and
        // GroupManager gets its serial.
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01").pair();
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));
        // without the dual-mike the request opens nothing
        mike.powerOff();
        assertTrue(TestApp.idleUntil(() -> !GroupManager.getInstance().hasDmSerial()));
        server.callRequest(12);
        TestApp.idle();
        assertNull(main.getFragmentManager().findFragmentByTag(REQUEST));

        mike.powerOn();
        // Advancing the main-looper clock by two seconds lets work posted with a delay run before
        // hasDmSerial is polled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));
        // callRequest returns the call's id. Declining sends it as param1 under 70001, and
        // accepting a second call sends the new id under 501.
        long call = server.callRequest(12);
        TestApp.idle();
        assertEquals("Mistral is calling", text(main, REQUEST, R.id.textViewRequestTitle));
        click(main, REQUEST, R.id.textViewNegativeButton);
        assertEquals(call, server.last(70001).param1);

        call = server.callRequest(12);
        TestApp.idle();
        click(main, REQUEST, R.id.textViewPositiveButton);
        assertEquals(call, server.last(501).param1);
    }

    /** Opens the user's options, as a tap on the user does, and asks for the friendship there. */
    private static void askFriendship(MainActivity main, long userId) {
        // The send confirmation is answered positively, and that click is what sends the request.
        options(main, userId);
        click(main, OPTIONS, R.id.userActionButtonFriendship);
        assertEquals(main.getString(R.string.friend_send_title), text(main, REQUEST, R.id.textViewRequestTitle));
        click(main, REQUEST, R.id.textViewPositiveButton);
    }

    /**
     * Leaves the removal confirmation open, so the caller chooses the button and the outcome.
     */
    private static void endFriendship(MainActivity main, long userId) {
        options(main, userId);
        click(main, OPTIONS, R.id.userActionButtonFriendship);
        assertEquals(main.getString(R.string.friend_remove_title), text(main, REQUEST, R.id.textViewRequestTitle));
    }

    private static void options(MainActivity main, long userId) {
        main.onUserSelected(userId, 0);
        TestApp.idle();
        assertNotNull(main.getFragmentManager().findFragmentByTag(OPTIONS));
    }

    private static View view(MainActivity main, String tag, int id) {
        DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing dialog names which one was expected.
        assertNotNull(tag, fragment);
        Dialog dialog = fragment.getDialog();
        return dialog.findViewById(id);
    }

    private static String text(MainActivity main, String tag, int id) {
        return ((TextView) view(main, tag, id)).getText().toString();
    }

    private static String buttonName(MainActivity main, int id) {
        // Option buttons are compound views, and their label is the userActionName child, not the
        // button's own text.
        return ((TextView) view(main, OPTIONS, id).findViewById(R.id.userActionName)).getText().toString();
    }

    private static void click(MainActivity main, String tag, int id) {
        view(main, tag, id).performClick();
        TestApp.idle();
    }

    /**
     * A 64x64 PNG made with desktop ImageIO, since these tests run on the JVM; it gives the server
     * real image bytes to serve.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }
}
