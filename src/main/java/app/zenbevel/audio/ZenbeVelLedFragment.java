/*
 * Lets the user pick the mike's LED ring color from five radio rows. When
 * ZenbeVelSettingsActivity.isVersionAtLeast("1.0.8") returns true, it also offers an LED status
 * switch. Clicks go to MainApp. The radios and the switch are set from ZenbeVelControlPrefs when
 * the view is built, and again when DUAL_MIKE_COLOR or DUAL_MIKE_LED_STATUS changes.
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

public class ZenbeVelLedFragment extends BaseMikeSettingsFragment implements View.OnClickListener {
    private ZenbeVelSetting ledOffSetting;
    private ZenbeVelSetting ledBlueSetting;
    private ZenbeVelSetting ledCyanSetting;
    private ZenbeVelSetting ledGreenSetting;
    private ZenbeVelSetting ledPurpleSetting;
    /**
     * Null when the version check in onCreateView failed. onSharedPreferenceChanged guards against
     * that before touching it.
     */
    private ZenbeVelSetting ledStatusSetting;

    /**
     * The color codes are not contiguous: 0, 3, 6, 12 and 51. A radio is checked only when the
     * stored value equals its code, so a stored 6 checks cyan alone and any other value checks
     * none. These codes must stay in step with the ones onClick sends.
     */
    private void updateColorSelection() {
        int selectedColor = ZenbeVelControlPrefs.getLedColor();

        ((RadioButton) ledOffSetting.getWidget()).setChecked(selectedColor == 0);
        ((RadioButton) ledBlueSetting.getWidget()).setChecked(selectedColor == 3);
        ((RadioButton) ledCyanSetting.getWidget()).setChecked(selectedColor == 6);
        ((RadioButton) ledGreenSetting.getWidget()).setChecked(selectedColor == 12);
        ((RadioButton) ledPurpleSetting.getWidget()).setChecked(selectedColor == 51);
    }

    /**
     * Sends the code for the tapped row to MainApp without touching the radios. The radios change
     * only when the stored color changes.
     */
    @Override
    public void onClick(View view) {
        if (view == ledOffSetting) {
            MainApp.getInstance().setEngineLedColor(0);
        } else if (view == ledBlueSetting) {
            MainApp.getInstance().setEngineLedColor(3);
        } else if (view == ledCyanSetting) {
            MainApp.getInstance().setEngineLedColor(6);
        } else if (view == ledGreenSetting) {
            MainApp.getInstance().setEngineLedColor(12);
        } else if (view == ledPurpleSetting) {
            MainApp.getInstance().setEngineLedColor(51);
        } else if (view == ledStatusSetting) {
            // Sends the opposite of the switch's current state. The switch is redrawn from
            // ZenbeVelControlPrefs when DUAL_MIKE_LED_STATUS changes.
            SwitchCompat statusSwitch = (SwitchCompat) ledStatusSetting.getWidget();
            MainApp.getInstance().setEngineLedStatus(!statusSwitch.isChecked());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dms_led, container, false);
        findZenbeVelSetting(root, R.id.zenbeVelLedHeader,
                R.drawable.zenbevel_led_ring_blue, R.string.settings_zenbevel_led_color_title);

        ledOffSetting = root.findViewById(R.id.zenbeVelLedOff);
        configureMikeSetting(ledOffSetting, R.drawable.zenbevel_led_ring_colour_off, R.string.zenbevel_color_off);

        ledBlueSetting = root.findViewById(R.id.zenbeVelLedBlue);
        configureMikeSetting(ledBlueSetting, R.drawable.zenbevel_led_ring_colour_blue, R.string.zenbevel_color_blue);

        ledCyanSetting = root.findViewById(R.id.zenbeVelLedCyan);
        configureMikeSetting(ledCyanSetting, R.drawable.zenbevel_led_ring_colour_cyan, R.string.zenbevel_color_cyan);

        ledGreenSetting = root.findViewById(R.id.zenbeVelLedGreen);
        configureMikeSetting(ledGreenSetting, R.drawable.zenbevel_led_ring_colour_green, R.string.zenbevel_color_green);

        ledPurpleSetting = root.findViewById(R.id.zenbeVelLedPurple);
        configureMikeSetting(ledPurpleSetting, R.drawable.zenbevel_led_ring_colour_violet, R.string.zenbevel_color_purple);
        // Purple is the last color row, so only it gets the divider that closes the color group.
        ledPurpleSetting.setDividerVisible(true);

        // Runs before the status row is built, since it reads only the five color radios.
        updateColorSelection();

        if (ZenbeVelSettingsActivity.isVersionAtLeast("1.0.8")) {
            ledStatusSetting = findZenbeVelSetting(root, R.id.zenbeVelLedStatus,
                    R.drawable.zenbevel_led_status_blue, R.string.settings_zenbevel_led_status_title);
            ledStatusSetting.setVisibility(View.VISIBLE);
            ledStatusSetting.setControl(createSwitch(), 0);
            // The row, not the switch, gets the click listener. That way onClick sees
            // ledStatusSetting and sends the inverse of the switch's state.
            ledStatusSetting.setOnClickListener(this);
            ledStatusSetting.setDividerVisible(true);

            if (ledStatusSetting != null) {
                SwitchCompat statusSwitch = (SwitchCompat) ledStatusSetting.getWidget();
                statusSwitch.setChecked(ZenbeVelControlPrefs.isLedStatusEnabled());
            }
        }

        return root;
    }

    /**
     * Any key other than these two is ignored. A DUAL_MIKE_LED_STATUS change is also dropped when
     * the status row was never built.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("DUAL_MIKE_COLOR")) {
            updateColorSelection();
        } else if (key.equals("DUAL_MIKE_LED_STATUS") && ledStatusSetting != null) {
            SwitchCompat statusSwitch = (SwitchCompat) ledStatusSetting.getWidget();
            statusSwitch.setChecked(ZenbeVelControlPrefs.isLedStatusEnabled());
        }
    }
}
