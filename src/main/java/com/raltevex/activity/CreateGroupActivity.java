/*
 * Creates a new group or edits an existing one over three fragment steps, keeping name, type,
 * members, sub-admin flags and display options in activity fields. showFragment packs the current
 * fields into each step's arguments, and the fragment callbacks write the choices back, so these
 * fields are the state the steps share. saveGroup turns the fields into JSON messages for
 * MidlandClient. The activity then closes when updateListener sees a reply, or at once when an
 * edit changed nothing. The fields survive recreation through onSaveInstanceState and onCreate,
 * which use the same bundle keys and the writeSubAdmins/readSubAdmins pair.
 */
package com.raltevex.activity;

import app.util.ErrorMessages;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import app.contact.Group;
import app.contact.GroupManager;
import app.dialog.ConfirmDialog;
import app.group.EditGroupMemberFragment;
import app.groups.NewGroupFragment;
import app.media.util.AppUtils;

import com.raltevex.cbip.R;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity che si occupa del salvataggio di un nuovo gruppo
 * E' composta dai fragment:
 * 0: NewGroupFragment
 * 1: EditGroupMemberFragment
 * 2: EditGroupMemberFragment (selezione sub-admin)
 * Se il fragment non e' stato inizializzato il valore e' -1
 */
public class CreateGroupActivity extends BaseActivity implements ConfirmDialog.ConfirmListener, NewGroupFragment.NewGroupListener, EditGroupMemberFragment.GroupMemberCallback {


    /**
     * Stays -1 until onCreate sets it. onBackPressed reads it to step from 1 or 2 back to 0 before
     * leaving.
     */
    private int fragmentIndex = -1;     // fragment corrente
    /**
     * Set by every message that saveGroup or delete dialog 10 sends. updateListener finishes on
     * 513, and on 512 for the edited group, only while this is true.
     */
    private boolean changed = false;    // flag true se qualcosa e' cambiato

    /**
     * Read from the intent on every onCreate, because it is not part of the saved state.
     */
    private int editingGroupId;             // id del gruppo da editare. Se e' 0 viene creato nuovo gruppo
    private String groupName;               // nome del gruppo
    private int groupType;                  // tipo gruppo
    private List<Long> selectedMembers;     // ID della lista dei membri attuali del gruppo
    private Map<Long, Boolean> subAdmins;   // mappa dei membri del gruppo con il rispettivo stato "visibile"
    private boolean zoomEnabled;            // zoom abilitato
    private boolean muteEnabled;            // suono disabilitato
    private boolean hideAdmin;              // amministratore nascosto
    private int boardType;                  // modalita' plancia
    /**
     * Set only when dialog 11 is confirmed. It adds "delete": 1 to the next new-group message.
     */
    private boolean deleteRequested;        // flag se e' stata confermata l'eliminazione del gruppo precedente

    /**
     * Costruttore
     */
    public CreateGroupActivity() {
        super();
        selectedMembers = new ArrayList<>();
        subAdmins = new HashMap<>();
        // This is the default board for a new group. onCreate overwrites it when it loads an
        // existing group or restores saved state.
        boardType = 1;
    }

    /**
     * Metodo utilizzato per salvare il campo "isAdmin" di ogni membro del gruppo
     * @param root  JSONObject dove vengono scritti i dati
     * @param map   mappa di ID Membro -> flag "isAdmin"
     * @throws JSONException
     */
    static void putSubAdmins(JSONObject root, Map<Long, Boolean> map) throws JSONException {
        JSONObject subAdmins = new JSONObject();
        for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
            boolean isAdmin = entry.getValue() != null && entry.getValue();
            subAdmins.put(Long.toString(entry.getKey()), isAdmin ? 1 : 0);
        }

