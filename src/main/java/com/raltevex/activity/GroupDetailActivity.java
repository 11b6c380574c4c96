/*
 * Shows the detail of one group in a GroupDetailFragment, taking the group's id from the
 * "group_id" extra. The screen is titled with the group's name in upper case when GroupManager
 * finds the group. The activity implements DualWatchListener to receive events while resumed. Only
 * two callbacks act: the users key goes back, and a call request opens the call request dialog
 * with its call and user ids.
 */
package com.raltevex.activity;

import android.os.Bundle;
import android.view.MenuItem;

import app.contact.Group;
import app.contact.GroupManager;
import app.group.GroupDetailFragment;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.dualwatch.DualWatchListener;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

import java.util.List;

public class GroupDetailActivity extends BaseActivity implements GroupUsersKeyListener, DualWatchListener {

    /**
     * Defaults to 0 when the extra is missing. It is handed to the fragment as group_param.
     */
    private long detailGroupId;

    @Override
    public void onGroupUsersKey() {
        onBackPressed();
    }

    @Override
    public void onCallRequested(int callId, int userId) {
        showCallRequestDialog(callId, userId);
    }

    @Override
    public void onRefreshRequested() {

    }

    @Override
    public void onWheelSelected(int mode) {

    }

    @Override
    public void onLevelChanged(float level) {

    }

    @Override
    public void onWheelsLoaded(List<Group> list) {

    }

    @Override
    public void onPingLevel(int level) {

    }

    @Override
    public void onRemoteStateChanged(boolean connected, boolean remote) {

    }

    @Override
    public void onOtherListLoaded(List<DualWatchManager.GroupEntry> list) {

    }

    @Override
    public void onGroupsUpdated(List<DualWatchManager.GroupEntry> list, boolean changed) {

    }

    @Override
    public void onPartnerChanged(boolean added) {

    }

    @Override
    public void onGroupSelected(int position, boolean manual) {

    }

    @Override
    public void onTalkRequested() {

    }

    @Override
    public void onConnectionChanged(int connected) {

    }

    @Override
    public void onRecordingChanged(boolean recording) {

    }

    @Override
    public void onUserAllowed(boolean confirmed, boolean remote) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity_with_container);

        detailGroupId = getIntent().getLongExtra("group_id", 0);

        Group group = GroupManager.getInstance().findGroup(detailGroupId);
        if(group != null) {
            setTitle(group.groupName.toUpperCase());
        }

        setupActionBar(false);

        // After recreation the fragment manager already holds the fragment under this tag, so it
        // is reused instead of being added twice. It keeps the arguments it was given on first
        // creation.
        GroupDetailFragment fragment = (GroupDetailFragment)getFragmentManager().findFragmentByTag("groupdetailfragment");
        if(fragment == null) {

            fragment = new GroupDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("group_param", detailGroupId);
            fragment.setArguments(bundle);

            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, fragment, "groupdetailfragment")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Home goes through onBackPressed, the same path the users key takes.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered only between onResume and onPause. Almost all DualWatchListener callbacks
        // here are empty. onGroupUsersKey closes the screen through back.
        DualWatchManager.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DualWatchManager.getInstance().addListener(this);
        // groupId is reassigned from detailGroupId on every resume, not only in onCreate.
        groupId = detailGroupId;
    }
}
