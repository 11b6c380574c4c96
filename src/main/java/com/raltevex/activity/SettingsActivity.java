/*
 * Screen that holds the SettingsFragment and listens to it as its ConnectionListener. When the
 * fragment refuses a switch to online, a no-GPS dialog is shown. The up arrow acts as Back.
 */
package com.raltevex.activity;

import android.os.Bundle;
import android.view.MenuItem;

import app.dialog.InfoDialog;
import app.group.SettingsFragment;

import com.raltevex.cbip.R;

/**
 * Hosts the settings screen. A refused switch to online (no location) is explained with a dialog.
 */
public class SettingsActivity extends BaseActivity implements SettingsFragment.ConnectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity_with_container);

        setupActionBar(false);

        // Added only on the first creation; after recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new SettingsFragment(), "settingsfragment")
                    .commit();
        }
    }

    @Override
    public void onStatusChangeRejected() {
        // A null title gives a dialog with only the no-GPS text, under the shared "genericdialog"
        // tag.
        InfoDialog.newInstance(null, getString(R.string.no_gps)).show(getFragmentManager(), "genericdialog");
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
