/*
 * Keeps an ongoing foreground notification that shows whether TalkManager reports a connection.
 * onCreate sets up a low-importance channel and goes foreground with notification id 1. Each start
 * intent with the action notification_action rebuilds the notification from the current state and
 * replaces it under the same id. The notification never refreshes by itself, so a sender must
 * start the service with that action after each change. Removing the app's task stops the service
 * and exits the app.
 */
package com.raltevex.mainapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.raltevex.activity.StartActivity;
import com.raltevex.cbip.R;

public class NotificationService extends Service {

    /**
     * Scaled large icons, kept for the life of the process. They are built on first use and only
     * on API 19 and below.
     */
    private static Bitmap connectedIcon;
    private static Bitmap disconnectedIcon;

    private NotificationManager notificationManager;

    @SuppressLint("NewApi")
    private Notification buildNotification() {

        // Tapping the notification opens StartActivity on top of its declared parent stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Read once per build, so the icon and text show the state as of the last rebuild.
        boolean connected = TalkManager.getInstance().isConnected();

        Intent resultIntent = new Intent(this, StartActivity.class);
        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out
        // of your application to the Home screen.

        stackBuilder.addParentStack(StartActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT with request code 0 makes every rebuild reuse the same
        // PendingIntent; from Android 12 it must also say whether it is mutable.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                    .setSmallIcon(connected ? R.drawable.notifica_connesso : R.drawable.notifica_disconnesso)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText((connected) ? getString(R.string.status_connected): getString(R.string.status_disconnected))
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent);

        // Scale the large icon only for API less than or equals to 19
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Resources r = getResources();
            Bitmap result;

            if (connected) {
                if (connectedIcon == null) {
                    Bitmap original = BitmapFactory.decodeResource(r, R.drawable.notifica_connesso);
                    // getDimension returns pixels, which are truncated to int here. The bitmap is
                    // scaled without filtering.
                    connectedIcon = Bitmap.createScaledBitmap(original,
                            (int) r.getDimension(android.R.dimen.notification_large_icon_width),
                            (int) r.getDimension(android.R.dimen.notification_large_icon_height),
                            false
                    );
                    original.recycle();
                }
                result = connectedIcon;
            } else {
                if (disconnectedIcon == null) {
                    Bitmap original = BitmapFactory.decodeResource(r, R.drawable.notifica_disconnesso);
                    disconnectedIcon = Bitmap.createScaledBitmap(original,
                            (int) r.getDimension(android.R.dimen.notification_large_icon_width),
                            (int) r.getDimension(android.R.dimen.notification_large_icon_height),
                            false
                    );
                    original.recycle();
                }
                result = disconnectedIcon;
            }

            builder.setLargeIcon(result);
        }

        // Must equal the channel id created in onCreate. NotificationCompat ignores it below
        // Android 8.
        builder.setChannelId("info_notification_channel");

        return builder.build();


    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Oreo: create a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Deleting first means the channel is created anew with the settings below each
                // time the service is created. If deletion throws a SecurityException, it is
                // logged and creation still goes ahead.
                notificationManager.deleteNotificationChannel("info_notification_channel");
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            NotificationChannel channel = new NotificationChannel(
                    "info_notification_channel", // channel id
                    "Info", // name
                    NotificationManager.IMPORTANCE_LOW);

            // Set possible additional options
            channel.setShowBadge(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Start foreground using base notification. It will be updated in our onStartCommand()
        startForeground(1, buildNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true removes the notification along with the foreground state.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals("notification_action")) {
            // Uses the same id as startForeground, so the foreground notification is replaced
            // rather than a second one being added. Intents with another action or no action
            // change nothing.
            notificationManager.notify(1, buildNotification());
        }
        // If the system kills the service, it is not restarted; it runs again only when started
        // anew.
        return START_NOT_STICKY;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Called when the user removes the app's task. The notification is taken down, the service
		// stops, and MainApp.exitApp runs.
		super.onTaskRemoved(rootIntent);
		stopForeground(true);
		stopSelf();
		MainApp.getInstance().exitApp();
	}
}
