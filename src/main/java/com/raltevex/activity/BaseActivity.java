/*
 * Base for the app's screens that turns MidlandClient updates and dialog callbacks into UI and
 * commands. One anonymous MidlandListener, registered from onCreate to onDestroy and paused or
 * resumed with the activity, switches on the command code. Depending on the code it updates the
 * badge, shows request, user-option, emergency and error dialogs, reopens the call screen, or
 * restarts at StartActivity. The dialog callbacks work the other way, packing user choices into
 * MidlandClient.sendCommand or MainApp calls. onResume makes this activity the MainApp listener
 * and the MessageManager dialog host, and onPause clears both, so these hooks are attached only
 * between those two calls. Server messages are shown one at a time through MessageDialogFragment,
 * with the icon downloaded first when the message has one.
 */
package com.raltevex.activity;

import app.contact.Contact;
import app.contact.Group;
import app.contact.GroupManager;
import app.contact.PositionRecord;
import app.dialog.BluetoothPairDialog;
import app.dialog.DeviceSelectDialog;
import app.dialog.EmergencyConfirmDialog;
import app.dialog.EmergencyRecDialog;
import app.dialog.ImageDialog;
import app.dialog.InfoDialog;
import app.dialog.RecordingPlaybackListener;
import app.dialog.UserOptionsDialog;
import app.gaia.GaiaManager;
import app.media.util.AppUtils;
import app.media.util.ImageUtils;
import app.message.ServerMessage;
import app.message.MessageDialogFragment;
import app.message.MessageManager;
import app.request.RequestDialog;
import app.request.RequestDialogListener;
import app.request.RequestInfo;
import app.zenbevel.audio.ZenbeVelPrefs;

