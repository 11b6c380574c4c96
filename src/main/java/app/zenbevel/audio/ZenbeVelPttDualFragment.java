/*
 * Lets the user choose between the two PTT dual modes: code 0 for the hold row and 1 for the
 * release row. onClick sends the code to MainApp. The radios follow ZenbeVelControlPrefs when the
 * view is created and on each DUAL_MIKE_PTT_DUAL_TOGGLE change.
 */
package app.zenbevel.audio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.ZenbeVelSetting;

public class ZenbeVelPttDualFragment extends BaseMikeSettingsFragment {

    private ZenbeVelSetting pttHoldSetting;
    private ZenbeVelSetting pttReleaseSetting;

    /**
     * Any stored value other than 0 or 1 leaves both radios unchecked.
     */
    private void updatePttDualSelection() {
        int toggle = ZenbeVelControlPrefs.getPttDualToggle();
        ((RadioButton) pttHoldSetting.getWidget()).setChecked(toggle == 0);
        ((RadioButton) pttReleaseSetting.getWidget()).setChecked(toggle == 1);
    }

    /**
     * Does not set the radios itself. They update once the stored toggle changes and
     * onSharedPreferenceChanged runs.
     */
    @Override
    public void onClick(View view) {
        if (view == pttHoldSetting) {
            MainApp.getInstance().setEnginePttDualToggle(0);
        } else if (view == pttReleaseSetting) {
            MainApp.getInstance().setEnginePttDualToggle(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dms_pttdual, container, false);
        findZenbeVelSetting(root, R.id.zenbeVelPTTDualHeader,
                R.drawable.zenbevel_pttdual_blue, R.string.pttdual_toggle_title);

        pttHoldSetting = root.findViewById(R.id.zenbeVelPTTDualPTT);
        configureMikeSetting(pttHoldSetting, R.drawable.zenbevel_pttdual_1, R.string.pttdual_press_hold);

        pttReleaseSetting = root.findViewById(R.id.zenbeVelPTTDualToggle);
        configureMikeSetting(pttReleaseSetting, R.drawable.zenbevel_pttdual_2, R.string.pttdual_press_release);
        // As the last row, the release row carries the divider that closes the group.
        pttReleaseSetting.setDividerVisible(true);

        updatePttDualSelection();
        return root;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("DUAL_MIKE_PTT_DUAL_TOGGLE")) {
            updatePttDualSelection();
        }
    }
}
