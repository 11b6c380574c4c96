/*
 * Keeps one process-wide manager that links the MidlandClient command channel, TalkManager talk
 * state and a "gaia_event" broadcast receiver to UI listeners. Server updates arrive in
 * eventListener.onUpdate, which stores values such as partner presence, ping level and volume
 * index and forwards them to the single DualWatchListener or StatusListener. Button events arrive
 * in gaiaReceiver and become PTT presses, selection moves, volume steps or mute toggles, which go
 * back out through MidlandClient.sendCommand. reloadLists rebuilds three entry lists from
 * GroupManager: plain groups, wheels or calls, and archives. groupMode chooses whether the group
 * index or the wheel index is the live selection, and applySelection sends whichever one is
 * active. init must run once before use; addListener replays stored state and any start or call
 * request that came while no listener was set.
 */
package com.raltevex.mainapp.dualwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.raltevex.activity.AudioMenuKeyListener;
import com.raltevex.activity.GroupUsersKeyListener;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.AudioVolumeSettings;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.TalkManager;

import app.contact.Group;
import app.contact.GroupManager;
import app.media.util.AppUtils;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DualWatchManager
{
    /**
     * Volume levels sent to the server, from the loudest
     * to the quietest.
     */
    public static final int[] VOLUME_STEPS = { 200000, 100000, 70000, 50000, 30000, 20000, 10000, 5000 };

    /**
     * Created lazily by getInstance; because init throws once this is set, any getInstance call
     * made before init makes the later init call fail.
     */
    private static DualWatchManager instance;

    /**
     * Last state reported by TalkManager; notifyStatus reports enabled only while this is not
     * NOT_CONNECTED.
     */
    private TalkManager.TalkState connectionState = TalkManager.TalkState.NOT_CONNECTED;
    /**
     * Notify flag stored by moveSelection and sendGroupSelect and reused by applySelection and
     * selectById; selectById sets it back to true at the end of each call.
     */
    private boolean pendingNotify = false;
    /**
     * Value from 0 to 3 derived from the talk state ordinal in the TalkManager listener and
     * replayed to each new listener.
     */
    private int connectionLevel = 0;
    /**
     * Bucket from 10 to 13 set from the ping payload; 10 is also used when ping_time is exactly 0.
     */
    private int pingLevel = 10; // no service
    private int groupId = 0;
    /**
     * Set only by init; setDualWatchEnabled needs it to show its Toast.
     */
    private Context context;

    /**
     * The first call runs the constructor, which registers the MidlandClient and TalkManager
     * listeners and sends the saved mute state, so calling it has side effects beyond returning
     * the object.
     */
    public static DualWatchManager getInstance()
    {
        if(instance == null)
            instance = new DualWatchManager();

        return instance;
    }

    /**
     * Creates the DualWatchManager and registers
     * its receiver for the gaia events.
     *
     * <em>MUST be called before this object can be used.</em>
     *
     * @param context the context to register the receiver
     */
    public static void init (Context context)
    {
        // Rejecting a second init keeps gaiaReceiver from being registered twice.
        if (instance != null)
        {
            throw new IllegalStateException ("Already created");
        } // else

        // Builds the singleton first, so the context and receiver below are set on the same object
        // every later getInstance returns.
        DualWatchManager.getInstance ();
        DualWatchManager.instance.context = context;

        // gaiaReceiver is a field initializer, so it already exists once the instance is built.
        AppUtils.registerAppReceiver (context, DualWatchManager.instance.gaiaReceiver, "gaia_event");
    }

    /**
     * Non-static inner class, so each entry holds a reference to the manager; entries are made
     * only in reloadLists, and type decides the list: 1 or 6 goes to wheelList, 2 to archiveList,
     * any other value to groupList.
     */
    public class GroupEntry
    {
        public long id;
        public int type;
        private String name;
        public boolean enabled;

        /**
         * Types 0, 3, 5 and 8 put the GroupManager online count, padded to two digits, before the
         * name, so a count of 7 and name "Ops" gives "07 Ops"; every other type returns the bare
         * name.
         */
        public String getLabel()
        {
            switch (type)
            {
                case 0:
                case 3:
                case 5:
                case 8:
                    String label = String.format ("%02d %s",
                        GroupManager.getInstance ().getOnlineCount (id), this.name);

                    return label;
            }

            return name;
        }

        /**
         * Gives a wheel position by subtracting 99: an archive named "x-101" yields 101 - 99 = 2,
         * and a wheel or call with id 100 yields 1; other types yield -1. An archive name must
         * hold a '-' followed by a number, or the split or parseInt throws.
         */
        public int getIndex()
        {
            // archive
            if (type == 2)
            {
                return Integer.parseInt (name.split ("-")[1]) - 99;
            } // else

            // wheel or call
            if (type == 1 || type == 6)
            {
                return (int) (id - 99);
            } // else

            return -1;
        }
    }

    /**
     * One slot per listener type: addListener overwrites the slot and removeListener empties it,
     * so only the last object registered for a type receives events.
     */
    private DualWatchListener listener;
    private StatusListener statusListener;
    private GainListener gainListener;
    /**
     * Set locally by setDualWatchEnabled and remotely by update 50011; sendGroupState sends it
     * together with groupId.
     */
    private boolean dualWatchOn;
    /**
     * Set from update 7608 when arg1 is above 0, and replayed in addListener only while enabled.
     */
    private boolean partnerPresent;
    /**
     * Set from update 7610 when arg1 equals 1; menu action 0 requests talk only while this is
     * true.
     */
    private boolean hasPartner;
    /**
     * Refreshed from GroupManager.hasPosition on update 6061.
     */
    private boolean hasSharedAudio;
    /**
     * Keeps onStarted to at most one delivery, whether it comes straight from gaia event -124 or
     * later from pendingStart in addListener.
     */
    private boolean started = false;
    /**
     * groupIndex indexes groupList, wheelIndex is a wheel position as produced by
     * GroupEntry.getIndex, and volumeIndex indexes VOLUME_STEPS; all three start at 0.
     */
    private int groupIndex, wheelIndex, volumeIndex;
    private boolean groupMode, muted;
    private AppPreferences settings;
    /**
     * Loaded from settings; selection moves, group mode, mute and dual watch changes all return
     * early while it is false.
     */
    private boolean enabled;
    private Handler handler;
    /**
     * A start event that came while no listener was registered, delivered and cleared by
     * addListener.
     */
    private boolean pendingStart = false;
    /**
     * A call request that came with no listener; pendingUntil is its expiry in epoch milliseconds,
     * and 0 means nothing is held.
     */
    private int pendingCallId = 0;
    private int pendingCallerId = 0;
    private long pendingUntil = 0;
    /**
     * Both gains are kept as fractions of the percent values in AudioVolumeSettings, so a stored
     * 80 becomes 0.8f.
     */
    private float primaryGain;
    private float secondaryGain;
    private GroupUsersKeyListener groupUsersKeyListener;
    private AudioMenuKeyListener audioMenuKeyListener;
    /**
     * reloadLists clears and refills all three lists together; getGroupList and getWheelList
     * return these same list objects, so callers see each later rebuild.
     */
    private List<GroupEntry> wheelList = new ArrayList<> ();
    private List<GroupEntry> groupList = new ArrayList<> ();
    private List<GroupEntry> archiveList = new ArrayList<> ();

    private DualWatchManager ()
    {
        // A Handler made without arguments binds to the calling thread's Looper, so the first
        // getInstance call must come from a thread that has one, and pollTask runs on that thread.
        this.handler = new Handler ();
        this.settings = new AppPreferences (MainApp.getInstance ());
        this.primaryGain = AudioVolumeSettings.getInstance ().getOutVolume () / 100f;
        this.secondaryGain = AudioVolumeSettings.getInstance ().getInVolume () / 100f;
        this.enabled = this.settings.isStateOn ();

        // The anonymous listener field is already set here because field initializers run before
        // the constructor body; it is prepared before MidlandClient can call it.
        MidlandListener midlandListener = this.eventListener;
        midlandListener.prepare ();
        MidlandClient.getInstance ().addListener (midlandListener);

        // receive talk manager events
        TalkManager.getInstance ().addListener (new TalkManager.TalkStateListener ()
        {
            @Override
            public void onStateChanged (TalkManager.TalkState state)
            {
                connectionState = state;
                notifyStatus ();

                if (listener == null)
                    return;

                // Maps by enum ordinal: ordinals 0 and 2 start level polling with levels 1 and 2,
                // ordinals 1 and 3 stop it with level 0, and ordinal 4 stops it with level 3. Any
                // other ordinal keeps the old level but still reports it, and reordering TalkState
                // changes this mapping.
                switch (state.ordinal ())
                {
                    case 0:
                        connectionLevel = 1;
                        togglePolling (true);
                    break;

                    case 1:
                    case 3:
                        connectionLevel = 0;
                        togglePolling (false);
                    break;

                    case 2:
                        connectionLevel = 2;
                        togglePolling (true);
                    break;

                    case 4:
                        connectionLevel = 3;
                        togglePolling (false);
                    break;
                }

                listener.onConnectionChanged (connectionLevel);
            }
        });

        // Restores the saved mute state and sends it with command 40112, the same call setMuted
        // makes.
        this.muted = this.settings.isMuted ();
        MidlandClient.getInstance ().sendCommand (40112, this.muted ? 1 : 0, 1, null);
    }

    public float getDefaultGain ()
    {
        return 0f;
    }

    public boolean isSupported ()
    {
        return false;
    }

    // Nothing in this version locks the PTT button's look.
    public boolean isPttStateLocked ()
    {
        return false;
    }

    /**
     * Reports enabled only when the user flag is on and TalkManager is past NOT_CONNECTED, so a
     * manager that is enabled but disconnected reports false.
     */
    private void notifyStatus ()
    {
        if (this.statusListener != null)
            this.statusListener.onEnabledChanged (this.enabled && this.connectionState != TalkManager.TalkState.NOT_CONNECTED);
    }

    /**
     * Returns false and changes nothing when turning on is refused by MainApp.canEnable. Otherwise
     * it stores and persists the flag, then syncs the connection: turning on starts services only
     * from NOT_CONNECTED, and turning off ends any talk and sends command 101.
     */
    public boolean setEnabled (boolean enabled)
    {
        if (enabled && !MainApp.getInstance ().canEnable ())
            return false;

        this.enabled = enabled;
        this.notifyStatus ();

        this.settings.setStateOn (this.enabled);
        TalkManager.TalkState state = TalkManager.getInstance ().getState ();

        // sync server state
        if (this.settings.isStateOn ())
        {
            if (state == TalkManager.TalkState.NOT_CONNECTED)
            {
                MainApp.getInstance ().startServices ();
                MainApp.getInstance ().sendDeviceInfo (false);
            } // else
        } else
        {
            if (state != TalkManager.TalkState.NOT_CONNECTED)
                TalkManager.getInstance ().endTalk ();

            MidlandClient.getInstance ().sendCommand (101, 0, 0, null);
        }

        return true;
    }

    /**
     * One object can implement several listener interfaces and fills every matching slot. Each
     * call, whatever the type, replays state to every listener already held, so registering a
     * second object repeats the replay to the first.
     */
    public void addListener (Object object)
    {
        if (object instanceof DualWatchListener)
            this.listener = (DualWatchListener) object;

        if (object instanceof StatusListener)
            this.statusListener = (StatusListener) object;

        if (object instanceof GainListener)
            this.gainListener = (GainListener) object;

        if (object instanceof GroupUsersKeyListener)
            this.groupUsersKeyListener = (GroupUsersKeyListener)object;

        if (object instanceof AudioMenuKeyListener)
            this.audioMenuKeyListener = (AudioMenuKeyListener)object;

        if (this.statusListener != null)
        {
            // Reports the group with loaded false, as sendGroupState does for local changes.
            this.statusListener.onGroupUpdated (groupId, dualWatchOn, false);
            this.notifyStatus ();

            if (this.enabled)
            {
                this.statusListener.onGroupModeChanged (this.groupMode);
                this.statusListener.onNotified (false);
            }

            this.statusListener.onMutedChanged (this.muted);
        }

        // replay the current state and any pending events
        if (this.listener != null)
        {
            this.listener.onGroupsUpdated (this.groupList, true);
            this.listener.onOtherListLoaded (this.wheelList);
            this.listener.onWheelSelected (wheelIndex);
            this.listener.onGroupSelected (this.groupIndex, false);
            this.listener.onConnectionChanged (this.connectionLevel);
            this.listener.onRecordingChanged (this.hasSharedAudio);
            this.listener.onPingLevel (this.pingLevel);
            this.listener.onRemoteStateChanged (this.hasPartner, false);

            if (this.enabled)
                this.listener.onPartnerChanged (this.partnerPresent);

            // Delivers a start that came before any listener and marks started, so a later gaia
            // event -124 does not fire it again.
            if (this.pendingStart)
            {
                this.listener.onStarted ();
                this.pendingStart = false;
                this.started = true;
            }

            // A held call is delivered only within its 20 second window; either way it is cleared
            // so it is never replayed twice.
            if (pendingUntil > 0)
            {
                if (System.currentTimeMillis () < pendingUntil)
                    this.listener.onCallRequested (this.pendingCallId, this.pendingCallerId);

                this.pendingUntil = 0;
                this.pendingCallId = 0;
                this.pendingCallerId = 0;
            }
        }

        if (this.gainListener != null)
        {
            this.gainListener.onPrimaryGain (this.secondaryGain);
            this.gainListener.onSecondaryGain (this.primaryGain);
            this.gainListener.onVolumeIndex (this.volumeIndex);
        }
    }

    /**
     * Clears by type, not by identity: passing any object of a listener type empties that slot
     * even if another object of that type was registered.
     */
    public void removeListener (Object object)
    {
        if (object instanceof DualWatchListener)
            this.listener = null;

        if (object instanceof StatusListener)
            this.statusListener = null;

        if (object instanceof GainListener)
            this.gainListener = null;

        if (object instanceof GroupUsersKeyListener)
            this.groupUsersKeyListener = null;

        if (object instanceof AudioMenuKeyListener)
            this.audioMenuKeyListener = null;
    }

    public void releasePtt ()
    {
        TalkManager.getInstance ().finishTalk (true);
    }

    /**
     * Both PTT methods go straight to TalkManager; the gaia events and toggleCall press and
     * release talk through them.
     */
    public void pressPtt ()
    {
        TalkManager.getInstance ().requestTalk (true, false);
    }

    /**
     * Ignored while disabled; otherwise switches the kind of selection and at once sends the
     * selection that is now active.
     */
    public void setGroupMode (boolean groupMode)
    {
        if (!this.enabled)
            return;

        this.groupMode = groupMode;
        this.applySelection ();

        if (this.statusListener != null)
            this.statusListener.onGroupModeChanged (this.groupMode);
    }

    public boolean isGroupMode ()
    {
        return this.groupMode;
    }

    public boolean isGroupModeActive ()
    {
        return this.groupMode;
    }

    /**
     * Changes only the local index and the listener; nothing reaches the server until
     * applySelection runs, which is why the gaia handlers call applyIfEnabled right after. The
     * notify flag is stored for that later send.
     */
    public void moveSelection (int diff, boolean notify)
    {
        if (!this.enabled)
            return;

        this.pendingNotify = notify;

        // Group selection clamps at both ends: with 5 groups at index 2, +5 gives 7 and clamps to
        // 4, and -5 gives -3 and clamps to 0. If clamping leaves the index unchanged nothing is
        // reported, which is also the outcome for an empty list at index 0.
        if (!this.groupMode)
        {
            int index = this.groupIndex + diff;

            if (index >= this.groupList.size ())
                index = this.groupList.size () - 1;

            if (index < 0)
                index = 0;

            if (index == this.groupIndex)
                return;

            this.groupIndex = index;

            if (this.listener != null)
                this.listener.onGroupSelected (index, false);
        } else // other selection
        {
            if (this.wheelList.size () <= 0)
                return;

            // Wheel selection wraps around. Java's % keeps the dividend's sign, so a negative
            // result is shifted up: with 4 wheels at index 1, -3 gives -2 % 4 = -2 and then 2.
            int index = (this.wheelIndex + diff) % this.wheelList.size ();

            if (index < 0)
                index += this.wheelList.size ();

            if (index == this.wheelIndex)
                return;

            this.wheelIndex = index;

            if (this.listener != null)
                this.listener.onWheelSelected (index);
        }
    }

    public void applyIfEnabled ()
    {
        if (!this.enabled)
            return;

        this.applySelection ();
    }

    /**
     * Sends command 6802 with 1 when up and 0 otherwise; selectById passes true while the group
     * list, not the wheels, is the active selection.
     */
    public void sendHeadsetState (boolean up)
    {
        if (up)
            MidlandClient.getInstance ().sendCommand (6802, 1, 0, null);
        else
            MidlandClient.getInstance ().sendCommand (6802, 0, 0, null);
    }

    public List<GroupEntry> getGroupList ()
    {
        return this.groupList;
    }

    public List<GroupEntry> getWheelList ()
    {
        return this.wheelList;
    }

    /**
     * In group mode, wheelIndex becomes a server id: 0 maps to 1 and n maps to 100 + n - 1, so 3
     * gives 102, the inverse of GroupEntry.getIndex, where 102 - 99 = 3. Otherwise it sends the
     * selected group with the stored notify flag.
     */
    private void applySelection ()
    {
        if (this.groupMode)
        {
            int index = (wheelIndex == 0) ? 1 : (100 + wheelIndex - 1);
            MidlandClient.getInstance ().sendCommand (501, index, 0, null);
        } else
        {
            this.sendGroupSelect (this.groupIndex, this.pendingNotify);
        }
    }

    /**
     * Does nothing for an empty list or an index past the end; the index must not be negative,
     * since only the upper bound is checked. The long id is cast to int for the command.
     */
    public void sendGroupSelect (int index, boolean notify)
    {
        if (this.groupList.size () <= 0 || index >= this.groupList.size ())
            return;

        int id = (int) this.groupList.get (index).id;

        this.pendingNotify = notify;
        MidlandClient.getInstance ().sendCommand (501, id, 0, null);
    }

    /**
     * Searches groups, then wheels, then archives and returns the first match, or null; an id in
     * more than one list resolves to the group list entry.
     */
    public GroupEntry findEntryById (long id)
    {
        int i;

        for (i = 0; i < this.groupList.size (); i++)
        {
            if (this.groupList.get (i).id == id)
            {
                return this.groupList.get (i);
            }
        }

        for (i = 0; i < this.wheelList.size (); i++)
        {
            if (this.wheelList.get (i).id == id)
            {
                return this.wheelList.get (i);
            }
        }

        for (i = 0; i < this.archiveList.size (); i++)
        {
            if (this.archiveList.get (i).id == id)
            {
                return this.archiveList.get (i);
            }
        }

        return null;
    }

    /**
     * A wheel match switches to group mode and sets wheelIndex, with id 1 mapped to 0 and other
     * ids through getIndex; otherwise selectGroupById sets groupIndex and leaves group mode. No
     * 501 selection command is sent here, only listener updates and the headset state.
     */
    public void selectById (long id)
    {
        boolean found = false;

        // wheels first, then plain groups
        for (int i = 0; i < this.wheelList.size (); i++)
        {
            if (this.wheelList.get (i).id == id)
            {
                this.groupMode = true;

                if (id == 1L)
                    this.wheelIndex = 0;
                else
                    this.wheelIndex = this.wheelList.get (i).getIndex ();

                found = true;
                break;
            }
        }

        if (!found)
            found = this.selectGroupById (id, true);

        // Listeners are told only when enabled, matched and a DualWatchListener is set, and the
        // calls also sit inside the status listener check, so both must be registered.
        if (this.enabled && found && this.listener != null)
        {
            if (this.statusListener != null)
            {
                this.statusListener.onNotified (false);
                this.statusListener.onGroupModeChanged (this.groupMode);

                if (this.groupMode)
                    this.listener.onWheelSelected (this.wheelIndex);
                else
                    this.listener.onGroupSelected (this.groupIndex, this.pendingNotify);
            }
        }

        // Resetting to true makes the next applySelection notify unless moveSelection or
        // sendGroupSelect sets it again; the headset state follows the mode even when no entry
        // matched.
        this.pendingNotify = true;
        this.sendHeadsetState (!this.groupMode);
    }

    /**
     * Sends group state only when the id changes, so repeating the same id does nothing; the long
     * is stored cast to int.
     */
    public void setGroupId (long id)
    {
        boolean notify = this.groupId != id;
        this.groupId = (int) id;

        if (notify)
            this.sendGroupState ();
    }

    public int getGroupId ()
    {
        return this.groupId;
    }

    /**
     * Needs the enabled flag and a nonzero groupId; with group 0 it shows a Toast, which needs the
     * context from init, and leaves dualWatchOn unchanged.
     */
    public void setDualWatchEnabled (boolean enabled)
    {
        if (!this.enabled)
            return;

        if (this.groupId == 0)
        {
            Toast.makeText (this.context, this.context.getString (R.string.dualwatch_group_missing),
                Toast.LENGTH_SHORT).show ();
            return;
        } // else

        this.dualWatchOn = enabled;
        this.sendGroupState ();
    }

    /**
     * Does nothing for the current index. notify decides whether command 20000 goes out with the
     * matching step, so index 2 sends 70000; server-reported volume passes false so the value is
     * not echoed back. index must be 0 to 7, since getVolumeStep reads VOLUME_STEPS with it.
     */
    public void setVolumeIndex (int index, boolean notify)
    {
        if (index != this.volumeIndex)
        {
            this.volumeIndex = index;

            if (notify)
                MidlandClient.getInstance ().sendCommand (20000, this.getVolumeStep (), 0, null);

            if (this.gainListener != null)
                this.gainListener.onVolumeIndex (index);
        }
    }

    /**
     * Chooses the step with the smallest absolute distance and keeps the first one on ties: 60000
     * is 10000 from both 70000 and 50000 and yields 2. Because diff starts at 100000, a value at
     * least that far from every step falls back to index 0, so 400000 returns 0.
     */
    public int volumeIndexFor (int value)
    {
        // find nearest value
        int best = 0, diff = 100000;

        for (int i = 0; i < VOLUME_STEPS.length; i++)
        {
            int distance = Math.abs (value - VOLUME_STEPS[i]);

            if (distance < diff)
            {
                best = i;
                diff = distance;
            }
        }

        return best;
    }

    /**
     * Starting posts pollTask, which then reposts itself every 100 ms; stopping removes queued
     * runs and sends a last level of 0.
     */
    private void togglePolling (boolean status)
    {
        if (status)
        {
            this.handler.post (this.pollTask);
        } else
        {
            this.handler.removeCallbacks (this.pollTask);

            if (this.listener != null)
                this.listener.onLevelChanged (0f);
        }
    }

    /**
     * Remembers the selected group's id, rebuilds all three lists from GroupManager and looks the
     * id up again, so the selection follows a group whose position changed.
     */
    public void reloadLists ()
    {
        int selection = -1;

        // save last visible selection before cleaning up
        try
        {
            // An out-of-range groupIndex, such as on an empty list, throws here and leaves
            // selection at -1.
            selection = (int)this.groupList.get (this.groupIndex).id;
        } catch (Exception e)
        {

        }

        this.groupList.clear ();
        this.wheelList.clear ();
        this.archiveList.clear ();

        for (int i = 0; i < GroupManager.getInstance ().getGroups ().size (); i++)
        {
            Group group = GroupManager.getInstance ().getGroups ().get (i);
            GroupEntry entry = new GroupEntry ();

            entry.id = group.groupId;
            entry.name = group.groupName;
            entry.type = group.getType ();
            entry.enabled = group.added;

            switch (group.getType ())
            {
                // wheel or call
                case 1:
                case 6:
                    this.wheelList.add (entry);
                break;

                // archive
                case 2:
                    this.archiveList.add (entry);
                break;

                default:
                    this.groupList.add (entry);
                break;
            }
        }

        // When the old id is gone, groupIndex keeps its old value and the listener is not told.
        if (this.selectGroupById (selection, false))
        {
            if (this.listener != null)
                this.listener.onGroupSelected (this.groupIndex, false);
        }

        // A wheel index past the new list is reset to 0; index 0 is kept even for an empty list,
        // since applySelection maps it to server id 1.
        if (this.wheelIndex > 0 && this.wheelIndex >= this.wheelList.size ())
        {
            this.wheelIndex = 0;

            if (this.listener != null)
                this.listener.onWheelSelected (0);
        }

        // Lists are pushed with hard false, while the replay in addListener uses true.
        if (this.listener != null)
        {
            this.listener.onGroupsUpdated (this.groupList, false);
            this.listener.onOtherListLoaded (this.wheelList);
        }
    }

    /**
     * Gets every MidlandClient update; type picks the case, and arg1, arg2 and the JSON payload
     * carry a different meaning for each type. Types without a case are ignored.
     */
    private MidlandListener eventListener = new MidlandListener ()
    {
        @Override
        public void onUpdate (int type, int arg1, int arg2, String payload)
        {
            switch (type)
            {
                case 6061:
                    DualWatchManager.this.hasSharedAudio = GroupManager.getInstance ().hasPosition ();

                    if (listener != null)
                        listener.onRecordingChanged (hasSharedAudio);
                break;

                // Sends the current groupList again without rebuilding it; only reloadLists
                // refreshes it from GroupManager.
                case 6801:
                    if (listener != null)
                        listener.onGroupsUpdated (DualWatchManager.this.getGroupList (), false);
                break;

                case 7608:
                    DualWatchManager.this.partnerPresent = (arg1 > 0);

                    if (listener != null)
                        listener.onPartnerChanged (DualWatchManager.this.partnerPresent);
                break;

                // The level is stored and sent only when a listener exists: ping_time 0 gives 10,
                // below 1.0 gives 11, below 2.0 gives 12 and anything else 13, so 1.4 gives 12.
                // With no listener the old level stays and addListener replays it; a payload
                // without ping_time is only logged.
                case 9290: // ping
                    try
                    {
                        JSONObject json = new JSONObject (payload);
                        double ping = json.getDouble ("ping_time");

                        if (listener != null)
                        {
                            if (ping == 0.0)
                                DualWatchManager.this.pingLevel = 10;
                            else if (ping < 1.0)
                                DualWatchManager.this.pingLevel = 11;
                            else if (ping < 2.0)
                                DualWatchManager.this.pingLevel = 12;
                            else
                                DualWatchManager.this.pingLevel = 13;

                            listener.onPingLevel (pingLevel);
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace ();
                    }
                break;

                // refresh requested
                case 20004:
                    if (listener != null)
                        listener.onRefreshRequested ();
                break;

                case 7610:
                    DualWatchManager.this.hasPartner = (arg1 == 1);

                    if (listener != null)
                        listener.onRemoteStateChanged (DualWatchManager.this.hasPartner, true);
                break;

                // volume reported by the server
                case 20002:
                    // The reported value is snapped to the nearest step and stored with notify
                    // false, so it is not sent back.
                    DualWatchManager.this.setVolumeIndex (DualWatchManager.this.volumeIndexFor (arg1), false);
                break;

                // list of available wheels
                case 7605:
                    try
                    {
                        List<Group> list = new ArrayList<> ();
                        JSONObject json = new JSONObject (payload);
                        JSONArray wheels = json.getJSONArray ("available_wheels");

                        // Each wheel is an array of [id, name]; one malformed entry throws and the
                        // whole list is dropped, so the listener gets nothing.
                        for (int i = 0; i < wheels.length (); i++)
                        {
                            Group group = new Group ();

                            JSONArray wheel = wheels.getJSONArray (i);

                            group.groupId = wheel.getLong (0);
                            group.groupName = wheel.getString (1);

                            list.add (group);
                        }

                        if (listener != null)
                            listener.onWheelsLoaded (list);
                    } catch (JSONException e)
                    {
                        e.printStackTrace ();
                    }
                break;

                case 50011: // arg1 will contain the state on, arg2 the group id
                    // Reports with loaded true, while sendGroupState reports the same values with
                    // false.
                    DualWatchManager.this.dualWatchOn = (arg1 == 1);
                    DualWatchManager.this.groupId = arg2;

                    if (statusListener != null)
                        statusListener.onGroupUpdated (groupId, dualWatchOn, true);
                break;

                case 7606:
                    if (listener != null && false)
                    {
                        try
                        {
                            JSONObject object = new JSONObject (payload);
                            int user_allowed = object.getInt ("user_allowed");
                            int next_user = object.getInt ("next_user");
                            long userId = GroupManager.getInstance ().getUserId ();

                            listener.onUserAllowed (user_allowed == userId, next_user == userId);
                        } catch (JSONException e)
                        {
                            e.printStackTrace ();
                        }
                    }
                break;

                case 70003:
                    // a call request (call id, caller id); without a listener keep it for 20 seconds
                    if (listener != null)
                    {
                        // Clearing pendingUntil drops any older held call so addListener does not
                        // replay it.
                        pendingUntil = 0;
                        listener.onCallRequested (arg1, arg2);
                    }
                    else
                    {
                        pendingCallId = arg1;
                        pendingCallerId = arg2;
                        pendingUntil = System.currentTimeMillis () + 20000;
                    }
                break;
            }
        }
    };

    /**
     * Mutes or unmutes the microphone
     *
     * @param value {@code true} for mute, {@code false} for unmute
     */
    public void setMuted (boolean value)
    {
        // Ignored while disabled; otherwise sends command 40112 with 1 for mute, persists the
        // value and tells the status listener.
        if (!this.enabled)
            return;

        this.muted = value;
        MidlandClient.getInstance ().sendCommand (40112, this.muted ? 1 : 0, 1, null);
        this.settings.setMuted (value);

        if (this.statusListener != null)
            this.statusListener.onMutedChanged (this.muted);
    }

    /**
     * Sets groupIndex to the first entry with the id and leaves it unchanged when none matches.
     * pending true also leaves group mode; reloadLists passes false so a reload keeps the current
     * mode.
     */
    private boolean selectGroupById (long id, boolean pending)
    {
        boolean result = false;

        for (int i = 0; i < this.groupList.size (); i++)
        {
            if (this.groupList.get (i).id == id)
            {
                this.groupIndex = i;
                result = true;

                if (pending)
                    this.groupMode = false;

                break;
            }
        }

        return result;
    }

    /**
     * Reposts itself every 100 ms on the manager's handler even while no listener is set, until
     * togglePolling(false) removes it.
     */
    private Runnable pollTask = new Runnable()
    {
        @Override
        public void run ()
        {
            if (DualWatchManager.this.listener != null)
                DualWatchManager.this.listener.onLevelChanged (MidlandClient.getInstance ().getAudioLevel ());

            handler.postDelayed (this, 100);
        }
    };

    /**
     * Ignores all events unless TalkManager reports a connection. Missing extras default to 0,
     * which matches no case. The event byte, the hardware extra and settings pick PTT, selection,
     * volume and mute actions; with the dual toggle setting, events -128 and -126 toggle talk and
     * -127 and -125 do nothing.
     */
    private BroadcastReceiver gaiaReceiver = new BroadcastReceiver ()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            if (!TalkManager.getInstance ().isConnected ())
                return;

            byte event = intent.getByteExtra ("gaia_event_byte", (byte) 0);
            int hardware = intent.getIntExtra ("gaia_hardware", 0);

            switch (event)
            {
                case -128:
                case -126:
                    if (settings.isPttDualToggle ())
                        toggleCall ();
                    else
                        pressPtt ();
                break;

                case -127:
                case -125:
                    if (!settings.isPttDualToggle ())
                        releasePtt ();
                break;

                // Fires onStarted at most once; without a listener it is held in pendingStart for
                // addListener.
                case -124:
                    if (!started)
                    {
                        if (listener != null)
                        {
                            listener.onStarted ();
                            started = true;
                        }
                        else
                            pendingStart = true;
                    }
                break;

                // Moves five places and sends the result at once; the direction depends on the
                // mode, +5 for groups and -5 for wheels.
                case -72:
                    moveSelection (!isGroupMode () ? +5 : -5, true);
                    applyIfEnabled ();
                break;

                case -71:
                    handleMenuAction (DualWatchManager.this);
                break;

                // volume down
                case -70:
                    {
                        // The floor is index 0 when GroupManager.canCreateGroups is true and 1
                        // otherwise, so volume down stops one step earlier in the second case.
                        int lowest = GroupManager.getInstance ().canCreateGroups () ? 0 : 1;

                        if (volumeIndex > lowest)
                            setVolumeIndex (volumeIndex - 1, true);
                    }
                break;

                // volume up
                case -69:
                    // Stops at the last index, 7.
                    if (volumeIndex < VOLUME_STEPS.length - 1)
                        setVolumeIndex (volumeIndex + 1, true);
                break;

                // 112 and 113 press and release only with the reverse PTT setting; 114 and 115 do
                // so for hardware 1 only without it, and for hardware 4 they follow the headset
                // toggle setting.
                case 112:
                    if (settings.isZenbeVelReversePtt ())
                        pressPtt ();
                break;

                case 113:
                    if (settings.isZenbeVelReversePtt ())
                        releasePtt ();
                break;

                case 114:
                    if (hardware == 1)
                    {
                        if (!settings.isZenbeVelReversePtt ())
                            pressPtt ();
                    } // else
                    else if (hardware == 4)
                    {
                        if (!settings.isDualHeadsetToggle ())
                            pressPtt ();
                        else
                            toggleCall ();
                    }
                break;

                case 115:
                    if (hardware == 1)
                    {
                        if (!settings.isZenbeVelReversePtt ())
                            releasePtt ();
                    } // else
                    else if (hardware == 4)
                    {
                        if (!settings.isDualHeadsetToggle ())
                            releasePtt ();
                    }
                break;

                // toggle mic
                case 116:
                    setMuted (!muted);
                break;

                // 117 and 118 move one place in opposite directions for the same mode, and 119
                // moves five; each sends the new selection at once through applyIfEnabled.
                case 117:
                    moveSelection (isGroupMode () ? +1 : -1, true);
                    applyIfEnabled ();
                break;

                case 118:
                    moveSelection (!isGroupMode () ? +1 : -1, true);
                    applyIfEnabled ();
                break;

                case 119:
                    moveSelection (isGroupMode () ? +5 : -5, true);
                    applyIfEnabled ();
                break;
            }
        }
    };

    /**
     * Starts talk from IDLE and ends it from TALK; any other talk state is left as it is, so a
     * press then does nothing.
     */
    private void toggleCall ()
    {
        TalkManager.TalkState state = TalkManager.getInstance ().getState ();

        if (state == TalkManager.TalkState.IDLE)
            pressPtt ();
        else if (state == TalkManager.TalkState.TALK)
            releasePtt ();
    }

    /**
     * Runs the front-button function from settings, numbered 0 to 6; other values do nothing. As a
     * static method it reaches the manager's private fields through the passed instance.
     */
    static void handleMenuAction (DualWatchManager dualWatchManager)
    {
        int action = dualWatchManager.settings.getZenbeVelFrontFunction ();

        if (action == 0)
        {
            // Action 0 requests talk only when GroupManager.hasDmSerial is true and hasPartner is
            // set.
            if (!GroupManager.getInstance ().hasDmSerial ())
                return;

            if (dualWatchManager.hasPartner)
                TalkManager.getInstance ().requestTalk (true, true);
        } else if (action == 1)
        {
            dualWatchManager.setMuted (!dualWatchManager.muted);
        } else if (action == 2)
        {
            // toggle dual watch
            dualWatchManager.setDualWatchEnabled (!dualWatchManager.dualWatchOn);
        } else if (action == 3)
        {
            if (dualWatchManager.listener != null)
                dualWatchManager.listener.onTalkRequested ();
        } else if (action == 4)
        {
            if (dualWatchManager.groupUsersKeyListener != null)
                dualWatchManager.groupUsersKeyListener.onGroupUsersKey ();
        } else if (action == 5)
        {
            // Action 5 repeats setGroupMode with the flipped mode, including its early return
            // while disabled.
            boolean mode = !dualWatchManager.groupMode;

            // activate the mode only if enabled
            if (!dualWatchManager.enabled)
                return;

            dualWatchManager.groupMode = mode;
            dualWatchManager.applySelection ();

            if (dualWatchManager.statusListener != null)
                dualWatchManager.statusListener.onGroupModeChanged (dualWatchManager.groupMode);
        } else if (action == 6)
        {
            if (dualWatchManager.audioMenuKeyListener != null)
                dualWatchManager.audioMenuKeyListener.onAudioMenuKey ();
        }
    }

    public int getVolumeStep ()
    {
        // Returns the step for the current index, so index 3 gives 50000.
        return VOLUME_STEPS[this.volumeIndex];
    }

    public float getGainForVolume ()
    {
        // gain factor for the current volume index
        switch (this.volumeIndex)
        {
            case 0:
            case 1:
                return 1;

            case 2:
                return 0.823f;

            case 3:
                return 0.666f;

            case 4:
                return 0.5f;

            case 5:
                return 0.322f;

            case 6:
                return 0.166f;
        }

        // lowest index
        return 0;
    }

    public void setPrimaryGain (float value)
    {
        this.primaryGain = value;

        // Persists the gain as a percent under key 1001; the cast truncates, so 0.75f saves 75 and
        // 0.999f saves 99.
        AudioVolumeSettings.getInstance ().saveSetting ((int)(value * 100f), 1001);

        if (this.gainListener != null)
            this.gainListener.onSecondaryGain (this.primaryGain);
    }

    public void setSecondaryGain (float value)
    {
        this.secondaryGain = value;

        // Persists like setPrimaryGain, under key 1000.
        AudioVolumeSettings.getInstance ().saveSetting ((int)(value * 100f), 1000);

        if (this.gainListener != null)
            this.gainListener.onPrimaryGain (this.secondaryGain);
    }

    public int setVolumeByLevel (double level)
    {
        // Truncates the level to int, snaps it to the nearest step and sends it only when it
        // differs; returns the step value, so 45000.9 gives index 3 and returns 50000.
        int index = this.volumeIndexFor ((int)level);

        if (index != this.volumeIndex)
            this.setVolumeIndex (index, true);

        return VOLUME_STEPS[index];
    }

    public boolean isPartnerPresent ()
    {
        return this.partnerPresent;
    }

    // send server specific state data
    private void sendGroupState ()
    {
        // Command 50009 carries 1 or 0 for dual watch and the group id, and the status listener is
        // told at once with loaded false instead of waiting for update 50011.
        MidlandClient.getInstance ().sendCommand (50009, this.dualWatchOn ? 1 : 0, this.groupId, null);

        // act as server reply
        if (this.statusListener != null)
            this.statusListener.onGroupUpdated (groupId, dualWatchOn, false);
    }
}
