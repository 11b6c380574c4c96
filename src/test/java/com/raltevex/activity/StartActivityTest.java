/*
 * Checks start-up against the Server from TestApp.server(): a known account logs in and reaches
 * MainActivity with its user, token and groups loaded, while refused logins show their message
 * dialog and start nothing. TestApp.launch starts StartActivity, TestApp.follow opens the activity
 * it started, and tearDown resets TestApp between tests.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;

import app.contact.GroupManager;

import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void knownDeviceLogsInAndOpensTheConsole() {
        Server server = TestApp.server();
        // addAccount gets a name, 107 and the group ids 5001 and 5002; after login the console
        // holds two groups with 5001 current.
        long id = server.addAccount("Tester", 107, 5001, 5002);
        StartActivity start = TestApp.launch();
        assertNotNull(server.last(100));
        MainActivity main = TestApp.follow(start, MainActivity.class);
        TestApp.idle();
        assertFalse(main.isFinishing());
        assertEquals(id, GroupManager.getInstance().getUserId());
        assertFalse(MainApp.getInstance().getAuthToken().isEmpty());
        assertEquals("Rover", GroupManager.getInstance().getUser(11).getName());
        assertEquals(2, GroupManager.getInstance().getGroups().size());
        assertEquals(5001, GroupManager.getInstance().getCurrentGroupId());
    }

    @Test
    public void loginErrorsShowTheirDialog() {
        Server server = TestApp.server();
        // Refusal 8007 shows the server's own text as the dialog body.
        server.refuseLogin(8007, "Banned until tomorrow");
        StartActivity start = TestApp.launch();
        assertEquals("Banned until tomorrow", dialogBody(start));

        server.refuseLogin(8005, null);
        // With refusal 8005 and no text, sendDeviceInfo(false) makes a new attempt without a new
        // launch, and the body becomes the app's min-version string.
        MainApp.getInstance().sendDeviceInfo(false);
        TestApp.idle();
        assertEquals(start.getString(R.string.error_min_app_version), dialogBody(start));
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    private static String dialogBody(Activity activity) {
        // The dialog tagged message_dialog must already be showing, or getDialog returns null and
        // the lookup throws.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("message_dialog");
        return ((TextView) dialog.getDialog().findViewById(R.id.textViewMessageBody)).getText().toString();
    }
}
