/*
 * Screen that holds the BlacklistFragment under the action bar. The title depends on whether the
 * user owns any group. The up arrow acts as Back.
 */
package com.raltevex.activity;

import android.os.Bundle;
import android.view.MenuItem;

import app.contact.GroupManager;
import app.group.BlacklistFragment;

import com.raltevex.cbip.R;

/**
 * Hosts the blacklist and, for group owners, the ban list. Tapping a row asks to remove it.
 */
public class BlacklistActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity_with_container);

        setupActionBar(false);
        // Titled as its drawer row: owners also see their groups' bans.
        setTitle(GroupManager.getInstance().getOwnedGroupIds().isEmpty() ? R.string.action_blacklist : R.string.action_blacklist_ban);

        // savedInstanceState is null only on the first creation. On recreation the fragment
        // manager restores the fragment itself, and replacing it again would build a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new BlacklistFragment(), "blacklistfragment")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow goes back like the Back key instead of relaunching a parent
        // screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Other items go to the base activity's handling.
        return super.onOptionsItemSelected(item);
    }
}
