/*
 * Abstract base for microphone settings fragments: it creates AppPreferences in onCreate and
 * listens to the default shared preferences only between onResume and onPause. Subclasses supply
 * onClick and onSharedPreferenceChanged; the helpers build rows whose inner switch or radio button
 * cannot take focus or clicks, so taps reach the ZenbeVelSetting row instead.
 */
package app.zenbevel.audio;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.widget.ZenbeVelSetting;

public abstract class BaseMikeSettingsFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {
    protected AppPreferences preferences;

    protected SwitchCompat createSwitch() {
        final SwitchCompat result = new SwitchCompat(getActivity());
        result.setFocusable(false);
        result.setClickable(false);
        return result;
    }

    protected ZenbeVelSetting findZenbeVelSetting(View view, int targetViewId, int iconResourceId,
            int textResourceId) {
        // Returns null without setting content when the view has no child with targetViewId.
        final ZenbeVelSetting zenbeVelSetting = view.findViewById(targetViewId);
        if (zenbeVelSetting != null) {
            zenbeVelSetting.setContent(iconResourceId, textResourceId, R.color.user_option_text_color);
        }
        return zenbeVelSetting;
    }

    protected void configureMikeSetting(ZenbeVelSetting setting, int iconResId, int textResId) {
        setting.setContent(iconResId, textResId, 0);
        final RadioButton button = new RadioButton(getActivity());
        button.setFocusable(false);
        button.setClickable(false);
        setting.setControl(button, 0);
        // Routes the row's clicks to this fragment's onClick, so each configured row must be
        // handled there.
        setting.setOnClickListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new AppPreferences(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume so change callbacks stop while paused.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }
}