        root.put("sub_admins", subAdmins);
    }

    /**
     * Reports a change when the sizes differ, or when any key of group.states is missing from
     * subAdmins or holds a different value. With equal sizes, a key found only in subAdmins must
     * push out one of the group's keys, so the loop finds it. Example: states {5→true} against
     * subAdmins {5→true, 7→false} returns true at the size check.
     */
    private boolean subAdminsChanged(Group group) {

        if(group.states.size() != subAdmins.size())
            return true;

        for(Map.Entry<Long, Boolean> entry: group.states.entrySet()) {
            boolean changed = true;
            if(subAdmins.containsKey(entry.getKey())) {
                if(entry.getValue() == subAdmins.get(entry.getKey()))
                    changed = false;
            }

            if(changed)
                return true;

        }
        return false;
    }

    /**
     * Metodo utilizzato per mostrare il fragment corrispondente all'indice dato
     * @param index     indice del fragment da mostrare (vedi intro activity)
     */
    private void showFragment(int index) {
        // fragmentIndex is updated even for an index with no case, and in that case no fragment is
        // replaced.
        fragmentIndex = index;
        Fragment fragment = null;
        String tag = "mapfragment";
        switch (index) {
            case 0:

                // Builds the first step's arguments from the current fields, so coming back to
                // step 0 from step 1 or 2 shows the values the callbacks stored in the meantime.
                int g = editingGroupId;
                String newName = groupName;
                int type = groupType;
                boolean zoom = zoomEnabled;
                boolean mute = muteEnabled;
                boolean hideAdmin = this.hideAdmin;
                int boardType = this.boardType;
                Map<Long, Boolean> subAdmins = this.subAdmins;

                NewGroupFragment newGroupFragment;
                newGroupFragment = new NewGroupFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("editing_group", g);
                bundle.putString("group_name", newName);
                bundle.putInt("group_type", type);
                bundle.putBoolean("group_zoom", zoom);
                bundle.putBoolean("group_mute", mute);
                bundle.putBoolean("group_hide_admin", hideAdmin);
                bundle.putInt("group_board", boardType);

                writeSubAdmins(bundle, subAdmins);
                newGroupFragment.setArguments(bundle);

                fragment = newGroupFragment;
                tag = "new_group_fragment";

                break;

            case 1:

                // The member step preselects selectedMembers and keeps the default tag.
                long grId = editingGroupId;
                List<Long> alreadySelected = selectedMembers;

                EditGroupMemberFragment editGroupMemberFragment;
                editGroupMemberFragment = new EditGroupMemberFragment();
                Bundle membersBundle = new Bundle();
                membersBundle.putLong("group_id", grId);
                membersBundle.putLongArray("already_selected", AppUtils.toLongArray(alreadySelected));
                editGroupMemberFragment.setArguments(membersBundle);

                fragment = editGroupMemberFragment;

                break;

            case 2:

                long subGrId = editingGroupId;

                EditGroupMemberFragment edt;
                edt = new EditGroupMemberFragment();
                Bundle edtBundle = new Bundle();
                edtBundle.putLong("group_id", subGrId);

                long[] ids;
                // The sub-admin step preselects every key of subAdmins whatever its flag, and
                // marks itself with for_subadmins. The selection comes back through
                // onSubadminsSelected.
                ids = new long[this.subAdmins.size()];
                int id = 0;
                for(Map.Entry<Long, Boolean> entry: this.subAdmins.entrySet()) {
                    ids[id++] = entry.getKey();
                }

                edtBundle.putLongArray("already_selected", ids);
                edtBundle.putBoolean("for_subadmins", true);
                edt.setArguments(edtBundle);

                fragment = edt;
        }

        if (fragment != null) {
            // Uses the platform fragment manager. onBackPressed looks up the first step there by
            // its tag, so the tag "new_group_fragment" must match in both places.
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, fragment, tag)
                    .commit();
        }
    }

    /**
     * La lista dei membri viene salvata in due array di long nel bundle
     * @param bundle        bundle dove scrivere i dati
     * @param datas         dati da scrivere nel bundle
     */
    public static void writeSubAdmins(Bundle bundle, Map<Long, Boolean> datas) {


        List<Long> list = new ArrayList<>();
        List<Long> visibles = new ArrayList<>();
        for(Map.Entry<Long, Boolean> entry: datas.entrySet()) {
            list.add(entry.getKey());
            boolean isAdmin = entry.getValue() != null && entry.getValue();
            if(isAdmin)
                visibles.add(entry.getKey());
        }

        bundle.putLongArray("subadmins_list", AppUtils.toLongArray(list));
        bundle.putLongArray("subadmins_visible", AppUtils.toLongArray(visibles));
    }

    /**
     * La lista dei membri e i dati vengono salvati in due array di long nel bundle e letti
     * @param bundle        bundle dove leggere i dati
     */
    public static Map<Long, Boolean> readSubAdmins(Bundle bundle) {

        Map<Long, Boolean> datas = new HashMap<>();
        List<Long> list = AppUtils.toLongList(bundle.getLongArray("subadmins_list"));
        List<Long> visibles = AppUtils.toLongList(bundle.getLongArray("subadmins_visible"));


        for(int a = 0 ; a < list.size() ; a++) {
            long memberId = list.get(a);
            datas.put(memberId, visibles.contains(memberId));
        }

        return datas;
    }

    @Override
    public void setSubAdmins(Map<Long, Boolean> subAdmins) {
        // Replaces the reference, so a later onSubadminsSelected filters the map handed in here.
        this.subAdmins = subAdmins;
    }

    @Override
    public void setGroupOptions(boolean zoomEnabled, boolean muteEnabled, boolean hideAdmin, int boardType) {
        this.zoomEnabled = zoomEnabled;
        this.muteEnabled = muteEnabled;
        this.hideAdmin = hideAdmin;
        this.boardType = boardType;
    }

    @Override
    public void confirmDeleteGroup(int grId) {
        ConfirmDialog.newInstance(10, getString(R.string.confirm_delete_title), getString(R.string.confirm_delete_group), getString(R.string.yes),
                getString(R.string.no), editingGroupId).show(getFragmentManager(), "confirm_dialog");
    }

    @Override
    public void onMembersSelected(long grId, List<Long> selectedMembers) {
        this.selectedMembers = selectedMembers;
    }

    @Override
    public void setNameAndType(String groupName, int groupType) {
        this.groupName = groupName;
        this.groupType = groupType;
    }

    @Override
    public void saveGroup(int grId) {

        if (grId > 0) {
            Group group = GroupManager.getInstance().findGroup(grId);
            if (group != null) {

                // Reset here so that the finish below runs only when none of the three comparisons
                // sends a message.
                changed = false;
                if (group.groupName.equals(groupName) == false) {
                    String editedName = groupName;
                    changed = true;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("groupid", grId);
                        json.put("name", AppUtils.urlEncode(editedName));
                    } catch (JSONException ex) {

                    }
                    MidlandClient.getInstance().sendMessage(504, 0, 0, json.toString());
                }


                JSONObject membersJson = new JSONObject();
                try {

                    membersJson.put("groupid", group.groupId);
                    boolean modified = false;
                    // Members are compared and sent only for group type 0. List equality is used,
                    // so the same ids in a different order count as a change.
                    boolean membersChanged = groupType == 0 && group.getMemberIds().equals(selectedMembers) == false;

                    if (membersChanged) {

                        JSONArray jsonArray = new JSONArray();
                        for (long s : selectedMembers)
                            jsonArray.put(s);

                        membersJson.put("addid", jsonArray);
                        modified = true;
                    }

                    if(subAdminsChanged(group)) {
                        // Sends the whole sub-admin map, not just the entries that changed.
                        putSubAdmins(membersJson, subAdmins);
                        modified = true;
                    }

                    if (modified) {
                        changed = true;
                        MidlandClient.getInstance().sendMessage(506, 0, 0, membersJson.toString());
                    }

                } catch (JSONException ex) {

                }


                // If any one option differs, all four are sent, with each boolean as 1 or 0.
                if (group.zoom != zoomEnabled || group.mute != muteEnabled || group.hideAdmin != hideAdmin || group.board != boardType) {
                    boolean newZoom = zoomEnabled;
                    boolean newMute = muteEnabled;
                    boolean newHide = hideAdmin;
                    int newBoard = boardType;

                    changed = true;
                    JSONObject j = new JSONObject();
                    try {
                        j.put("groupid", grId);
                        j.put("zoom", newZoom ? 1 : 0);
                        j.put("mute", newMute ? 1 : 0);
                        j.put("hide_admin", newHide ? 1 : 0);
                        j.put("board", newBoard);
                    } catch (JSONException ex) {

                    }

                    MidlandClient.getInstance().sendMessage(5020, 0, 0, j.toString());
                }


                // When messages were sent, the activity stays open until updateListener sees a
                // reply.
                if(changed == false)
                    finish();
            }
        } else {
            // Reached with grId 0, either from the fragment or from onPositive after dialog 11.
            String newName = groupName;
            int type = groupType;
            boolean zoom = zoomEnabled;
            boolean mute = muteEnabled;
            boolean hideAdmin = this.hideAdmin;
            int boardType = this.boardType;

            JSONObject json = new JSONObject();
            try {
                json.put("name", AppUtils.urlEncode(newName));
                json.put("type", type);

                // Follows the same type-0 rule as editing. A new group starts as type 8 in
                // onCreate, so members go out only after setNameAndType sets type 0 and at least
                // one member is selected.
                if (groupType == 0 && selectedMembers.size() > 0) {

                    JSONArray jsonArray = new JSONArray();
                    for (long s : selectedMembers)
                        jsonArray.put(s);

                    json.put("addid", jsonArray);
                }

                json.put("zoom", zoom ? 1 : 0);
                json.put("mute", mute ? 1 : 0);
                json.put("hide_admin", hideAdmin ? 1 : 0);
                json.put("board", boardType);

                // Sub-admins are always included for a new group, even when the map is empty.
                putSubAdmins(json, this.subAdmins);

                if(deleteRequested)
                    json.put("delete", 1);

                changed = true;
                MidlandClient.getInstance().sendMessage(502, 0, 0, json.toString());


            } catch (JSONException ex) {
            }
        }
    }

    @Override
    public void onBackPressed() {

        // verifica se e' necessario tornare indietro nel fragment
        // 1 -> 0
        // 2 -> 0
        if (fragmentIndex == 1 || fragmentIndex == 2) {
            showFragment(0);

            return;
        }

        // When editing, back on the first step submits that fragment instead of leaving. The
        // screen is left only for a new group, or when the fragment is not found under its tag.
        if(fragmentIndex == 0 && editingGroupId > 0) {

            NewGroupFragment fragment = (NewGroupFragment)getFragmentManager().findFragmentByTag("new_group_fragment");
            if(fragment != null) {
                fragment.submit();

                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Lifecycle delle Activity
     * Legge fragment da caricare
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_activity_with_container);

        editingGroupId = getIntent().getIntExtra("editing_group", 0);

        setupActionBar(false);

        // On a first start, an edit loads its values from GroupManager. If the group is not found,
        // the constructor defaults stay, with groupType left at 0.
        if (savedInstanceState == null) {
            fragmentIndex = 0;
            if (editingGroupId > 0) {
                // modifica

                Group group = GroupManager.getInstance().findGroup(editingGroupId);
                if (group != null) {
                    groupType = group.getType();
                    groupName = group.groupName;
                    selectedMembers = group.getMemberIds();
                    zoomEnabled = group.zoom;
                    muteEnabled = group.mute;
                    hideAdmin = group.hideAdmin;
                    boardType = group.board;
                    subAdmins = group.getStates();
                }
            } else {
                // nuovo gruppo
                groupType = 8;
            }
        } else {
            // changed and deleteRequested are not part of the saved state, so they start as false
            // after recreation.
            fragmentIndex = savedInstanceState.getInt("frag_index");
            selectedMembers = AppUtils.toLongList(savedInstanceState.getLongArray("selected_members"));
            groupName = savedInstanceState.getString("group_name");
            groupType = savedInstanceState.getInt("group_type");
            zoomEnabled = savedInstanceState.getBoolean("group_zoom");
            muteEnabled = savedInstanceState.getBoolean("group_mute");
            hideAdmin = savedInstanceState.getBoolean("group_hide_admin");
            boardType = savedInstanceState.getInt("group_board");
            subAdmins = readSubAdmins(savedInstanceState);
        }
        showFragment(fragmentIndex);
        // The listener is added here and removed in onDestroy. onPause and onResume only pause and
        // resume it.
        MidlandClient.getInstance().addListener(updateListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        updateListener.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateListener.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MidlandClient.getInstance().removeListener(updateListener);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        // These keys must match the ones onCreate reads back.
        outState.putInt("frag_index", fragmentIndex);
        outState.putLongArray("selected_members", AppUtils.toLongArray(selectedMembers));
        outState.putString("group_name", groupName);
        outState.putInt("group_type", groupType);
        outState.putBoolean("group_zoom", zoomEnabled);
        outState.putBoolean("group_mute", muteEnabled);
        outState.putBoolean("group_hide_admin", hideAdmin);
        outState.putInt("group_board", boardType);
        writeSubAdmins(outState, subAdmins);

        super.onSaveInstanceState(outState);
    }

    /**
     * Callback della conferma di cancellazione
     * @param dialogId      ID dialog che ha inviato il messaggio
     * @param exparam       parametro aggiunto
     */
    @Override
    public void onPositive(int dialogId, int exparam) {
        // Dialog 11 resends the creation with the delete flag set. Dialog 10 sends 503 for the
        // group in exparam and sets changed, so a later 513 reply, or a 512 reply for that group,
        // closes the activity.
        if(dialogId == 11) {

            deleteRequested = true;
            saveGroup(0);
        } else if (dialogId == 10) {
            // cancella il gruppo
            JSONObject json = new JSONObject();
            try {
                json.put("groupid", exparam);
                MidlandClient.getInstance().sendMessage(503, -1, -1, json.toString());
                changed = true;
            } catch (JSONException ex) {

            }
        }
    }

    @Override
    public void onNegative(int value, int exparam) {

    }

    @Override
    public void onFragmentSwitch(int index) {
        showFragment(index);
    }

    @Override
    public void onSubadminsSelected(long groupid, List<Long> memberIds) {

        // Keeps only the chosen ids and carries over each one's existing flag. Ids not yet in the
        // map get null, which putSubAdmins and writeSubAdmins treat as not admin. Example:
        // {5→true, 7→false} with selection [5, 9] gives {5→true, 9→null}.
        Map<Long, Boolean> filtered = new HashMap<>();
        for(int a = 0 ; a < memberIds.size() ; a++) {
            long id = memberIds.get(a);
            filtered.put(id, subAdmins.get(id));
        }

        subAdmins = filtered;
    }

    /**
     * Message 700 shows an error, except that p1 8009 with p2 1 opens dialog 11 to offer a retry
     * with the delete flag. 513 closes the screen once this activity has sent something, and 512
     * does the same only for the edited group's id. 511 closes the screen in every case.
     */
    private MidlandListener updateListener = new MidlandListener() {
        @Override
        public void onUpdate(int msgType, int p1, int p2, String payload) {
            switch (msgType) {
                case 700:
                    if (p1 == 8009) {

                        if(p2 == 1) {
                            ConfirmDialog.newInstance(11, getString(R.string.delete_prev_group_title), getString(R.string.delete_prev_group_message), getString(R.string.proceed),
                                    getString(R.string.cancel), 0).show(getFragmentManager(), "confirm_dialog");
                        } else {
                            showMessageDialog(getString(R.string.error), ErrorMessages.getMessage(p1));
                        }
                    } else {
                        showMessageDialog(getString(R.string.error), ErrorMessages.getMessage(p1));
                    }

                    break;

                case 513:
                    if (changed) {
                        finish();
                    }
                    break;

                case 512:
                    if(changed) {

                        try {
                            // A payload that is not valid JSON is logged, and the screen stays
                            // open.
                            JSONObject root = new JSONObject(payload);
                            int groupId = root.optInt("groupid");
                            if(groupId == editingGroupId) {
                                finish();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;

                case 511:
                    finish();
                    break;
            }
        }
    };
}
