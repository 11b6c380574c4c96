/*
 * Checks the foreground notification of NotificationService against TestApp's server. While
 * connected, it checks the channel, id, icon, text and immutable content intent; after the server
 * drops the connection, the icon and text; and the shutdown that removing the task sets off.
 * Robolectric does not start the service by itself. started() takes the start request the app
 * queued and runs it through a ServiceController, so each call uses up one request.
 */
package com.raltevex.mainapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import com.raltevex.TestApp;
import com.raltevex.activity.StartActivity;
import com.raltevex.cbip.R;

import it.dravelia.midland.server.Server;

/** The connection notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void theNotificationShowsTheConnectionAndOpensTheStart() {
        Server server = TestApp.server();
        TestApp.console(server);
        ServiceController<NotificationService> service = started();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("info_notification_channel"));
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(R.drawable.notifica_connesso, shown.getSmallIcon().getResId());
        assertEquals(text(R.string.status_connected), shadowOf(shown).getContentText());
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        // getSavedIntents gives every intent of the PendingIntent; the last is the activity that
        // ends up on top, here StartActivity.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(StartActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());

        server.dropConnection();
        TestApp.idle();
        // started() must find a new start request from the app after the disconnect, or getAction
        // fails on null. Its intent is then delivered to the first service as start 2, which must
        // update notification 1, read back from the manager.
        service.withIntent(started().getIntent()).startCommand(0, 2);
        shown = shadowOf(manager).getNotification(1);
        assertEquals(R.drawable.notifica_disconnesso, shown.getSmallIcon().getResId());
        assertEquals(text(R.string.status_disconnected), shadowOf(shown).getContentText());
    }

    @Test
    public void removingTheTaskStopsEngineServicesAndProcess() {
        Server server = TestApp.server();
        TestApp.console(server);
        ServiceController<NotificationService> service = started();

        // onTaskRemoved is called directly, as the system would when the task is swiped away. The
        // checks then expect a message of code 101 at the server, a stopSelf, no location tracker,
        // a stopService request for the service and the process killed.
        service.get().onTaskRemoved(new Intent());
        assertNotNull(server.last(101));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(MainApp.getInstance().getLocationTracker());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The service as the system runs it for the last start the app asked for. */
    private static ServiceController<NotificationService> started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("notification_action", intent.getAction());
        // create() then startCommand(0, 1) runs onCreate and a first onStartCommand, so the
        // service is already in the foreground when the controller is returned.
        return Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
