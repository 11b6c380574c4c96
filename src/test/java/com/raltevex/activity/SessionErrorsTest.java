/*
 * Covers what the main screen does on server failures and session changes. Login refusals and a
 * talk denial show the generic error dialog, and a login from another device restarts the app at
 * StartActivity with a message. A deleted account goes back to the registration wizard, and the
 * active group's online count shows as the badge. closeError reads the error dialog and dismisses
 * it, so several errors can be checked one after another. touch sends a press at the centre of a
 * view.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;

import it.dravelia.midland.server.Server;

/** The server's errors, the end of the session and the badge. */
@RunWith(RobolectricTestRunner.class)
public class SessionErrorsTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void theServersErrorsShowTheirDialogs() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        // Refusal 8005 without text shows error_min_app_version. 8007 shows the server's text, and
        // with an empty text it falls back to error_banned.
        server.refuseLogin(8005, null);
        assertEquals(main.getString(R.string.error_min_app_version), closeError(main));
        server.refuseLogin(8007, "Banned until Monday");
        assertEquals("Banned until Monday", closeError(main));
        server.refuseLogin(8007, "");
        assertEquals(main.getString(R.string.error_banned), closeError(main));

        // a talk request in a group where the account may not talk
        server.silence(5001);
        View ptt = main.findViewById(R.id.vintagePtt);
        touch(ptt, MotionEvent.ACTION_DOWN);
        touch(ptt, MotionEvent.ACTION_UP);
        assertEquals(main.getString(R.string.cannot_talk_dm_group), closeError(main));
    }

    @Test
    public void aLoginElsewhereGoesBackToTheStartWithItsMessage() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        server.loginElsewhere();
        TestApp.idle();
        // Main starts StartActivity as a new task that clears the old one, passes the message as
        // additional_message, finishes itself and clears the main-screen flag.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
        assertEquals(main.getString(R.string.multiple_device_registration_error), start.getStringExtra("additional_message"));
        assertTrue(main.isFinishing());
        assertFalse(MainApp.getInstance().isMainScreenReached());
        // the server no longer knows this device: the wizard opens and shows the message
        StartActivity restart = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        TestApp.idle();
        assertEquals(main.getString(R.string.multiple_device_registration_error),
                TestApp.follow(restart, ProfilationActivity.class).getIntent().getStringExtra("additional_message"));
    }

    @Test
    public void aDeletedAccountStartsOverAtTheWizard() {
        Server server = TestApp.server();
        TestApp.console(server);
        // Built with the default Intent, since deletion needs no extras.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.textViewButtonDelete).performClick();
        TestApp.idle();
        DialogFragment confirm = (DialogFragment) profile.getFragmentManager().findFragmentByTag("confirm_dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertNotNull(server.last(10000));
        StartActivity start = TestApp.follow(profile, StartActivity.class);
        // A deletion passes an empty additional_message rather than none, and the wizard then
        // opens at step 0.
        assertEquals("", start.getIntent().getStringExtra("additional_message"));
        TestApp.idle();
        assertEquals(0, TestApp.follow(start, ProfilationActivity.class).getIntent().getIntExtra("step", -1));
    }

    @Test
    public void theActiveGroupsOnlineCountShowsAsTheBadge() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        View display = main.findViewById(R.id.upper_text);
        // The badge text is read by reflection from the upper_text view's headerText. With user 13
        // online it is 4; after 13, 11 and 12 go offline it is 4 - 3 = 1.
        server.setOnline(13, true);
        TestApp.idle();
        assertEquals("4", getField(display, "headerText"));
        server.setOnline(13, false);
        server.setOnline(11, false);
        server.setOnline(12, false);
        TestApp.idle();
        assertEquals("1", getField(display, "headerText"));
    }

    /** The text of the error dialog shown, closed with its OK. */
    private static String closeError(MainActivity main) {
        TestApp.idle();
        DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag("genericdialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // Every dialog checked here must carry the error string as its title argument.
        assertEquals(main.getString(R.string.error), fragment.getArguments().getString("title"));
        // The text is read from the rendered message view before OK dismisses the dialog.
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        return text;
    }

    private static void touch(View view, int action) {
        // The event starts at time 0 at the view's centre. It is recycled after dispatch because
        // MotionEvent.obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        TestApp.idle();
    }
}
