/*
 * Opens the privacy policy address, read from string resources, in a viewing app when
 * SettingsFragment's privacy entry is tapped.
 */
package app.group;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.raltevex.cbip.R;

class PrivacyClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;

    PrivacyClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Read Privacy Policy
        Context context = fragment.getActivity();
        // Failures such as no app handling the view intent are swallowed, leaving the tap without
        // effect.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_url)));
            context.startActivity(intent);
        } catch (Exception e) {
            // ignored
        }
        return false;
    }
}
