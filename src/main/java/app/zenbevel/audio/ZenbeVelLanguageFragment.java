/*
 * Offers a radio choice of the mike's language: English, Italian and, when isFeature110Supported
 * holds, Portuguese. onClick sends the picked code to MainApp. The radios are redrawn only from
 * ZenbeVelControlPrefs, when the view is created and whenever DUAL_MIKE_LANGUAGE changes.
 */
package app.zenbevel.audio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.raltevex.activity.ZenbeVelSettingsActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.ZenbeVelSetting;

public class ZenbeVelLanguageFragment extends BaseMikeSettingsFragment {
    private ZenbeVelSetting englishSetting;
    private ZenbeVelSetting italianSetting;
    /**
     * Null unless onCreateView built the Portuguese row. Both updateLanguageSelection and onClick
     * handle that case.
     */
    private ZenbeVelSetting portugueseSetting;

    /**
     * The codes do not follow row order: English is 1, Italian 0, Portuguese 2. A stored 2 without
     * the Portuguese row, or any other value, leaves no radio checked.
     */
    private void updateLanguageSelection() {
        int selectedLanguage = ZenbeVelControlPrefs.getLanguage();

        ((RadioButton) englishSetting.getWidget()).setChecked(selectedLanguage == 1);
        ((RadioButton) italianSetting.getWidget()).setChecked(selectedLanguage == 0);

        if (portugueseSetting != null) {
            ((RadioButton) portugueseSetting.getWidget()).setChecked(selectedLanguage == 2);
        }
    }

    /**
     * Only asks MainApp to change the language. The radio state follows later through
     * onSharedPreferenceChanged.
     */
    @Override
    public void onClick(View view) {
        if (view == englishSetting) {
            MainApp.getInstance().setEngineLanguage(1);
        } else if (view == italianSetting) {
            MainApp.getInstance().setEngineLanguage(0);
        } else if (view == portugueseSetting) {
            MainApp.getInstance().setEngineLanguage(2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dms_language, container, false);
        findZenbeVelSetting(root, R.id.zenbeVelLanguageHeader,
                R.drawable.zenbevel_language_blue, R.string.settings_zenbevel_language_title);

        boolean isFeature110 = ZenbeVelSettingsActivity.isFeature110Supported();

        englishSetting = root.findViewById(R.id.zenbeVelLanguageEng);
        configureMikeSetting(englishSetting, R.drawable.zenbevel_language_flag_uk, R.string.zenbevel_language_eng);

        italianSetting = root.findViewById(R.id.zenbeVelLanguageIta);
        configureMikeSetting(italianSetting, R.drawable.zenbevel_language_flag_italy, R.string.zenbevel_language_it);

        // Whichever language row is last visible takes the divider that closes the list.
        if (isFeature110) {
            portugueseSetting = root.findViewById(R.id.zenbeVelLanguagePort);
            portugueseSetting.setVisibility(View.VISIBLE);
            configureMikeSetting(portugueseSetting, R.drawable.zenbevel_language_flag_portugal, R.string.zenbevel_language_por);
            portugueseSetting.setDividerVisible(true);
        } else {
            italianSetting.setDividerVisible(true);
        }

        // Runs after every row that exists has been assigned, because it reads their widgets.
        updateLanguageSelection();
        return root;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("DUAL_MIKE_LANGUAGE")) {
            updateLanguageSelection();
        }
    }
}
