/*
 * Hosts AddGroupsFragment for choosing groups, and submits the chosen groups whenever the screen
 * is left through back or the up button. The new-group action opens CreateGroupActivity without an
 * editing id, so that screen creates a group instead of editing one.
 */
package com.raltevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.groups.AddGroupsFragment;

import com.raltevex.cbip.R;

public class AddGroupsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity_with_container);

        setupActionBar(false);

        // Adds the fragment only on first creation, because after recreation the support fragment
        // manager restores it under the same tag, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new AddGroupsFragment(), "addgroupsfragment")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed so that the selection is submitted on this path as
                // well.
                onBackPressed();
                return true;

            case R.id.action_new_group:
                startActivity(new Intent(this, CreateGroupActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {

        // Looks the fragment up by the tag set in onCreate, and submits its selection before the
        // default back handling runs.
        AddGroupsFragment fragment = (AddGroupsFragment)getSupportFragmentManager().findFragmentByTag("addgroupsfragment");
        if(fragment != null) {

            fragment.submitSelectedGroups();
        }

        super.onBackPressed();
    }
}
