/*
 * Starts ProfileActivity from the settings account entry, but only while app preferences report
 * the on state and GroupManager has a self user; otherwise the tap does nothing.
 */
package app.group;

import android.content.Intent;
import android.preference.Preference;

import app.contact.GroupManager;
import com.raltevex.activity.ProfileActivity;

class ProfileClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;

    ProfileClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (fragment.appPreferences.isStateOn() && GroupManager.getInstance().getSelfUser() != null) {
            Intent intent = new Intent(fragment.getActivity(), ProfileActivity.class);
            fragment.startActivity(intent);
        }
        // Returning false leaves the click unconsumed.
        return false;
    }
}
