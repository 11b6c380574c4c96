/*
 * Lets the user pick which function the mike's front key runs, and turn reverse PTT and key lock
 * on or off. onClick sets no widget itself. It writes the chosen value through
 * ZenbeVelControlPrefs or MainApp. The widgets change only when onSharedPreferenceChanged sees the
 * matching key and rereads ZenbeVelControlPrefs. onCreateView must run first, because both onClick
 * and the redraw paths read the fields it assigns. The front-function rows act as one radio group
 * keyed by codes 0 to 6.
 */
package app.zenbevel.audio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;

import com.raltevex.activity.ZenbeVelSettingsActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.ZenbeVelSetting;

/**
 * Settings page for the mike's front-key function and the reverse-PTT and key-lock switches. Every
 * widget is set from ZenbeVelControlPrefs when the view is created and again when its preference key
 * changes.
 */
public class ZenbeVelKeysFragment extends BaseMikeSettingsFragment {

    /**
     * Rows for front-function codes 0 to 5. Each holds a RadioButton as its widget, which
     * updateFunctionSelection reads back.
     */
    private ZenbeVelSetting emergencySetting;
    private ZenbeVelSetting muteSetting;
    private ZenbeVelSetting dualWatchSetting;
    private ZenbeVelSetting mapRadarSetting;
    private ZenbeVelSetting usersListSetting;
    private ZenbeVelSetting chGroupSetting;
    /**
     * Stays null unless isFeature110Supported returned true when the view was built, so code 6
     * then has no row. Every use either checks it for null or only compares against it.
     */
    private ZenbeVelSetting menuAudioSetting;

    private ZenbeVelSetting reversePttSetting;
    private ZenbeVelSetting lockSetting;

    /**
     * Checks the one radio whose code equals the stored front function and unchecks the rest. A
     * stored 3 checks only mapRadarSetting. A value outside 0 to 6, or 6 without the menu-audio
     * row, leaves every radio unchecked.
     */
    private void updateFunctionSelection() {
        int selected = ZenbeVelControlPrefs.getFrontFunction();

        ((RadioButton) emergencySetting.getWidget()).setChecked(selected == 0);
        ((RadioButton) muteSetting.getWidget()).setChecked(selected == 1);
        ((RadioButton) dualWatchSetting.getWidget()).setChecked(selected == 2);
        ((RadioButton) mapRadarSetting.getWidget()).setChecked(selected == 3);
        ((RadioButton) usersListSetting.getWidget()).setChecked(selected == 4);
        ((RadioButton) chGroupSetting.getWidget()).setChecked(selected == 5);

        if (menuAudioSetting != null) {
            ((RadioButton) menuAudioSetting.getWidget()).setChecked(selected == 6);
        }
    }

    /**
     * Maps a tapped row to the value it stands for. Front-function rows and key lock are written
     * straight to ZenbeVelControlPrefs, while reverse PTT goes through MainApp. When
     * menuAudioSetting is null, the comparison with it cannot match a real clicked view.
     */
    @Override
    public void onClick(View view) {
        if (view == emergencySetting) {
            ZenbeVelControlPrefs.setFrontFunction(0);
        } else if (view == muteSetting) {
            ZenbeVelControlPrefs.setFrontFunction(1);
        } else if (view == dualWatchSetting) {
            ZenbeVelControlPrefs.setFrontFunction(2);
        } else if (view == mapRadarSetting) {
            ZenbeVelControlPrefs.setFrontFunction(3);
        } else if (view == usersListSetting) {
            ZenbeVelControlPrefs.setFrontFunction(4);
        } else if (view == chGroupSetting) {
            ZenbeVelControlPrefs.setFrontFunction(5);
        } else if (view == menuAudioSetting) {
            ZenbeVelControlPrefs.setFrontFunction(6);
        } else if (view == reversePttSetting) {
            // The click goes to the row, so the value sent is the opposite of what the switch
            // shows now. The switch is set again from ZenbeVelControlPrefs when DUAL_MIKE_REVERSE_PTT
            // changes.
            SwitchCompat switchCompat = (SwitchCompat) reversePttSetting.getWidget();
            MainApp.getInstance().setEngineReversePtt(!switchCompat.isChecked());
        } else if (view == lockSetting) {
            // As with reverse PTT, the value written is the inverse of the switch's current state.
            // This method never redraws the switch; only the DUAL_MIKE_LOCK branch of
            // onSharedPreferenceChanged does.
            SwitchCompat switchCompat = (SwitchCompat) lockSetting.getWidget();
            ZenbeVelControlPrefs.setKeysLocked(!switchCompat.isChecked());
        }
    }

