/*
 * Keeps a lazily created singleton store of server messages keyed by id, downloaded over HTTP and
 * surfaced either to a registered screen or as a system notification. Update codes from
 * MidlandClient set the download URL and re-enable loading; loadMessages starts one request at a
 * time and onTextResult merges the JSON reply into the store. While a screen is registered through
 * setDialog it gets state callbacks instead of notifications, and MessageDialogFragment removes
 * messages once the user closes them.
 */
package app.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.raltevex.activity.BaseActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.VibrationPatterns;

import app.net.http.HttpRequestTask;
import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager implements HttpRequestTask.ResponseCallback {
  public interface MessageListener {
  }

  private static final int NOTIFICATION_ID = 34567;

  private static MessageManager instance;

  private Context context;
  private NotificationManager notifications;
  private Map<String, ServerMessage> messagesById;
  /**
   * Cleared by every messages response, so after one download another happens only once update
   * code 103 or 50004 sets it again.
   */
  private boolean loadAllowed;
  private boolean firstLoad;
  private String baseUrl;
  private HttpRequestTask pendingTask;
  /**
   * updateNotification casts this to BaseActivity, so anything passed to setDialog must be one.
   */
  private MessageListener dialog;

  private MidlandListener updateListener = new MidlandListener() {
    @Override public void onUpdate(int what, int arg1, int arg2, String data) {
      switch (what) {
        case 103: {
          loadAllowed = true;
          firstLoad = true;
          break;
        }
        case 50003: {
          baseUrl = data;
          loadMessages();
          break;
        }
        case 50004: {
          loadAllowed = true;
          // random delay of up to 3.5 s before reloading
          long delay = (long)(Math.random() * 3500);
          new Handler().postDelayed(new Runnable() {
            @Override public void run() {
              loadMessages();
            }
          }, delay);
          break;
        }
      }
    }
  };

  public MessageManager() {
    messagesById = new HashMap<>();
    loadAllowed = true;
    firstLoad = true;

    MidlandClient client = MidlandClient.getInstance();
    MidlandListener listener = updateListener;
    listener.activate();
    client.addListener(listener);

    this.context = MainApp.getInstance();
    this.notifications = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    // From Android 8 a notification is posted only on a channel that exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      this.notifications.createNotificationChannel(new NotificationChannel("message_notification_channel",
          context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    }
  }

  public static MessageManager getInstance() {
    if (instance == null) {
      instance = new MessageManager();
    }
    return instance;
  }

  private void updateNotification(boolean error) {
    // With a screen registered, that screen is told the outcome, errors included, and no
    // notification is posted.
    if (this.dialog != null) {
      BaseActivity activity = (BaseActivity)dialog;
      activity.onStateChanged(error);
    }
    else if (!error && this.notifications != null && messagesById.size() > 0 && MidlandClient.getInstance().isConnected()) {
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(this.context)
              .setSmallIcon(android.R.drawable.sym_action_email)
              .setContentTitle(this.context.getString(R.string.app_name))
              .setContentText(this.context.getString(R.string.new_message_desc))
              .setChannelId("message_notification_channel")
              .setLights(Color.BLUE, 600, 1200)
              .setVibrate(VibrationPatterns.alertPattern)
              .setDefaults(Notification.DEFAULT_SOUND);
      // Reusing one notification id makes each post replace the previous message notification.
      this.notifications.notify(NOTIFICATION_ID, builder.build());
    }
  }

  @Override
  public void onTextResult(int mode, int result, String content) {
    // mode 5: messages download
    if (mode == 5) {
      // Both flags are cleared for any response, failed or not, so a failed download waits for an
      // update code before loading again.
      this.firstLoad = false;
      this.loadAllowed = false;
      boolean ok = (result == 200);
      if (ok) {
        Map<String, ServerMessage> currentMap = this.messagesById;
        Map<String, ServerMessage> updateMap = new HashMap<String, ServerMessage>();
        try {
          JSONArray array = new JSONArray(content);
          for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj != null) {
              // getString throws when _id is missing; the catch below then ends parsing, but
              // messages read before that point are still merged.
              String id = obj.getString("_id");
              if (id != null && id.length() > 0) {
                ServerMessage message = new ServerMessage(id);
                message.type = obj.optInt("type");
                message.title = obj.optString("title");
                message.url = obj.optString("url");
                message.urlAction = obj.optString("url_action");
                message.iconId = obj.optString("icon_id");
                if (message.type == 2) {
                  obj.optInt("group_id");
                }
                message.text = obj.optString("text");
                updateMap.put(id, message);
              }
            }
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
        }

        updateMap.size();
        // Merging only adds or replaces by id; messages leave the store only through
        // removeMessage.
        currentMap.putAll(updateMap);

        updateNotification(!ok);
      }
      else {
        updateNotification(true);
      }
    }
    // Cleared for every mode, so the next loadMessages call can start a request.
    this.pendingTask = null;
  }

  @Override
  public void onFileResult(int mode, int result, String filePath, String filename) {

  }

  public void loadMessages() {
    if (this.baseUrl != null && this.baseUrl.length() > 0 && this.loadAllowed && this.pendingTask == null) {
      String url = this.baseUrl;
      if (this.firstLoad) {
        // Only the first load after start-up or after update code 103 carries this query flag.
        url += "?first_time=1";
        this.firstLoad = false;
      }
      this.pendingTask = new HttpRequestTask(url);
      this.pendingTask.setMode(5);
      this.pendingTask.setAuthToken(MainApp.getInstance().getAuthToken());
      this.pendingTask.setCallback(this);
      this.pendingTask.execute();
    }
  }

  public ServerMessage getPendingMessage() {
    Iterator<Map.Entry<String, ServerMessage>> iterator = messagesById.entrySet().iterator();
    // Returns whichever message HashMap iteration reaches first, not the oldest; null when none
    // are stored.
    return (iterator.hasNext()) ? iterator.next().getValue() : null;
  }

  public void removeMessage(ServerMessage message) {
    messagesById.remove(message.id);
  }

  /**
   * Registering a screen cancels any message notification. When none was registered before and
   * messages are pending, updateNotification runs: a screen just set gets onStateChanged(false),
   * while passing null posts a notification if the client is connected. Clearing a previously set
   * screen posts nothing.
   */
  public void setDialog(MessageListener dialog) {
    boolean off = (this.dialog != null);
    boolean on = (dialog != null);
    if (on) {
      if (this.notifications != null) {
        this.notifications.cancel(NOTIFICATION_ID);
      }
    }
    this.dialog = dialog;
    if (!off && messagesById.size() > 0) {
      updateNotification(false);
    }
  }
}
