/*
 * New-group form: it hosts NewGroupFragment, keeps the name, type, options and sub-admins that the
 * fragment reports through the NewGroupListener setters, and on saveGroup sends them as one JSON
 * payload in message 502. A listener registered in onCreate closes the screen when the server
 * answers with 511; it is paused and resumed with the activity. Values the fragment has not
 * reported yet go out as Java defaults: false flags, and 0 for type and board.
 */
package com.raltevex.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.groups.NewGroupFragment;
import app.media.util.AppUtils;

import com.raltevex.cbip.R;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewGroupActivity extends BaseActivity implements NewGroupFragment.NewGroupListener
{
    // The form's values, sent on save as CreateGroupActivity sends a new group (502).
    private String groupName;
    private int groupType;
    private boolean zoomEnabled;
    private boolean muteEnabled;
    private boolean hideAdmin;
    private int boardType;
    /**
     * Starts empty so saveGroup can send sub-admins even if setSubAdmins is never called;
     * setSubAdmins then stores the fragment's own map object.
     */
    private Map<Long, Boolean> subAdmins = new HashMap<Long, Boolean>();

    // The server answers a created group with 511, which closes the form.
    private MidlandListener updateListener = new MidlandListener()
    {
        @Override
        public void onUpdate(int msgType, int p1, int p2, String payload)
        {
            // Every other message type is ignored, as are p1, p2 and the payload.
            if (msgType == 511)
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.base_activity_with_container);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null)
        {
            // The form reads its fields from the arguments: empty ones give a new group.
            NewGroupFragment fragment = new NewGroupFragment();
            Bundle args = new Bundle();
            // Only an empty sub-admin map is written, so the form opens with no sub-admins.
            CreateGroupActivity.writeSubAdmins(args, new HashMap<Long, Boolean>());
            fragment.setArguments(args);
            this.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, fragment,
                            "newgroupfragment")
                    .commit();
        }
        MidlandClient.getInstance().addListener(updateListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        updateListener.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateListener.resume();
    }

    @Override
    public void setNameAndType(String groupName, int groupType)
    {
        this.groupName = groupName;
        this.groupType = groupType;
    }

    @Override
    public void setGroupOptions(boolean zoomEnabled, boolean muteEnabled, boolean hideAdmin, int boardType)
    {
        this.zoomEnabled = zoomEnabled;
        this.muteEnabled = muteEnabled;
        this.hideAdmin = hideAdmin;
        this.boardType = boardType;
    }

    @Override
    public void setSubAdmins(Map<Long, Boolean> subAdmins)
    {
        this.subAdmins = subAdmins;
    }

    /**
     * groupId is not used: the message carries only the stored form values, with p1 and p2 set to
     * 0.
     */
    @Override
    public void saveGroup(int groupId)
    {
        try
        {
            // Booleans go out as 1 or 0, so zoom on and mute off give "zoom":1 and "mute":0; the
            // name is URL-encoded first. If building the JSON throws JSONException, nothing is
            // sent and the form stays open.
            JSONObject json = new JSONObject()
                    .put("name", AppUtils.urlEncode(groupName))
                    .put("type", groupType)
                    .put("zoom", zoomEnabled ? 1 : 0)
                    .put("mute", muteEnabled ? 1 : 0)
                    .put("hide_admin", hideAdmin ? 1 : 0)
                    .put("board", boardType);
            CreateGroupActivity.putSubAdmins(json, subAdmins);
            // PttWrapper's name table lists 502 as cCommand_createGroup and 511 as
            // cResponse_groupCreated.
            MidlandClient.getInstance().sendMessage(502, 0, 0, json.toString());
        }
        catch (JSONException ex)
        {
        }
    }

    // Only an edited group can be deleted, and the member pickers live in CreateGroupActivity.
    @Override
    public void confirmDeleteGroup(int groupId)
    {
    }

    @Override
    public void onFragmentSwitch(int index)
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only Up is handled below; other menu items fall through to the base class.
        this.getMenuInflater().inflate(R.menu.generic_confirm_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up behaves like Back, as in CreateGroupActivity: the form's own Up needs a parent
        // activity, which this screen has not.
        if (item.getItemId() == android.R.id.home)
        {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
