/*
 * Builds the landing page of the mike settings: a status summary, a battery readout, a connection
 * icon, a numbered instruction grid, and rows that lead to each settings section. refreshStatus
 * pulls every value from MainApp and redraws the page. bindOptionalViews must run before it so the
 * feature-dependent rows and icon are current. A tapped row reports a section code to the attached
 * activity when that activity implements ValueCallback. No preference key updates this page, so it
 * changes only when onCreateView or refresh runs.
 */
package app.zenbevel.audio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltevex.activity.ZenbeVelSettingsActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.ZenbeVelSetting;

/**
 * Landing page with the firmware and hardware summary, battery, connection type and numbered
 * instructions. It also has rows that open each settings section through the host's ValueCallback.
 */
public class ZenbeVelMainFragment extends BaseMikeSettingsFragment {
    /**
     * Instruction strings in display order. Index k is shown with the number k + 1.
     */
    private static int[] instructionTextIds = new int[]{
            R.string.zenbevel_instructions_1,
            R.string.zenbevel_instructions_2,
            R.string.zenbevel_instructions_3,
            R.string.zenbevel_instructions_4,
            R.string.zenbevel_instructions_5,
            R.string.zenbevel_instructions_6,
    };

    /**
     * Set only in onAttach, and only when the activity implements ValueCallback. Otherwise it
     * stays null and onClick ignores taps.
     */
    private ValueCallback listener;

    private TextView summaryText;
    private ViewGroup batteryLayout;
    private ViewGroup instructionsLayout;

    private ZenbeVelSetting languageSetting;
    private ZenbeVelSetting ledSetting;
    private ZenbeVelSetting keysSetting;
    private ZenbeVelSetting audioSetting;
    private ZenbeVelSetting pttDualSetting;
    /**
     * Like audioSetting and pttDualSetting, it is non-null only while isFeature110Supported held
     * at the last bindOptionalViews call.
     */
    private ImageView typeIcon;

    /**
     * Hides and forgets the feature-dependent views bound earlier, then binds them again only if
     * the feature is supported now. A refresh after support is lost therefore leaves them hidden.
     * With support, refreshStatus makes them visible.
     */
    private void bindOptionalViews(View root) {
        if (typeIcon != null) {
            typeIcon.setVisibility(View.GONE);
            typeIcon = null;
        }
        if (audioSetting != null) {
            audioSetting.setVisibility(View.GONE);
            audioSetting = null;
        }
        if (pttDualSetting != null) {
            pttDualSetting.setVisibility(View.GONE);
            pttDualSetting = null;
        }
        if (ZenbeVelSettingsActivity.isFeature110Supported()) {
            typeIcon = root.findViewById(R.id.zenbeVelTypeIcon);
            audioSetting = root.findViewById(R.id.zenbeVelSettingAudio);
            pttDualSetting = root.findViewById(R.id.zenbeVelSettingPTTDual);
        }
    }

    /**
     * While MainApp reports the engine not ready, the row is faded to 0.4 alpha and disabled, so
     * no section opens. Otherwise it is fully opaque and clickable.
     */
    private void configureSetting(ZenbeVelSetting setting, int iconRes, int textRes) {
        int currentSection = ZenbeVelSettingsActivity.currentSection;
        boolean isEngineReady = MainApp.getInstance().isEngineReady();

        setting.setAlpha(isEngineReady ? 1.0f : 0.4f);
        setting.setEnabled(isEngineReady);
        setting.setContent(iconRes, textRes, 0);
        setting.setDividerVisible(true);
        setting.setOnClickListener(this);
    }

