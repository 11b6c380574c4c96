/*
 * Screen that holds the ContactsFragment under the action bar. The up arrow acts as Back.
 */
package com.raltevex.activity;

import android.os.Bundle;
import android.view.MenuItem;

import app.group.ContactsFragment;

import com.raltevex.cbip.R;

/**
 * Hosts the contacts list. Tapping a contact opens the user options through onUserSelected.
 */
public class ContactActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity_with_container);

        setupActionBar(false);

        // Added only on the first creation, because after recreation the fragment manager restores
        // the existing fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new ContactsFragment(), "contactsfragment")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the Back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