import com.squareup.picasso.Picasso;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.raltevex.call.CallActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.TalkManager;
import com.raltevex.widget.IconView;
import com.raltevex.widget.vintage.pixel.PixelDisplay;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends ManagedActivity implements
        RequestDialogListener, UserEventListener,
        UserOptionsDialog.Callback, PixelDisplay.ClickListener, RecordingPlaybackListener,
        MessageManager.MessageListener, MessageDialogFragment.OnCloseListener, IconView.OnUrlClickListener,
        EmergencyConfirmDialog.FilePathListener, BluetoothPairDialog.PairListener, GaiaManager.StatusListener,
        DeviceSelectDialog.DeviceListener {

    /**
     * Group the screen is showing; read by the 7901 handler when this is a GroupDetailActivity and
     * reset to 0 in onPause, so it only holds a value while a subclass sets it after resuming.
     */
    protected long groupId = 0;

    /**
     * Fragment tags; a dialog shown under a tag can later be found with findFragmentByTag and
     * dismissed or replaced.
     */
    public static final String TAG_USER_OPTIONS_DIALOG = "public_channel_user_options";
    private static final String TAG_IMAGE_DIALOG = "hq_image_dialog";
    private static final String TAG_EMERGENCY_DIALOG = "confirm_emergency_dialog";
    private static final String TAG_EMERGENCY_REC_DIALOG = "emergency_rec_dialog";
    private static final String TAG_PTTDUAL_CONNECTION_DIALOG = "pttdual_connection_dialog";
    private static final String TAG_DUAL_DEVICES_DIALOG = "dual_devices_dialog";

    /**
     * The list goes under the "device" key through putParcelableArrayList, which needs an
     * ArrayList, so a caller must pass one or the cast throws ClassCastException.
     */
    public static void showDualDevicesDialog(Activity context, List<BluetoothDevice> devices) {
        DialogFragment fragment = new DeviceSelectDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("device", (ArrayList) devices);
        fragment.setArguments(args);
        fragment.show(context.getFragmentManager(), TAG_DUAL_DEVICES_DIALOG);
    }

    /**
     * onPause looks this dialog up by its tag and dismisses it, so it never outlives the
     * foreground screen.
     */
    public static void showPttDualConnectionDialog(Activity context, BluetoothDevice device) {
        DialogFragment dialogFragment = new BluetoothPairDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(context.getFragmentManager(), TAG_PTTDUAL_CONNECTION_DIALOG);
    }

    private static final String TAG_RESPONSE_DIALOG = "response_friendship_dialog";
    private static final String TAG_MSG_DIALOG = "message_dialog";
    private static final String TAG_GENERIC = "genericdialog";

    /**
     * In-flight icon download for the pending server message. At most one exists, because
     * showMessageDialog and onPause cancel it before replacing or dropping it, and onPostExecute
     * clears it.
     */
    private IconLoadTask fetchTask;

    /**
     * Any message dialog already open is dismissed first. Then a pending message with an icon goes
     * through IconLoadTask, and one without an icon is shown at once; with no pending message
     * nothing new appears.
     */
    private void showMessageDialog() {
        DialogFragment prev = (MessageDialogFragment) getFragmentManager().findFragmentByTag(TAG_MSG_DIALOG);
        if (prev != null) {
            prev.dismiss();
        }

        ServerMessage message = MessageManager.getInstance().getPendingMessage();
        if (message != null) {
            if (message.hasIcon()) {
                // Cancelling the earlier download stops it from opening a second dialog for an
                // older message, since AsyncTask skips onPostExecute once a task is cancelled.
                if (fetchTask != null) {
                    fetchTask.cancel(true);
                    fetchTask = null;
                }
                fetchTask = new IconLoadTask(this, message);
                fetchTask.execute();

            } else {
                DialogFragment newFragment = MessageDialogFragment.newInstance(message, null);
                newFragment.show(getFragmentManager(), TAG_MSG_DIALOG);
            }
        }
    }

    /**
     * Only the change to off shows the next message; the change to on does nothing.
     */
    public void onStateChanged(boolean on) {
        if (!on) {
            showMessageDialog();
        }
    }

    /**
     * Non-static inner task, so it can reach the activity's fragment manager and its fetchTask
     * field; it downloads the icon off the main thread and hands PNG bytes to
     * MessageDialogFragment.
     */
    class IconLoadTask extends AsyncTask<Void, Void, byte[]> {

        private ServerMessage message;
        private Context context;

        public IconLoadTask(Context context, ServerMessage message) {
            this.message = message;
            this.context = context;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            byte[] bytes = null;
            try {
                // Picasso's get() loads synchronously, which is allowed only because
                // doInBackground runs on a worker thread.
                Bitmap bck = Picasso
                        .with(context)
                        .load(ImageUtils.buildMessageImageUrl(message.getIconId()))
                        .get();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect; the bitmap becomes
                // bytes so newInstance can take it.
                bck.compress(Bitmap.CompressFormat.PNG, 100, stream);
                bytes = stream.toByteArray();
            } catch (IOException e) {
                // On an IOException bytes stays null, and onPostExecute then shows no dialog for
                // this message.
                e.printStackTrace();
            }

            return bytes;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            if (result != null) {
                DialogFragment newFragment = MessageDialogFragment.newInstance(message,
                        result);
                newFragment.show(getFragmentManager(), TAG_MSG_DIALOG);
            }
            message.getIconId();
            // Clearing the field records that no download is running, so the next
            // showMessageDialog starts fresh.
            fetchTask = null;

        }
    }

    @Override
    public void onDevicesFound(List<BluetoothDevice> devices) {

        showDualDevicesDialog(this, devices);
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        // A device picked in the selection dialog is handed straight to MainApp to connect.
        MainApp.getInstance().connectDevice(device);
    }

    @Override
    public boolean isConnectable(BluetoothDevice device) {
        // Always shows the pair dialog for the device and reports true.
        showPttDualConnectionDialog(this, device);

        return true;
    }

    @Override
    public void onConfirm(BluetoothDevice device, boolean bond) {
        MainApp.getInstance().setDeviceConnected(device, bond);
    }

    @Override
    public void onActiveChanged(boolean show) {

    }

    @Override
    public void onUserSelected(long userId, long groupId) {

        // Ids of 0 or below and the signed-in user's own id are skipped, so nothing is sent for
        // them; the engine is told to ignore events only if it exists.
        if (userId > 0 && userId != GroupManager.getInstance().getUserId()) {

            GaiaManager engine = MainApp.getInstance().getEngine();
            if (engine != null) {
                engine.setIgnoreEvents(true);
            }

            // userId is narrowed to int, so an id above Integer.MAX_VALUE would wrap.
            MidlandClient.getInstance().sendCommand(7900, (int) userId, -1, null);
        }
    }

    @Override
    public void onUrlClick(String url) {

        // Only one ImageDialog is kept: an open one is dismissed before a new one is shown for the
        // clicked url, passed under the "icon_id" key.
        DialogFragment prev = (ImageDialog) getFragmentManager().findFragmentByTag(TAG_IMAGE_DIALOG);
        if (prev != null) {
            prev.dismiss();
        }

        Bundle args = new Bundle();
        args.putString("icon_id", url);
        DialogFragment newFragment = new ImageDialog();
        newFragment.setArguments(args);
        newFragment.show(getFragmentManager(), TAG_IMAGE_DIALOG);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is a field initialised during construction, so it already exists here;
        // onDestroy removes the same instance, pairing registration with the activity's lifetime.
        MidlandClient.getInstance().addListener(midlandListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MidlandClient.getInstance().removeListener(midlandListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the client as in background; onResume sets it back to false.
        MidlandClient.getInstance().setInBackground(true);

        DialogFragment prev = (BluetoothPairDialog) getFragmentManager().findFragmentByTag(TAG_PTTDUAL_CONNECTION_DIALOG);
        if (prev != null) {
            prev.dismiss();
        }

        MainApp.getInstance().setListener(null);
        // The keep-screen-on flag is cleared only when the preference is set, matching onResume,
        // which adds it under the same check.
        if (ZenbeVelPrefs.isKeepScreenOn()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Dropping the download means no message dialog is opened on a paused screen; the next
        // showMessageDialog starts a new one.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        MessageManager.getInstance().setDialog(null);
        // The listener's own pause and resume calls; it stays registered with the client until
        // onDestroy.
        midlandListener.pause();
        this.groupId = 0;

    }

    @Override
    protected void onResume() {
        super.onResume();
        MidlandClient.getInstance().setInBackground(false);
        MainApp.getInstance().setListener(this);
        if (ZenbeVelPrefs.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The online count from TalkManager becomes badge text; a count of 0 passes an empty
        // string.
        setBadgeCount(formatPositiveInt(TalkManager.getInstance().getOnlineCount()));
        MessageManager.getInstance().setDialog(this);
        midlandListener.resume();

        // A call that started while this screen was in background is picked up here by opening
        // CallActivity with the current group id, narrowed to int, and the PTT state.
        if (GroupManager.getInstance().isCallInProgress()) {
            // a call screen is not opened on top of itself
            if (!(this instanceof CallActivity)) {
                int destination = (int) GroupManager.getInstance().getCurrentGroupId();
                boolean pttActive = GroupManager.getInstance().isPttActive();
                openCall(destination, pttActive);
            }
        }

    }

    /**
     * Positive values become their digits, e.g. 12 gives "12"; zero and negatives give "".
     */
    protected String formatPositiveInt(int value) {
        return value > 0 ? String.format("%d", value) : "";
    }

    /**
     * callByAdmin goes into the "called_by_admin" extra; onResume passes the PTT-active flag
     * there, and the 510 handler passes arg2 == 2.
     */
    private void openCall(int callId, boolean callByAdmin) {
        Intent intent = new Intent(BaseActivity.this, CallActivity.class);
        intent.putExtra("call_id", callId);
        intent.putExtra("called_by_admin", callByAdmin);
        startActivity(intent);
    }

    @Override
    public void onGroupCallAnswered(int callId, boolean accept) {
        if (!accept) {
            MidlandClient.getInstance().sendCommand(70001, callId, -1, null);
        } else {
            MidlandClient.getInstance().sendCommand(501, callId, -1, null);
        }
    }

    @Override
    public void onFriendAnswered(long userId, boolean accept) {
        // Friend answers use control type 1 and lock answers type 2, each with "accept" or "deny";
        // the 7601 handler reads replies by the same type numbers.
        String json = RequestInfo.buildControlJson(1, accept ? "accept" : "deny", userId);
        MidlandClient.getInstance().sendCommand(7600, 0, 0, json);
    }

    @Override
    public void onLockAnswered(long userId, boolean accept) {
        String json = RequestInfo.buildControlJson(2, accept ? "accept" : "deny", userId);
        MidlandClient.getInstance().sendCommand(7600, 0, 0, json);
    }

    @Override
    public void onBanConfirmed(long userId, int action, long activityId) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            obj.put("action", action);
            // Only action 3 carries a group, taken from activityId; other actions send just the
            // user and the action. If building the JSON throws, nothing is sent.
            if (action == 3) {
                obj.put("group_id", activityId);
            }
            MidlandClient.getInstance().sendCommand(5021, -1, -1, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBlacklistAddConfirmed(long userId) {
        MidlandClient.getInstance().sendCommand(7602, (int) userId, -1, null);
    }

    @Override
    public void onBlacklistRemoveConfirmed(long userId) {
        MidlandClient.getInstance().sendCommand(70000, (int) userId, -1, null);
    }

    @Override
    public void onFriendSendOrRemove(long userId, boolean send) {
        // Same control type 1 as the friend answers, but with "request" or "remove".
        String json = RequestInfo.buildControlJson(1, send ? "request" : "remove", userId);
        MidlandClient.getInstance().sendCommand(7600, 0, 0, json);
    }

    @Override
    public void onCallRequested(long userId) {
        MidlandClient.getInstance().sendCommand(7602, (int) userId, -1, null);
    }

    @Override
    public void onLockToggled(long userId, boolean ban) {
        // Lock toggles use control type 2 with "request" or "remove".
        String json = RequestInfo.buildControlJson(2, ban ? "request" : "remove", userId);
        MidlandClient.getInstance().sendCommand(7600, 0, 0, json);
    }

    @Override
    public void onBlacklistToggled(long userId, String capabilities, String encoded, boolean isMe) {
        // When isMe is true a blacklist RequestDialog is shown and no command is sent; otherwise
        // the same 70000 command as onBlacklistRemoveConfirmed goes out directly.
        if (isMe) {
            RequestDialog.newBlacklistRequest(userId, capabilities, encoded).show(getFragmentManager(), TAG_RESPONSE_DIALOG);
        } else {
            MidlandClient.getInstance().sendCommand(70000, (int) userId, -1, null);
        }
    }

    @Override
    public void onEmergencyReceived(PositionRecord rec) {
        // The dialog appears only while the current time is at or before rec.timestamp, and the
        // record is passed whole under "emergency_rec"; a record whose timestamp has passed shows
        // nothing.
        boolean expired = System.currentTimeMillis() > rec.timestamp;
        if (!expired) {
            Bundle b = new Bundle();
            b.putSerializable("emergency_rec", rec);

            DialogFragment emergencyDialog = new EmergencyRecDialog();
            emergencyDialog.setArguments(b);
            emergencyDialog.show(getFragmentManager(), TAG_EMERGENCY_REC_DIALOG);
        }
    }

    @Override
    public void onPlayRecording(String path) {
        // Play sends 1 with the path and stop sends 0 with no path, both under command 7655.
        MidlandClient.getInstance().sendCommand(7655, 1, -1, path);
    }

    @Override
    public void onStopRecording(String path) {
        MidlandClient.getInstance().sendCommand(7655, 0, -1, null);
    }

    @Override
    public void onPathSelected(String path) {
        // Path reported through EmergencyConfirmDialog.FilePathListener, handed to MainApp for
        // upload.
        MainApp.getInstance().uploadFile(path);
    }

    @Override
    public void onBanRequested(long id, String usernames, String capabilities, int isAdmin) {
        RequestDialog.newBanRequest(id, usernames, capabilities, isAdmin, -1L).show(getFragmentManager(), TAG_RESPONSE_DIALOG);
    }

    @Override
    public void onFriendshipRequested(long id, String names, String capabilities) {
        // Rank 1 leads to no dialog; any other rank shows a friend request, with the last flag
        // true only for rank 0.
        int userRank = Contact.getRankById(id);
        if (userRank == 1) {
            String.format("Contact %s is in contacts list", names);
        } else {
            RequestDialog.newFriendRequest(id, names, capabilities, userRank == 0).show(getFragmentManager(), TAG_RESPONSE_DIALOG);
        }
    }

    protected void showCallRequestDialog(int callId, int userId) {
        // A call request dialog appears only when a DM serial exists, the engine is ready and
        // GroupManager knows the user; otherwise the request is dropped without notice.
        if (GroupManager.getInstance().hasDmSerial()) {
            if (MainApp.getInstance().isEngineReady()) {
                Contact user = GroupManager.getInstance().getUser(userId);
                if (user != null) {
                    RequestDialog.newGroupCallRequest(callId, user).show(getFragmentManager(), TAG_RESPONSE_DIALOG);
                }
            }
        }
    }

    public void openGroup() {
        openGroupDetail();
    }

    protected void openGroupDetail() {
        Group current = GroupManager.getInstance().getCurrentGroup();
        // A missing current group and group id 1 both show an info dialog instead of opening the
        // detail screen.
        if (current == null || current.groupId == 1L) {
            InfoDialog idlg = InfoDialog.newInstance(null, getString(R.string.test_eco_block));
            idlg.show(getFragmentManager(), TAG_GENERIC);

        } else {
            Intent intent = new Intent(BaseActivity.this, GroupDetailActivity.class);
            intent.putExtra("group_id", GroupManager.getInstance().getCurrentGroup().groupId);
            startActivity(intent);

        }
    }

    protected View setupActionBar(boolean customView) {
        View customActionBarView = null;

        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setDisplayHomeAsUpEnabled(true);

            // The cast requires topbar_arrow to be a bitmap drawable; any other drawable type
            // throws ClassCastException.
            Bitmap actionbarBck = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.topbar_arrow)).getBitmap();
            int px = AppUtils.dpToPx(32);
            // The arrow is scaled to a 32dp square without filtering, then tinted white with
            // SRC_ATOP so only its opaque pixels take the colour.
            Bitmap scaled = Bitmap.createScaledBitmap(actionbarBck, px, px, false);
            Drawable backDrawable = new BitmapDrawable(getResources(), scaled);

            backDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            aBar.setHomeAsUpIndicator(backDrawable);

            aBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
            // With customView the title is hidden and action_bar_layout, inflated with no parent,
            // becomes the custom view and is returned; otherwise, or with no action bar, the
            // method returns null.
            if (customView) {
                aBar.setDisplayShowCustomEnabled(true);
                aBar.setDisplayShowTitleEnabled(false);
                LayoutInflater inflator = LayoutInflater.from(this);
                customActionBarView = inflator.inflate(R.layout.action_bar_layout, null);
                aBar.setCustomView(customActionBarView);
            }
        }

        return customActionBarView;
    }

    protected void showLowBatteryDialog() {
        // Shown under TAG_GENERIC so dismissLowBatteryDialog can find it again.
        InfoDialog idlg = InfoDialog.newInstance(getString(R.string.pttdual_name), getString(R.string.pttdual_lowbattery));
        idlg.show(getFragmentManager(), TAG_GENERIC);
    }

    protected void dismissLowBatteryDialog() {
        // Dismisses whatever dialog holds TAG_GENERIC, which can also be one of the other
        // InfoDialogs this class shows under that tag.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_GENERIC);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Empty hook; the 9290 handler calls it with the parsed ping_time, so subclasses override it
     * to use the value.
     */
    protected void onPingTimeReceived(double time) {

    }

    /**
     * Empty overrides: these events are ignored unless a subclass overrides them.
     */
    @Override
    public void onConnectionChanged(int level, boolean connected) {

    }

    @Override
    public void onBatteryLevel(int level) {

    }

    @Override
    public void onSerial(String serial) {

    }

    /**
     * Receives text from formatPositiveInt via onResume and the 6803 handler; does nothing unless
     * a subclass overrides it.
     */
    protected void setBadgeCount(String text) {

    }

    @Override
    public void onClose() {
        // Closing one message dialog opens the next pending message, so pending messages are shown
        // one after another.
        showMessageDialog();
    }

    /**
     * Routes every client update through one switch; the finish flag, set only by the last two
     * cases, triggers the restart at StartActivity after the switch.
     */
    private MidlandListener midlandListener = new MidlandListener() {

        @Override
        public void onUpdate(int command, int arg1, int arg2, String msg) {
            boolean finish = false;
            String additionalMessage = "";
            switch (command) {
                case 6803:
                    // arg2 is the count given to the badge.
                    BaseActivity.this.setBadgeCount(formatPositiveInt(arg2));
                    break;
                case 7601: {
                    RequestInfo rInfo = new RequestInfo(msg);
                    Activity activity = BaseActivity.this;
                    // Type 1 replies match the friend callbacks' control type and type 2 the lock
                    // ones; operations not listed for a type show nothing.
                    if (rInfo.getType() == 1) {
                        if (rInfo.hasOperation("request")) {
                            // Incoming requests need a positive sender id, and any open response
                            // dialog is dismissed so only the newest request is on screen; status
                            // replies are shown without dismissing it.
                            if (rInfo.senderId > 0) {
                                DialogFragment prev = (RequestDialog) activity.getFragmentManager().findFragmentByTag(TAG_RESPONSE_DIALOG);
                                if (prev != null) {
                                    prev.dismiss();
                                }
                                RequestDialog dialog = RequestDialog.newUserRequest(rInfo, 1);
                                dialog.show(activity.getFragmentManager(), TAG_RESPONSE_DIALOG);
                            }
                        } else if (rInfo.hasOperation("alreadyadded")) {
                            RequestDialog dialog = RequestDialog.newInfoDialog(rInfo, activity.getString(R.string.friend_already_added));
                            dialog.show(activity.getFragmentManager(), TAG_RESPONSE_DIALOG);

                        } else if (rInfo.hasOperation("accept")) {
                            RequestDialog dialog = RequestDialog.newInfoDialog(rInfo, String.format(activity.getString(R.string.friend_accepted), rInfo.senderNick));
                            dialog.show(activity.getFragmentManager(), TAG_RESPONSE_DIALOG);

                        } else if (rInfo.hasOperation("deny")) {
                            RequestDialog dialog = RequestDialog.newInfoDialog(rInfo, String.format(activity.getString(R.string.friend_deny), rInfo.senderNick));
                            dialog.show(activity.getFragmentManager(), TAG_RESPONSE_DIALOG);

                        }
                    } else if (rInfo.getType() == 2) {
                        if (rInfo.hasOperation("notpermitted")) {
                            RequestDialog dialog = RequestDialog.newInfoDialog(rInfo, String.format(activity.getString(R.string.lock_not_permitted), rInfo.senderNick));
                            dialog.show(activity.getFragmentManager(), TAG_RESPONSE_DIALOG);
                        } else if (rInfo.hasOperation("request")) {
                            if (rInfo.senderId > 0) {
                                DialogFragment prev = (RequestDialog) activity.getFragmentManager().findFragmentByTag(TAG_RESPONSE_DIALOG);
                                if (prev != null) {
                                    prev.dismiss();
                                }
                                RequestDialog dialog = RequestDialog.newUserRequest(rInfo, 2);
                                dialog.show(activity.getFragmentManager(), TAG_RESPONSE_DIALOG);
                            }
                        } else if (rInfo.hasOperation("deny")) {
                            RequestDialog dialog = RequestDialog.newInfoDialog(rInfo, String.format(activity.getString(R.string.lock_deny), rInfo.senderNick));
                            dialog.show(activity.getFragmentManager(), TAG_RESPONSE_DIALOG);
                        }
                    }
                    break;
                }
                case 7901: {
                    try {
                        JSONObject jobj = new JSONObject(msg);
                        UserOptionsDialog.SetupData data = new UserOptionsDialog.SetupData();
                        // user_id, nick and lang are required, and a missing one throws
                        // JSONException so no dialog is shown; kn, lockable, icon_id and
                        // hw_bitmask fall back to 0, false, "" and 0.
                        data.userId = jobj.getInt("user_id");
                        // Blocked users are shown as "Banned" instead of their nick; other nicks
                        // go through AppUtils.truncate with 20.
                        data.userName = (GroupManager.getInstance().isBlocked(data.userId)) ? "Banned" : AppUtils.truncate(jobj.getString("nick"), 20);
                        data.friendStatus = jobj.optInt("kn");
                        data.countryId = jobj.getInt("lang");
                        data.linkable = jobj.optInt("lockable") == 1;
                        data.imageUrl = jobj.optString("icon_id");
                        data.capabilities = jobj.optInt("hw_bitmask", 0);
                        // flagged is false only when this is a ContactActivity.
                        data.flagged = !(BaseActivity.this instanceof ContactActivity);
                        // This local groupId shadows the field: GroupDetailActivity uses the
                        // field, MainActivity and MapFullScreenActivity use the current group, and
                        // any other screen sends 0.
                        long groupId = 0;
                        if (BaseActivity.this instanceof GroupDetailActivity) {
                            groupId = BaseActivity.this.groupId;
                        } else if (BaseActivity.this instanceof MainActivity || BaseActivity.this instanceof MapFullScreenActivity) {
                            groupId = GroupManager.getInstance().getCurrentGroupId();
                        }
                        DialogFragment dialog = new UserOptionsDialog();
                        Bundle args = new Bundle();
                        args.putSerializable("setup_data", data);
                        args.putLong("dialog_for_group", groupId);
                        dialog.setArguments(args);
                        dialog.show(getFragmentManager(), TAG_USER_OPTIONS_DIALOG);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 7611: {
                    JSONObject json;
                    try {
                        json = new JSONObject(msg);
                        // The static serverUrl is set before the dialog opens, so it keeps the
                        // latest url even if the dialog is cancelled; both url and path must be
                        // present or nothing happens.
                        PositionRecord.serverUrl = json.getString("url");
                        String path = json.getString("path");
                        DialogFragment confirm = new EmergencyConfirmDialog();
                        Bundle args = new Bundle();
                        args.putString("path", path);
                        confirm.setArguments(args);
                        confirm.show(getFragmentManager(), TAG_EMERGENCY_DIALOG);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 9290: {
                    JSONObject json;
                    try {
                        json = new JSONObject(msg);
                        // A missing or non-numeric ping_time throws, and the hook is skipped.
                        double time = json.getDouble("ping_time");
                        onPingTimeReceived(time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                }
                case 510: {
                    // After a call has ended only a CallActivity closes itself. While a call runs,
                    // CallActivity is opened with arg1 as call id and arg2 == 2 as the admin flag,
                    // from any screen including a CallActivity.
                    if (!GroupManager.getInstance().isCallInProgress()) {
                        if (BaseActivity.this instanceof CallActivity) {
                            BaseActivity.this.finish();
                        }
                    } else {
                        openCall(arg1, arg2 == 2);
                    }
                    break;
                }
                case 700: {
                    // arg1 selects the error; codes other than these three are ignored.
                    switch (arg1) {
                        case 8005:
                            InfoDialog dlg = InfoDialog.newInstance(getString(R.string.error), getString(R.string.error_min_app_version));
                            dlg.show(getFragmentManager(), TAG_GENERIC);
                            break;
                        case 8007:
                            String textError = getString(R.string.error_banned);
                            // For 8007 a non-empty msg replaces the default banned text.
                            if (msg != null && msg.length() > 0) {
                                textError = msg;
                            }
                            showAlertDialog(getString(R.string.error), textError);
                            break;
                        case 8010:
                            showAlertDialog(getString(R.string.error), getString(R.string.cannot_talk_dm_group));
                            break;
                    }
                    break;
                }

                // 1604 sets the extra text and falls through into the 10001 case, so both set
                // finish; 10001 alone passes an empty message.
                case 1604:
                    additionalMessage = BaseActivity.this.getString(R.string.multiple_device_registration_error);
                case 10001:
                    finish = true;
                    break;
            }
            if (finish) {
                MainApp.getInstance().clearMainScreenReached();
                Intent i = new Intent(BaseActivity.this, StartActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity in the task, so StartActivity
                // becomes the only screen; finish() then ends this one.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("additional_message", additionalMessage);
                startActivity(i);
                finish();
            }
        }
    };
}
