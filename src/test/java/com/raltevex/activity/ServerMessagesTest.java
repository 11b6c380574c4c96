/*
 * Checks how the main screen shows messages the in-process Server posts. Queued messages appear
 * one at a time in a dialog tagged message_dialog, closing one shows the next, and closed ones are
 * not served again. A message that arrives while main is paused becomes a notification on its own
 * channel. message returns the dialog's content only while it is showing, so null means nothing is
 * on screen, and the tests poll it with idleUntil and runUntil.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;

import it.dravelia.midland.server.Server;

/** The server's messages. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void messagesShowOneAfterAnotherAndCloseShowsTheNext() throws Exception {
        Server server = TestApp.server();
        // Both messages are posted before the console starts, so they are waiting at the first
        // load, one with an image and one without.
        server.postMessage("Road works", "The A4 is closed at night.", png());
        server.postMessage("Welcome", "Ride safe.", null);
        MainActivity main = TestApp.console(server);

        // The order of the two is not fixed, so titles are gathered in a set and each dialog is
        // checked against its own title.
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            assertTrue(TestApp.idleUntil(() -> message(main) != null));
            View dialog = message(main);
            String title = text(dialog, R.id.textViewMessageTitle);
            titles.add(title);
            // the icon, when the message has one, comes from the server through the image loader
            int image = dialog.findViewById(R.id.imageViewMessageImage).getVisibility();
            assertEquals(title.equals("Road works") ? View.VISIBLE : View.GONE, image);
            assertEquals(title.equals("Road works") ? "The A4 is closed at night." : "Ride safe.", text(dialog, R.id.textViewMessageBody));
            dialog.findViewById(R.id.textViewCloseButton).performClick();
            TestApp.idle();
        }
        assertEquals(Set.of("Road works", "Welcome"), titles);
        assertNull(message(main));

        // a new message comes alone: the closed ones are not served again
        server.postMessage("Fog", "Low visibility.", null);
        // The clock is advanced past the longest random reload delay so the new message's reload
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(TestApp.idleUntil(() -> message(main) != null));
        message(main).findViewById(R.id.textViewCloseButton).performClick();
        // runUntil staying false shows no dialog came back after the close, so the two closed
        // messages were not served again.
        assertFalse(TestApp.runUntil(() -> message(main) != null));
    }

    @Test
    public void aNewMessageReloadsOnScreenOrPostsANotificationWithoutOne() throws Exception {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        server.postMessage("Storm", "Hail on the pass.", null);
        // 50004 reloads after a random delay of up to 3.5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(TestApp.idleUntil(() -> message(main) != null));
        assertEquals("Storm", text(message(main), R.id.textViewMessageTitle));

        // Pausing main without finishing it makes the next message go out as a notification
        // instead of a dialog.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        server.postMessage("Fog", "Low visibility.", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestApp.idleUntil(() -> shadowOf(notifications).size() == 1));
        // The notification uses message_notification_channel, and the app has created that
        // channel.
        assertEquals("message_notification_channel", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        assertNotNull(notifications.getNotificationChannel("message_notification_channel"));
    }

    /** The content of the message dialog shown, or null. */
    private static View message(MainActivity main) {
        DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag("message_dialog");
        // getRootView climbs from layoutContent to the dialog's top view, so the title, body,
        // image and close button are all found from it.
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()
                ? fragment.getDialog().findViewById(R.id.layoutContent).getRootView() : null;
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * A 48x48 PNG made with desktop ImageIO, giving the first message real image bytes for the
     * image loader.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }
}
