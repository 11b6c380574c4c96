/*
 * Hosts EditGroupsFragment and opens CreateGroupActivity to edit the entry the fragment selects.
 * close ends the screen.
 */
package com.raltevex.activity;

import android.content.Intent;
import android.os.Bundle;

import app.groups.EditGroupsFragment;
import app.groups.EditGroupsFragment.EditGroupsListener;

import com.raltevex.cbip.R;

public class EditGroupsActivity extends BaseActivity implements EditGroupsListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_activity_with_container);

        setupActionBar(false);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new EditGroupsFragment(), "editgroupsfragment")
                    .commit();
        }
    }

    @Override
    public void selectItem(int index) {

        Intent intent = new Intent(this, CreateGroupActivity.class);
        // The value passed to selectItem becomes editing_group. CreateGroupActivity treats it as a
        // group id when it is above 0, and starts a new group when it is 0.
        intent.putExtra("editing_group", index);

        startActivity(intent);
    }

    @Override
    public void close() {
        finish();
    }
}
