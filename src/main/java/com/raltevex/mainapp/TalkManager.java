/*
 * Tracks push-to-talk state for the current group by reacting to numeric update codes from
 * MidlandClient, through one listener registered when the singleton is first created. The listener
 * moves the state between NOT_CONNECTED, IDLE, TALK, QUEUE and LISTEN. It also keeps a list of
 * active talker ids with a state for each, from which the current talker id and display name are
 * derived. Every change goes through notifyStateChanged, which starts NotificationService whenever
 * the connected flag flips and then passes the state to each registered TalkStateListener.
 * Outgoing, requestTalk first offers the call to BluetoothScoManager and otherwise sends request
 * 300, and finishTalk sends request 301.
 */
package com.raltevex.mainapp;

import app.util.ErrorMessages;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import app.contact.Group;
import app.contact.GroupManager;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkManager {

    public enum TalkState {
        TALK, IDLE, LISTEN, NOT_CONNECTED, QUEUE
    }

    public interface TalkStateListener {
        void onStateChanged(TalkState state);
    }

    /**
     * Created lazily by getInstance on its first call and never replaced.
     */
    private static TalkManager instance;

    private AppPreferences preferences;
    private AudioManager audioManager = (AudioManager) MainApp.getInstance().getSystemService(Context.AUDIO_SERVICE);

    private boolean foregroundActive;
    private TalkState state;
    private List<TalkStateListener> listeners;
    private boolean stopPending;
    private boolean queueFull;

    /**
     * Ordered by first activation. When the current talker stops, the last remaining element
     * becomes current. stateById holds the latest state parsed for each id in this list.
     */
    private List<Long> activeIds = new ArrayList<>();
    private HashMap<Long, Integer> stateById = new HashMap<>();

    /**
     * A currentId of 0 means no talker. currentName is empty in that case and also when the talker
     * is the local user.
     */
    private String currentName = "";
    private long currentId = 0;

    /**
     * The same object is passed to requestAudioFocus and abandonAudioFocus so that both calls
     * refer to one request. Its callback does nothing.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };

    /**
     * what selects the event. arg1, arg2 and obj carry event-specific values, such as a talker id
     * in arg1 or a JSON payload with a state field in obj.
     */
    private MidlandListener draveliaListener = new MidlandListener() {
        @Override
        public void onUpdate(int what, int arg1, int arg2, String obj) {
            switch (what) {
                case 510:
                    break;

                case 512: {
                    // ErrorMessages.parseLongArray turns obj into ids, and the first id is
                    // compared with the current group's id. A mismatch ignores the event, but when
                    // there is no current group at all, the talk still ends.
                    long[] ids = ErrorMessages.parseLongArray(obj);
                    Group group = GroupManager.getInstance().getCurrentGroup();
                    if (group != null && group.groupId != ids[0]) {
                        return;
                    }
                    endTalk();
                    return;
                }

                case 602:
                    // Under 602, arg1 605 sets IDLE, 607 and 6077 set TALK, 609 sets QUEUE, and
                    // any other value only notifies listeners. For arg1 6077, the inner tests fall
                    // through: queueFull becomes true, engine parameter 10 is sent, and since 6077
                    // is not 609, the state becomes TALK.
                    if (arg1 != 605) {
                        if (arg1 != 607 && arg1 != 609) {
                            if (arg1 != 6077) {
                                notifyStateChanged();
                                return;
                            }
                            queueFull = true;
                            MainApp.getInstance().sendEngineParam(10);
                        }

                        if (arg1 == 609) {
                            state = TalkState.QUEUE;
                        } else {
                            state = TalkState.TALK;
                        }

                        // Records the local user's id as the active talker, with the state parsed
                        // from obj. updateTalkerName leaves that name empty.
                        updateActiveTalk(GroupManager.getInstance().getUserId(), true, parseStateFromJson(TalkManager.this, obj));
                        VibrationManager.getInstance().vibrateStartTalk();

                        // Takes transient exclusive focus on the voice call stream; the 605 branch
                        // gives it back.
                        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                    } else {

                        queueFull = false;

                        // The free vibration fires only if the channel had been in LISTEN, not if
                        // this device was talking.
                        if (state == TalkState.LISTEN) {
                            VibrationManager.getInstance().vibrateFree();
                        }

                        audioManager.abandonAudioFocus(focusListener);

                        state = TalkState.IDLE;
                        // Clears all talkers, not just one.
                        updateActiveTalk(0, false, 0);
                    }

                    notifyStateChanged();
                    return;

                case 604:
                    // 604 refreshes the talker name only while listening; in any other state it is
                    // ignored without notifying anyone.
                    if (state == TalkState.LISTEN) {
                        updateTalkerName();
                        notifyStateChanged();
                    }
                    return;

                case 1604:
                    disconnect();
                    return;

                case 67021: {
                    // arg1 is taken as a talker id. An update for an id that is not already active
                    // is dropped, so this case never adds a talker.
                    long id = arg1;
                    if (stateById.containsKey(id)) {
                        int activeState = parseStateFromJson(TalkManager.this, obj);
                        stateById.put(id, activeState);
                        notifyStateChanged();
                    }
                    return;
                }

                case 6702:
                    // The talker in arg1 is added unless arg2 is -1, but id 1, which
                    // updateTalkerName shows as "Test Echo", is accepted even then. Listeners are
                    // notified either way: arg1 42 with arg2 -1 changes nothing but still
                    // notifies.
                    if (arg2 != -1 || arg1 == 1) {
                        state = TalkState.LISTEN;
                        int activeState = parseStateFromJson(TalkManager.this, obj);
                        updateActiveTalk(arg1, true, activeState);
                    }
                    notifyStateChanged();
                    return;

                case 6703:
                    // Removes one talker, and updateActiveTalk promotes the most recently added
                    // remaining id. The state is left unchanged, even when no talkers remain.
                    updateActiveTalk(arg1, false, 0);
                    notifyStateChanged();
                    return;

                case 103:
                // 103 and 105 are handled the same way as 1604.
                case 105:
                    disconnect();
                    return;

                case 104:
                    // Breaks to the reset below, so a connect event leaves the manager IDLE with
                    // no talkers.
                    VibrationManager.getInstance().vibrateConnect();
                    break;

                default:
                    return;
            }

            // Only 510 and 104 reach the reset to idle
            state = TalkState.IDLE;
            updateActiveTalk(0, false, 0);
            notifyStateChanged();
        }
    };

    private TalkManager() {

        // The listener is registered once, here, and this class never removes it.
        MidlandClient client = MidlandClient.getInstance();
        draveliaListener.init();
        client.addListener(draveliaListener);

        preferences = new AppPreferences(MainApp.getInstance());
        foregroundActive = false;
        // Stays NOT_CONNECTED until an update code such as 104 or 510 moves it to IDLE.
        state = TalkState.NOT_CONNECTED;
        listeners = new ArrayList<>();
    }

    private void updateTalkerName() {
        // No talker and the local user both produce an empty name.
        if (currentId == 0) {
            currentName = "";
        } else if (currentId == GroupManager.getInstance().getUserId()) {
            currentName = "";
        } else if (currentId == 1) {
            currentName = "Test Echo";
        } else {
            currentName = GroupManager.getInstance().getNickname(currentId, false);
        }
    }

    /**
     * Returns the int under "state" in the given JSON. A null, empty or malformed string, or a
     * missing field, yields 0, and the exception is printed. For example, {"state":3} gives 3 and
     * {} gives 0.
     */
    static int parseStateFromJson(TalkManager talk, String state) {

        int activeState = 0;

        if (state != null && state.length() > 0) {
            try {
                JSONObject json = new JSONObject(state);
                activeState = json.getInt("state");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return activeState;
    }

    public static TalkManager getInstance() {
        if (instance == null) {
            instance = new TalkManager();
        }

        return instance;
    }

    private void notifyStateChanged() {

        // foregroundActive remembers the last connected value, so the service is started only on a
        // transition, in either direction. NOT_CONNECTED to IDLE starts it; IDLE to TALK does not.
        if (foregroundActive != isConnected()) {
            foregroundActive = isConnected();
            Intent intent = new Intent(MainApp.getInstance(), NotificationService.class);
            intent.setAction("notification_action");
            ContextCompat.startForegroundService(MainApp.getInstance(), intent);
        }

        // Null entries are skipped, and every listener receives the same state value.
        for (int a = 0; a < listeners.size(); a++) {

            TalkStateListener listener = listeners.get(a);
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    private void updateActiveTalk(long id, boolean active, int activeState) {

        // An id of 0 clears everything. An active id is appended only once and made current. An
        // inactive id is removed, and current falls back to the last remaining id: with [5, 9]
        // active, removing 9 leaves 5 current, and then removing 5 leaves 0.
        if (id == 0) {
            currentId = 0;
            activeIds.clear();
            stateById.clear();
        } else if (active) {
            currentId = id;

            if (!activeIds.contains(id)) {
                activeIds.add(id);
            }

            stateById.put(id, activeState);

            updateTalkerName();
        } else {
            // The long id is boxed, so this removes the element equal to id, not an element at
            // that index.
            activeIds.remove(id);
            stateById.remove(id);

            int n = activeIds.size();
            if (n > 0) {
                currentId = activeIds.get(n - 1);
            } else {
                currentId = 0;
            }
        }

        updateTalkerName();
    }

    public void addListener(TalkStateListener listener) {
        listeners.add(listener);
        // The new listener immediately receives the current state, and every existing listener
        // receives it again.
        notifyStateChanged();
    }

    public void disconnect() {
        // endTalk must run first because it acts only while the state is still TALK; setting
        // NOT_CONNECTED before it would skip ending a talk in progress. When already disconnected,
        // the call does nothing.
        if (state != TalkState.NOT_CONNECTED) {
            endTalk();
            updateActiveTalk(0, false, 0);
            state = TalkState.NOT_CONNECTED;
            GroupManager.getInstance().resetUserFlags();
            VibrationManager.getInstance().vibrateDisconnect();
            notifyStateChanged();
        }
    }

    public int getOnlineCount() {
        // Returns zero while disconnected, without asking GroupManager.
        if (state != TalkState.NOT_CONNECTED) {
            return GroupManager.getInstance().getOnlineCount(GroupManager.getInstance().getCurrentGroupId());
        }

        return 0;
    }

    public TalkState getState() {
        return state;
    }

    public boolean isTalking() {
        return state == TalkState.TALK;
    }

    public String getTalkerName() {
        return currentName;
    }

    public long getActiveId() {
        return currentId;
    }

    public int getActiveState() {
        // Returns 0 when the current id has no entry, including when there is no talker.
        if (stateById.containsKey(currentId)) {
            return stateById.get(currentId);
        } else {
            return 0;
        }
    }

    public boolean isConnected() {
        return state != TalkState.NOT_CONNECTED;
    }

    public boolean isQueueFull() {
        return queueFull;
    }

    public void endTalk() {
        // In toggle mode, ending a talk is another requestTalk with stopPending cleared; otherwise
        // finishTalk sends 301 at once.
        if (state == TalkState.TALK) {
            if (preferences.isPttToggleOn()) {
                requestTalk(false, false);
            } else {
                finishTalk(true);
            }
        }
    }

    public void removeListener(TalkStateListener listener) {
        listeners.remove(listener);
    }

    public void requestTalk(boolean value, boolean accessory) {
        // stopPending is read by a later finishTalk: when true, even a non-immediate finish sends
        // 301.
        stopPending = value;

        BluetoothScoManager bluetoothScoManager = BluetoothScoManager.getInstance();

        // The request code 0 and the accessory flag travel in the PendingRequest. When
        // routeCallToHeadset returns true, request 300 is not sent from here.
        PendingRequest request = new PendingRequest(this, 0, accessory);
        if (!bluetoothScoManager.routeCallToHeadset(request)) {
            // arg2 carries the accessory flag as 1 or 0.
            MidlandClient.getInstance().sendRequest(300, 0, accessory ? 1 : 0, null);
        }
    }

    public void finishTalk(boolean immediate) {
        BluetoothScoManager.getInstance().clearPendingCall();

        // Request 301 is sent only for an immediate finish or after requestTalk(true, ...) set
        // stopPending. The pending call is cleared in every case.
        if (immediate || stopPending) {
            MidlandClient.getInstance().sendRequest(301, 0, 0, null);

            // The end-talk vibration is skipped in toggle mode and whenever the state is not TALK.
            if (state == TalkState.TALK && !preferences.isPttToggleOn()) {
                VibrationManager.getInstance().vibrateEndTalk();
            }
        }
    }
}