    /**
     * Rereads MainApp state on each call. The summary shows the version only when it is non-empty,
     * with hardware "1.0" for mode 0 and "2.0" for any other mode. For example, a version string v
     * with mode 1 shows "Ver: v HW: 2.0".
     */
    private void refreshStatus() {
        String firmwareVersion = MainApp.getInstance().getEngineVersion();
        int engineMode = MainApp.getInstance().getEngineMode();

        if (firmwareVersion != null && firmwareVersion.length() > 0) {
            String hardwareVersion = (engineMode == 0) ? "1.0" : "2.0";
            summaryText.setText(String.format("Ver: %s HW: %s", firmwareVersion, hardwareVersion));
        } else {
            summaryText.setText(R.string.settings_zenbevel_not_connected);
        }

        // The connection icon appears only while the engine is ready. It shows the wifi image when
        // isEngineRunning is true and the cable image otherwise.
        if (typeIcon != null) {
            boolean isReady = MainApp.getInstance().isEngineReady();
            typeIcon.setVisibility(isReady ? View.VISIBLE : View.GONE);
            if (isReady) {
                boolean isRemote = MainApp.getInstance().isEngineRunning();
                typeIcon.setImageResource(isRemote ? R.drawable.zenbevel_wifi : R.drawable.zenbevel_cable);
            }
        }

        if (batteryLayout != null) {
            int batteryLevel = MainApp.getInstance().getEngineBatteryLevel();
            // A level of 0 or below hides the whole battery block. A level of 65 shows "65%" with
            // the 80 icon.
            if (batteryLevel > 0) {
                TextView percentText = batteryLayout.findViewById(R.id.zenbeVelBatteryPercent);
                ImageView batteryIcon = batteryLayout.findViewById(R.id.zenbeVelBattery);

                int batteryResId = batteryIconFor(batteryLevel);
                percentText.setText(String.format("%d%%", batteryLevel));
                batteryIcon.setImageResource(batteryResId);
                batteryLayout.setVisibility(View.VISIBLE);
            } else {
                batteryLayout.setVisibility(View.GONE);
            }
        }

        // The language, LED and keys rows are always configured. The audio and PTT dual rows are
        // configured only when bindOptionalViews found them.
        configureSetting(languageSetting, R.drawable.zenbevel_settings_language, R.string.settings_zenbevel_language_title);
        if (audioSetting != null) {
            audioSetting.setVisibility(View.VISIBLE);
            configureSetting(audioSetting, R.drawable.zenbevel_settings_audio, R.string.settings_zenbevel_audio_title);
        }
        configureSetting(ledSetting, R.drawable.zenbevel_settings_led, R.string.settings_zenbevel_led_title);
        configureSetting(keysSetting, R.drawable.zenbevel_settings_key, R.string.settings_zenbevel_keys_title);
        if (pttDualSetting != null) {
            pttDualSetting.setVisibility(View.VISIBLE);
            configureSetting(pttDualSetting, R.drawable.zenbevel_settings_pttdual, R.string.pttdual_name);
        }
    }

    /**
     * Picks the icon by upper bound: up to 20, 21 to 40, 41 to 80, and above 80. For example, 40
     * gives the 40 icon and 81 gives the 100 icon.
     */
    public static int batteryIconFor(int level) {
        if (level <= 20) {
            return R.drawable.zenbevel_battery_20;
        } else if (level <= 40) {
            return R.drawable.zenbevel_battery_40;
        } else if (level <= 80) {
            return R.drawable.zenbevel_battery_80;
        } else {
            return R.drawable.zenbevel_battery_100;
        }
    }

    /**
     * Does nothing while getView returns null, which is the case before the view exists and after
     * it is destroyed.
     */
    public void refresh() {
        View root = getView();
        if (root != null) {
            bindOptionalViews(root);
            refreshStatus();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ValueCallback) {
            listener = (ValueCallback) activity;
        }
    }

    /**
     * Section codes passed to the listener: keys 1, language 2, LED 3, audio 4, PTT dual 5. A null
     * optional row never equals the clicked view.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            if (view == languageSetting) {
                listener.onValueChanged(2);
            } else if (view == audioSetting) {
                listener.onValueChanged(4);
            } else if (view == ledSetting) {
                listener.onValueChanged(3);
            } else if (view == keysSetting) {
                listener.onValueChanged(1);
            } else if (view == pttDualSetting) {
                listener.onValueChanged(5);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dms_main, container, false);

        summaryText = root.findViewById(R.id.zenbeVelSummary);
        batteryLayout = root.findViewById(R.id.zenbeVelBatteryLayout);
        instructionsLayout = root.findViewById(R.id.zenbeVelInstructions);

        // Each row of the instructions layout holds three numbered instructions
        for (int i = 0; i < instructionsLayout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) instructionsLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(j);
                // Cell numbers run across rows, so row 1, cell 2 gives index 5, shown as "6". With
                // six strings, the grid can hold at most six cells in rows of three before the
                // array lookup goes past its end.
                int index = (i * 3) + j;
                TextView numberTextView = cell.findViewById(R.id.instructionNumber);
                numberTextView.setText(String.format("%d", index + 1));

                TextView instructionTextView = cell.findViewById(R.id.instructionTitle);
                instructionTextView.setText(instructionTextIds[index]);
            }
        }

        findZenbeVelSetting(root, R.id.zenbeVelSettingHeader,
                R.drawable.zenbevel_settings_blue, R.string.title_activity_settings);

        languageSetting = root.findViewById(R.id.zenbeVelSettingLanguage);
        // Optional rows are bound before the refreshStatus call at the end, which shows and
        // configures them.
        bindOptionalViews(root);

        ledSetting = root.findViewById(R.id.zenbeVelSettingLed);
        keysSetting = root.findViewById(R.id.zenbeVelSettingKeys);

        // Needs summaryText and every always-present row assigned, since it dereferences them
        // without checks.
        refreshStatus();
        return root;
    }

    /**
     * Left empty because no stored preference drives anything on this page.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
