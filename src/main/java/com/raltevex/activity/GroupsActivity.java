/*
 * Group list screen for a logged-in user: it hosts EditGroupsFragment, opens CreateGroupActivity
 * for the group the fragment selects, and closes when the fragment calls close().
 */
package com.raltevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.groups.EditGroupsFragment;
import app.groups.EditGroupsFragment.EditGroupsListener;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;

public class GroupsActivity extends BaseActivity implements EditGroupsListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a login the screen closes before any layout, action bar or fragment is set up.
        if(!MainApp.getInstance().isLoggedIn()) {
            finish();
            return;
        }


        this.setContentView(R.layout.base_activity_with_container);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null)
        {
            // EditGroupsFragment goes into the framework fragment manager, not the support one.
            this.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, new EditGroupsFragment(),
                            "groupfragment")
                    .commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void selectItem(int index)
    {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        // The fragment's index is passed unchanged as the int extra "editing_group".
        intent.putExtra("editing_group", index);
        this.startActivity(intent);
    }

    @Override
    public void close()
    {
        this.finish();
    }
}