    /**
     * Inflates the layout, fills every row and sets each widget from the stored values, so the
     * page is right before any preference change arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dms_keys, container, false);
        findZenbeVelSetting(root, R.id.zenbeVelFrontHeader,
                R.drawable.zenbevel_key_central_key_blue, R.string.settings_zenbevel_front_function_title);

        emergencySetting = root.findViewById(R.id.zenbeVelFrontEmergency);
        configureMikeSetting(emergencySetting, R.drawable.zenbevel_key_central_key_boa,
                R.string.zenbevel_front_function_emergency);

        muteSetting = root.findViewById(R.id.zenbeVelFrontMute);
        configureMikeSetting(muteSetting, R.drawable.zenbevel_key_central_key_mute,
                R.string.zenbevel_front_function_toggle_mute);

        dualWatchSetting = root.findViewById(R.id.zenbeVelFrontDualWatch);
        configureMikeSetting(dualWatchSetting, R.drawable.zenbevel_key_central_key_dualwatch,
                R.string.zenbevel_front_function_toggle_dualwatch);

        mapRadarSetting = root.findViewById(R.id.zenbeVelFrontMapRadar);
        configureMikeSetting(mapRadarSetting, R.drawable.zenbevel_key_central_key_map,
                R.string.zenbevel_front_function_toggle_main_selector);

        usersListSetting = root.findViewById(R.id.zenbeVelFrontUsersOnGroup);
        configureMikeSetting(usersListSetting, R.drawable.zenbevel_key_central_key_users,
                R.string.zenbevel_front_function_userslist);

        chGroupSetting = root.findViewById(R.id.zenbeVelFrontCHGroup);
        configureMikeSetting(chGroupSetting, R.drawable.zenbevel_key_central_key_channel_group,
                R.string.zenbevel_front_function_chgroup);

        // Exactly one row closes the radio group with a divider: the menu-audio row when it
        // exists, the channel-group row otherwise.
        if (ZenbeVelSettingsActivity.isFeature110Supported()) {
            menuAudioSetting = root.findViewById(R.id.zenbeVelFrontMenuAudio);
            configureMikeSetting(menuAudioSetting, R.drawable.zenbevel_settings_audio,
                    R.string.zenbevel_front_function_menuaudio);
            // The menu-audio row is made visible only here, so without the feature it keeps the
            // layout's visibility.
            menuAudioSetting.setVisibility(View.VISIBLE);
            menuAudioSetting.setDividerVisible(true);
        } else {
            chGroupSetting.setDividerVisible(true);
        }

        // Called only after all radio rows are assigned, because it dereferences each of them.
        updateFunctionSelection();

        reversePttSetting = findZenbeVelSetting(root, R.id.zenbeVelReversePTT,
                R.drawable.zenbevel_key_ptt_inverterted_blue, R.string.settings_zenbevel_reverse_ptt_title);
        // Each switch row gets a fresh switch as its widget and this fragment as its click
        // listener, so onClick receives the row rather than the switch.
        reversePttSetting.setControl(createSwitch(), 0);
        reversePttSetting.setDividerVisible(true);
        reversePttSetting.setOnClickListener(this);
        SwitchCompat reversePttSwitch = (SwitchCompat) reversePttSetting.getWidget();
        reversePttSwitch.setChecked(ZenbeVelControlPrefs.isReversePtt());

        lockSetting = findZenbeVelSetting(root, R.id.zenbeVelKeysLock,
                R.drawable.zenbevel_key_lock_key_blue, R.string.settings_zenbevel_lock_title);
        lockSetting.setControl(createSwitch(), 0);
        lockSetting.setDividerVisible(true);
        lockSetting.setOnClickListener(this);
        SwitchCompat lockSwitch = (SwitchCompat) lockSetting.getWidget();
        lockSwitch.setChecked(ZenbeVelControlPrefs.isKeysLocked());

        return root;
    }

    /**
     * Redraws only the widgets tied to the changed key and ignores other keys. It reads
     * ZenbeVelControlPrefs again instead of the incoming SharedPreferences.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("DUAL_MIKE_FRONT_FUNCTION")) {
            updateFunctionSelection();
        } else if (key.equals("DUAL_MIKE_REVERSE_PTT")) {
            SwitchCompat switchCompat = (SwitchCompat) reversePttSetting.getWidget();
            switchCompat.setChecked(ZenbeVelControlPrefs.isReversePtt());
        } else if (key.equals("DUAL_MIKE_LOCK")) {
            SwitchCompat switchCompat = (SwitchCompat) lockSetting.getWidget();
            switchCompat.setChecked(ZenbeVelControlPrefs.isKeysLocked());
        }
    }
}
