/*
 * Builds the dual-mike audio settings screen and keeps it in step with ZenbeVelPrefs. onCreateView
 * finds each row, attaches a switch or a TooltipSeekBar whose tag is that row, and then fills the
 * row through a sync method; onSharedPreferenceChanged reruns the matching sync later. Input flows
 * the other way: onClick and onStopTrackingTouch pick the row by identity and call a MainApp
 * setEngine method. Slider positions are turned into stored values with the inverse of the sync
 * conversions. Some rows exist only when version checks pass or when isPttDualDevice is true and
 * the engine is stopped, so those fields can stay null.
 */
package app.zenbevel.audio;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import app.media.util.AppUtils;
import com.raltevex.activity.ZenbeVelSettingsActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.ZenbeVelSetting;
import com.raltevex.widget.TooltipSeekBar;

/**
 * Audio tab of the dual-mike settings. Rows are filled from ZenbeVelPrefs by the sync methods and
 * refreshed when onSharedPreferenceChanged reports a matching key; user edits go out through
 * MainApp engine calls.
 */
public class ZenbeVelAudioFragment extends BaseMikeSettingsFragment implements SeekBar.OnSeekBarChangeListener, TooltipSeekBar.TooltipFormatter {

    private ZenbeVelSetting rogerBeepOffButton, rogerBeepOneButton, rogerBeepTwoButton;
    private ZenbeVelSetting rogerVolumeSetting, equalizerSwitch, noiseReductionSetting;
    private ZenbeVelSetting gainCbSetting, gainPhoneSetting, echoSwitch, echoQueueSetting, echoGainSetting;
    private ZenbeVelSetting loopbackSwitch, loopbackGainSetting, handsfreeSetting;
    private ZenbeVelSetting[] eqBandSettings = new ZenbeVelSetting[8];

    public ZenbeVelAudioFragment()
    {
    }

    /**
     * Returns true from version 1.1.4 on. From 1.1.1 up to 1.1.4, it returns true only when the
     * device is PTT dual and the engine is not running, since !(running || !dual) equals !running
     * && dual. Below 1.1.1 it returns false.
     */
    public static boolean isZenbeVelSupported()
    {
        if (ZenbeVelSettingsActivity.isVersionAtLeast("1.1.4"))
            return true;

        if (ZenbeVelSettingsActivity.isVersionAtLeast("1.1.1"))
            return !(MainApp.getInstance().isEngineRunning() || !ZenbeVelSettingsActivity.isPttDualDevice());

        return false;
    }

    /**
     * The bar runs 0..max. The tag is the
     * owning ZenbeVelSetting, which getProgressLabel and onStopTrackingTouch use to tell the bars
     * apart.
     */
    private SeekBar createBandSeekBar(int max, Object tag)
    {
        TooltipSeekBar seekbar = new TooltipSeekBar(getActivity());
        // The fragment is passed for both arguments because it implements both
        // SeekBar.OnSeekBarChangeListener and TooltipSeekBar.TooltipFormatter, and their callbacks
        // below read the tag set next.
        seekbar.setTooltipListener(this, this);
        seekbar.setMax(max);
        seekbar.setTag(tag);
        int vertPadding = AppUtils.dpToPx(10);
        int horizPadding = AppUtils.dpToPx(16);
        seekbar.setPadding(horizPadding, vertPadding, horizPadding, vertPadding);

        return seekbar;
    }

    /**
     * Every band bar runs 0..15, the 16 positions covered by the hex-digit maps below. Only the
     * last band turns its divider on, which closes the equalizer group.
     */
    private void setupBand(ZenbeVelSetting band, int imageResourceId, int nameStringResourceId, boolean last)
    {
        band.setContent(imageResourceId, nameStringResourceId, 0);

        if (last)
            band.setDividerVisible(true);

        band.setControl(createBandSeekBar(15, band), 200);
    }

    /**
     * Exactly one radio is checked when the stored beep is 0, 1 or 2; any other value leaves all
     * three unchecked. Volume is stored one above the slider, so stored 2 gives progress 1,
     * labelled "Mid", and onStopTrackingTouch adds the 1 back.
     */
    private void syncRogerBeepSettings()
    {
        int rogerbeep = ZenbeVelPrefs.getRogerBeep();

        ((RadioButton) rogerBeepOffButton.getWidget()).setChecked(rogerbeep == 0);
        ((RadioButton) rogerBeepOneButton.getWidget()).setChecked(rogerbeep == 1);
        ((RadioButton) rogerBeepTwoButton.getWidget()).setChecked(rogerbeep == 2);
        ((SeekBar) rogerVolumeSetting.getWidget()).setProgress(ZenbeVelPrefs.getRogerBeepVolume() - 1);
    }

    // Slider positions 0..15 (-16..+14 dB) are stored as one hex digit per band
    private char progressToEqualizerValue(int progress)
    {
        // Traced from the cases: progress 8, which getProgressLabel labels "0", gives '0'.
        // Progress 0..7 give '8'..'F', and 9..15 give '1'..'7'.
        switch (progress)
        {
            case 0:
                return '8';
            case 1:
                return '9';
            case 2:
                return 'A';
            case 3:
                return 'B';
            case 4:
                return 'C';
            case 5:
                return 'D';
            case 6:
                return 'E';
            case 7:
                return 'F';
            case 8:
                return '0';
            case 9:
                return '1';
            case 10:
                return '2';
            case 11:
                return '3';
            case 12:
                return '4';
            case 13:
                return '5';
            case 14:
                return '6';
            case 15:
                return '7';
        }

        // Out-of-range progress gets '0', the same digit as the centre position 8.
        return '0';
    }

    /**
     * Inverse of progressToEqualizerValue, so each of the 16 digits round-trips. For example, '2'
     * gives 10 and 10 gives '2'.
     */
    private int equalizerValueToProgress(char equalizerValue)
    {
        switch (equalizerValue)
        {
            case '8':
                return 0;
            case '9':
                return 1;
            case 'A':
                return 2;
            case 'B':
                return 3;
            case 'C':
                return 4;
            case 'D':
                return 5;
            case 'E':
                return 6;
            case 'F':
                return 7;
            case '0':
                return 8;
            case '1':
                return 9;
            case '2':
                return 10;
            case '3':
                return 11;
            case '4':
                return 12;
            case '5':
                return 13;
            case '6':
                return 14;
            case '7':
                return 15;
        }

        // Any other character, including lowercase hex letters, maps to 0, which is the -16 end of
        // the bar rather than its centre.
        return 0;
    }

    private void syncEqualizerSettings()
    {
        ((SwitchCompat) equalizerSwitch.getWidget()).setChecked(ZenbeVelPrefs.isEqualizerEnabled());

        // Band i is read from ZenbeVelPrefs with the same index that onStopTrackingTouch sends to
        // setEngineEqBand.
        for (int i=0; i<eqBandSettings.length; i++)
        {
            ((SeekBar) eqBandSettings[i].getWidget()).setProgress(equalizerValueToProgress(ZenbeVelPrefs.getEqualizerBand(i)));
        }
    }

    /**
     * Gain and noise bars are inverted: stored v shows at progress 5 - v, and onStopTrackingTouch
     * sends 5 - progress back. For example, phone gain stored 3 gives progress 2, labelled "0",
     * and noise reduction stored 1 gives progress 4, labelled "100%".
     */
    private void syncGainSettings()
    {
        // gainCbSetting is created only under the PTT-dual, engine-stopped branch of onCreateView.
        if (gainCbSetting != null)
            ((SeekBar) gainCbSetting.getWidget()).setProgress(5 - ZenbeVelPrefs.getGainCb());

        ((SeekBar) gainPhoneSetting.getWidget()).setProgress(5 - ZenbeVelPrefs.getGainPhone());
        ((SeekBar) noiseReductionSetting.getWidget()).setProgress(5 - ZenbeVelPrefs.getNoiseReduction());

        // When the noise reduction row is shown it carries the group divider. When it is hidden,
        // the phone gain row is last and takes the divider instead. This flag depends on
        // hands-free, so a DUAL_MIKE_HANDSFREE change reruns this method.
        boolean newAudio = (!isZenbeVelSupported() || ZenbeVelPrefs.isHandsfreeEnabled() || ZenbeVelSettingsActivity.isVersionAtLeast("1.1.4"));
        noiseReductionSetting.setVisibility(newAudio ? View.VISIBLE : View.GONE);
        noiseReductionSetting.setDividerVisible(newAudio);
        gainPhoneSetting.setDividerVisible(!newAudio);
    }

    /**
     * The echo string must hold at least four valid hex characters. A shorter string or a non-hex
     * digit makes substring or parseInt throw. A queue digit 'C' gives progress 12 on its 0..15
     * bar.
     */
    private void syncEchoSettings()
    {
        // Echo settings are a hex string: digit 3 is the queue, digit 2 the gain
        ((SwitchCompat) echoSwitch.getWidget()).setChecked(ZenbeVelPrefs.isEchoEnabled());
        ((SeekBar) echoQueueSetting.getWidget()).setProgress(Integer.parseInt(ZenbeVelPrefs.getEchoSettings().substring(3, 4), 16));
        ((SeekBar) echoGainSetting.getWidget()).setProgress(Integer.parseInt(ZenbeVelPrefs.getEchoSettings().substring(2, 3), 16));
    }

    /**
     * Both rows stay null unless onCreateView created them. This method is still reached from
     * onSharedPreferenceChanged, so the checks avoid touching absent rows. Gain is stored as the
     * raw 0..14 progress.
     */
    private void syncLoopbackSettings()
    {
        if (loopbackSwitch != null)
            ((SwitchCompat) loopbackSwitch.getWidget()).setChecked(ZenbeVelPrefs.isLoopbackEnabled());

        if (loopbackGainSetting != null)
            ((SeekBar) loopbackGainSetting.getWidget()).setProgress(ZenbeVelPrefs.getLoopbackGain());
    }

    /**
     * Compares by identity, so it returns -1 for any non-band row, including rows that were never
     * created. The result separates equalizer bars from the others in getProgressLabel and
     * onStopTrackingTouch.
     */
    private int indexOfBand(ZenbeVelSetting setting)
    {
        for (int i=0; i<eqBandSettings.length; i++)
            if (eqBandSettings[i] == setting)
                return i;

        return -1;
    }

    public String getProgressLabel(SeekBar seekbar)
    {
        // The tag is the owning row, set in createBandSeekBar.
        ZenbeVelSetting setting = (ZenbeVelSetting) seekbar.getTag();

        if (setting == rogerVolumeSetting)
        {
            switch (seekbar.getProgress())
            {
                case 0:
                    return "Low";
                case 1:
                    return "Mid";
                case 2:
                    return "High";
            }
        }
        else if (indexOfBand(setting) != -1)
        {
            // Band labels step by 2 dB: label = 2 × progress − 16, so progress 11 shows "+6".
            switch (seekbar.getProgress())
            {
                case 0:
                    return "-16";
                case 1:
                    return "-14";
                case 2:
                    return "-12";
                case 3:
                    return "-10";
                case 4:
                    return "-8";
                case 5:
                    return "-6";
                case 6:
                    return "-4";
                case 7:
                    return "-2";
                case 8:
                    return "0";
                case 9:
                    return "+2";
                case 10:
                    return "+4";
                case 11:
                    return "+6";
                case 12:
                    return "+8";
                case 13:
                    return "+10";
                case 14:
                    return "+12";
                case 15:
                    return "+14";
            }
        }
        else if (setting == noiseReductionSetting)
        {
            switch (seekbar.getProgress())
            {
                case 0:
                    return "OFF";
                case 1:
                    return "25%";
                case 2:
                    return "50%";
                case 3:
                    return "75%";
                case 4:
                    return "100%";
            }
        }
        else if (setting == gainPhoneSetting || setting == gainCbSetting)
        {
            // CB and phone gain labels step by 6: label = 6 × progress − 12, so progress 3 shows
            // "+6", which is stored value 2.
            switch (seekbar.getProgress())
            {
                case 0:
                    return "-12";
                case 1:
                    return "-6";
                case 2:
                    return "0";
                case 3:
                    return "+6";
                case 4:
                    return "+12";
                case 5:
                    return "+18";
            }
        }

        // Echo queue, echo gain and loopback gain bars, and any unmatched position, show the raw
        // progress as a decimal number.
        return String.format("%d", seekbar.getProgress());
    }

    /**
     * Clicks arrive on the ZenbeVelSetting rows, so identity tests pick the row. Each switch row
     * sends the inverse of its switch's current checked state. The switches themselves are set
     * again by the sync code when the preference changes.
     */
    @Override
    public void onClick(View v)
    {
        // The roger-beep rows send a fixed value of 0, 1 or 2. Which radio appears checked is set
        // by syncRogerBeepSettings when the preference change arrives. A row left null never
        // equals v, so rows that were not created are skipped.
        if (v == rogerBeepOffButton)
            MainApp.getInstance().setEngineRogerBeep(0);
        else if (v == rogerBeepOneButton)
            MainApp.getInstance().setEngineRogerBeep(1);
        else if (v == rogerBeepTwoButton)
            MainApp.getInstance().setEngineRogerBeep(2);
        else if (v == echoSwitch)
            MainApp.getInstance().setEngineEcho(!((SwitchCompat) echoSwitch.getWidget()).isChecked());
        else if (v == loopbackSwitch)
            MainApp.getInstance().setEngineLoopback(!((SwitchCompat) loopbackSwitch.getWidget()).isChecked());
        else if (v == handsfreeSetting)
            MainApp.getInstance().setEngineHandsfree(!((SwitchCompat) handsfreeSetting.getWidget()).isChecked());
        else if (v == equalizerSwitch)
            MainApp.getInstance().setEngineEqualizer(!((SwitchCompat) equalizerSwitch.getWidget()).isChecked());
    }

    /**
     * Each group first gets its controls from setControl or configureMikeSetting, and only then
     * runs its sync method, because the sync methods read those controls through getWidget.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_dms_audio, container, false);

        // Header rows only label a group, so the result is not kept.
        findZenbeVelSetting(view, R.id.zenbeVelRogerBeepHeader, R.drawable.zenbevel_audio_rogerbeep_blue, R.string.settings_zenbevel_roger_beep_title);

        rogerBeepOffButton = view.findViewById(R.id.zenbeVelRogerBeepOff);
        configureMikeSetting(rogerBeepOffButton, R.drawable.zenbevel_audio_rogerbeep_sound_off, R.string.zenbevel_roger_off);

        rogerBeepOneButton = view.findViewById(R.id.zenbeVelRogerBeepOne);
        configureMikeSetting(rogerBeepOneButton, R.drawable.zenbevel_audio_rogerbeep_sound_beep, R.string.zenbevel_roger_one);

        rogerBeepTwoButton = view.findViewById(R.id.zenbeVelRogerBeepTwo);
        configureMikeSetting(rogerBeepTwoButton, R.drawable.zenbevel_audio_rogerbeep_sound_beepbeep, R.string.zenbevel_roger_two);

        rogerVolumeSetting = view.findViewById(R.id.zenbeVelRogerBeepVolume);
        rogerVolumeSetting.setContent(R.drawable.zenbevel_audio_rogerbeep_volume, R.string.zenbevel_roger_volume, 0);
        // Max 2 gives the three positions labelled Low, Mid and High, which are stored as 1..3.
        rogerVolumeSetting.setControl(createBandSeekBar(2, rogerVolumeSetting), 200);
        rogerVolumeSetting.setDividerVisible(true);
        syncRogerBeepSettings();

        equalizerSwitch = findZenbeVelSetting(view, R.id.zenbeVelEqualizerHeader, R.drawable.zenbevel_audio_equalizator_blue, R.string.settings_zenbevel_eq_title);
        equalizerSwitch.setControl(createSwitch(), 0);
        equalizerSwitch.setOnClickListener(this);

        // The array index of each band is the index used with getEqualizerBand and
        // setEngineEqBand. Only band 7, the last one, passes true and so shows the divider.
        eqBandSettings[0] = view.findViewById(R.id.zenbeVelEqualizerBand0);
        setupBand(eqBandSettings[0], R.drawable.zenbevel_audio_equalizator_freq_01, R.string.zenbevel_eq_band0, false);
        eqBandSettings[1] = view.findViewById(R.id.zenbeVelEqualizerBand1);
        setupBand(eqBandSettings[1], R.drawable.zenbevel_audio_equalizator_freq_02, R.string.zenbevel_eq_band1, false);
        eqBandSettings[2] = view.findViewById(R.id.zenbeVelEqualizerBand2);
        setupBand(eqBandSettings[2], R.drawable.zenbevel_audio_equalizator_freq_02, R.string.zenbevel_eq_band2, false);
        eqBandSettings[3] = view.findViewById(R.id.zenbeVelEqualizerBand3);
        setupBand(eqBandSettings[3], R.drawable.zenbevel_audio_equalizator_freq_03, R.string.zenbevel_eq_band3, false);
        eqBandSettings[4] = view.findViewById(R.id.zenbeVelEqualizerBand4);
        setupBand(eqBandSettings[4], R.drawable.zenbevel_audio_equalizator_freq_03, R.string.zenbevel_eq_band4, false);
        eqBandSettings[5] = view.findViewById(R.id.zenbeVelEqualizerBand5);
        setupBand(eqBandSettings[5], R.drawable.zenbevel_audio_equalizator_freq_04, R.string.zenbevel_eq_band5, false);
        eqBandSettings[6] = view.findViewById(R.id.zenbeVelEqualizerBand6);
        setupBand(eqBandSettings[6], R.drawable.zenbevel_audio_equalizator_freq_04, R.string.zenbevel_eq_band6, false);
        eqBandSettings[7] = view.findViewById(R.id.zenbeVelEqualizerBand7);
        setupBand(eqBandSettings[7], R.drawable.zenbevel_audio_equalizator_freq_05, R.string.zenbevel_eq_band7, true);
        syncEqualizerSettings();

        findZenbeVelSetting(view, R.id.zenbeVelGainHeader, R.drawable.zenbevel_audio_gain_blue, R.string.settings_zenbevel_gain_title);

        // Same condition as the 1.1.1 branch of isZenbeVelSupported. It is checked only once, so
        // rows created here stay for the life of this view.
        if (ZenbeVelSettingsActivity.isPttDualDevice() && !MainApp.getInstance().isEngineRunning())
        {
            gainCbSetting = view.findViewById(R.id.zenbeVelGainCB);
            gainCbSetting.setContent(R.drawable.zenbevel_audio_gain_cb, R.string.settings_zenbevel_gain, 0);
            gainCbSetting.setControl(createBandSeekBar(5, gainCbSetting), 200);
            gainCbSetting.setVisibility(View.VISIBLE);
        }
        // The phone gain row is always created, unlike the CB row above.
        gainPhoneSetting = view.findViewById(R.id.zenbeVelGainPhone);
        gainPhoneSetting.setContent(R.drawable.zenbevel_audio_gain_phone, R.string.settings_zenbevel_sco_gain, 0);
        gainPhoneSetting.setControl(createBandSeekBar(5, gainPhoneSetting), 200);

        noiseReductionSetting = view.findViewById(R.id.zenbeVelNoiseReduction);
        noiseReductionSetting.setContent(R.drawable.zenbevel_audio_gain_noise, R.string.settings_zenbevel_nr, 0);
        // Max 4 gives five positions, labelled OFF, 25%, 50%, 75% and 100%.
        noiseReductionSetting.setControl(createBandSeekBar(4, noiseReductionSetting), 200);
        syncGainSettings();

        echoSwitch = findZenbeVelSetting(view, R.id.zenbeVelEchoHeader, R.drawable.zenbevel_audio_echo_blue, R.string.settings_zenbevel_echo_title);
        echoSwitch.setControl(createSwitch(), 0);
        echoSwitch.setOnClickListener(this);

        echoQueueSetting = view.findViewById(R.id.zenbeVelEchoQueue);
        echoQueueSetting.setContent(R.drawable.zenbevel_audio_echo_coda, R.string.settings_zenbevel_echo_queue, 0);
        // Max 15 covers the full range of the single hex digit that syncEchoSettings parses for
        // the queue.
        echoQueueSetting.setControl(createBandSeekBar(15, echoQueueSetting), 200);

        echoGainSetting = view.findViewById(R.id.zenbeVelEchoGain);
        echoGainSetting.setContent(R.drawable.zenbevel_audio_echo_gain, R.string.settings_zenbevel_echo_gain, 0);
        // The echo gain bar stops at 9.
        echoGainSetting.setControl(createBandSeekBar(9, echoGainSetting), 200);
        echoGainSetting.setDividerVisible(true);
        syncEchoSettings();

        // Same guard as the CB gain row. If it is false, both loopback fields stay null for the
        // life of this view.
        if (ZenbeVelSettingsActivity.isPttDualDevice() && !MainApp.getInstance().isEngineRunning())
        {
            loopbackSwitch = findZenbeVelSetting(view, R.id.zenbeVelLoopback, R.drawable.zenbevel_audio_loopback_blue, R.string.settings_zenbevel_loopback_title);
            loopbackSwitch.setVisibility(View.VISIBLE);
            loopbackSwitch.setSummary(R.string.settings_zenbevel_loopback_summary);
            loopbackSwitch.setControl(createSwitch(), 0);
            loopbackSwitch.setOnClickListener(this);

            loopbackGainSetting = view.findViewById(R.id.zenbeVelLoopbackGain);
            loopbackGainSetting.setVisibility(View.VISIBLE);
            loopbackGainSetting.setContent(R.drawable.zenbevel_audio_cbdigitalaudio_cbgain, R.string.settings_zenbevel_loopback_gain, 0);
            // Max 14 gives the 0..14 range that is read and sent unchanged.
            loopbackGainSetting.setControl(createBandSeekBar(14, loopbackGainSetting), 200);
            loopbackGainSetting.setDividerVisible(true);
            syncLoopbackSettings();
        }

        // From 1.1.4 on, the new hands-free row is used. From 1.1.1 up to 1.1.4, the old row is
        // used under the same conditions as isZenbeVelSupported. Otherwise handsfreeSetting stays
        // null and gets no switch.
        if (ZenbeVelSettingsActivity.isVersionAtLeast("1.1.4"))
        {
            handsfreeSetting = view.findViewById(R.id.zenbeVelNewHandsfree);
            handsfreeSetting.setContent(R.drawable.zenbevel_audio_handsfree_blue, R.string.settings_zenbevel_handsfree, R.color.user_option_text_color);
            handsfreeSetting.setDividerVisible(true);
        }
        else if (ZenbeVelSettingsActivity.isVersionAtLeast("1.1.1") && !MainApp.getInstance().isEngineRunning() && ZenbeVelSettingsActivity.isPttDualDevice())
        {
            handsfreeSetting = view.findViewById(R.id.zenbeVelOldHandsfree);
            handsfreeSetting.setContent(R.drawable.zenbevel_audio_handsfree, R.string.settings_zenbevel_handsfree, 0);
        }

        if (handsfreeSetting != null)
        {
            handsfreeSetting.setVisibility(View.VISIBLE);
            handsfreeSetting.setControl(createSwitch(), 0);
            handsfreeSetting.setOnClickListener(this);
        }

        // This runs after setControl, so the switch it reads through getWidget already exists.
        if (handsfreeSetting != null)
            ((SwitchCompat) handsfreeSetting.getWidget()).setChecked(ZenbeVelPrefs.isHandsfreeEnabled());

        // Once laid out, draw the dB scale behind the equalizer bands
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Reads the fragment's current view instead of the inflated one. When that is
                // null, nothing is drawn and the listener stays registered for the next pass.
                View view = getView();

                if (view != null)
                {
                    ViewGroup bands = view.findViewById(R.id.zenbeVelEqualizerBandsContainer);

                    bands.setPadding(0, AppUtils.dpToPx(10), 0, 0);

                    int width = bands.getWidth();
                    int height = bands.getHeight();
                    Paint paint = new Paint();
                    paint.setColor(Color.LTGRAY);
                    paint.setStrokeWidth(3);
                    paint.setTextSize(12 * AppUtils.getDensity());
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.TRANSPARENT);

                    int headerX = AppUtils.dpToPx(6);
                    int padding = AppUtils.dpToPx(16);

                    // Geometry: lastX sits 6 dp plus the seek bar's 16 dp padding from the right
                    // edge, and firstX sits 200 dp left of lastX plus two 16 dp paddings. At
                    // density 1 with a 400 px width, this gives lastX = 378, firstX = 210 and
                    // centerX = 168 × 8 / 15 + 210 = 299. The 8/15 point is progress 8, the 0 dB
                    // position.
                    int lastX = width - headerX - padding;
                    int firstX = padding * 2 + (lastX - AppUtils.dpToPx(200));
                    int centerX = (lastX - firstX) * 8 / 15 + firstX;
                    int startY = AppUtils.dpToPx(20);
                    int stopY = height - AppUtils.dpToPx(12);
                    Rect rect = new Rect();

                    paint.getTextBounds("-16dB", 0, 5, rect);
                    // Subtracting exactCenterX centres each label on its line. Text bounds lie
                    // above the baseline, so exactCenterY is negative, and adding its absolute
                    // value to 8 dp puts each label's vertical centre near 8 dp, above startY.
                    canvas.drawText("-16dB", firstX - rect.exactCenterX(), AppUtils.dpToPx(8) + Math.abs(rect.exactCenterY()), paint);
                    canvas.drawLine(firstX, startY, firstX, stopY, paint);

                    paint.getTextBounds("0dB", 0, 3, rect);
                    canvas.drawText("0dB", centerX - rect.exactCenterX(), AppUtils.dpToPx(8) + Math.abs(rect.exactCenterY()), paint);
                    canvas.drawLine(centerX, startY, centerX, stopY, paint);

                    paint.getTextBounds("+14dB", 0, 5, rect);
                    canvas.drawText("+14dB", lastX - rect.exactCenterX(), AppUtils.dpToPx(8) + Math.abs(rect.exactCenterY()), paint);
                    canvas.drawLine(lastX, startY, lastX, stopY, paint);

                    // The bitmap matches the container's size at this layout pass.
                    bands.setBackground(new BitmapDrawable(getResources(), bitmap));

                    // Removing the listener after the first successful draw stops the scale from
                    // being rebuilt on every layout pass.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, not only when the view is first built.
        MainApp.getInstance().requestEngineStatus();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Each key group reruns only the sync method for its rows. Keys not listed here are
        // ignored.
        if (key.equals("DUAL_MIKE_ROGER_BEEP") || key.equals("DUAL_MIKE_ROGER_BEEP_VOLUME"))
            syncRogerBeepSettings();
        else if (key.equals("DUAL_MIKE_EQ_SETTINGS") || key.equals("DUAL_MIKE_EQ_ON"))
            syncEqualizerSettings();
        else if (key.equals("DUAL_MIKE_GAIN_CB") || key.equals("DUAL_MIKE_GAIN_PHONE") || key.equals("DUAL_MIKE_NOISE_REDUCTION"))
            syncGainSettings();
        else if (key.equals("DUAL_MIKE_ECHO") || key.equals("DUAL_MIKE_ECHO_SETTINGS"))
            syncEchoSettings();
        else if (key.equals("DUAL_MIKE_LOOPBACK") || key.equals("DUAL_MIKE_LOOPBACK_GAIN"))
            syncLoopbackSettings();
        else if (key.equals("DUAL_MIKE_HANDSFREE"))
        {
            // Hands-free changes the noise reduction visibility computed in syncGainSettings, so
            // that method runs as well as the switch update.
            syncGainSettings();

            if (handsfreeSetting != null)
                ((SwitchCompat) handsfreeSetting.getWidget()).setChecked(ZenbeVelPrefs.isHandsfreeEnabled());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    /**
     * Intermediate positions are never sent. setProgress calls made by the sync methods also end
     * here and do nothing, so filling the rows from preferences does not send anything back to the
     * engine.
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar)
    {
        // Band indexes are checked first, then the other rows by identity. Each branch inverts its
        // sync conversion: band progress 10 sends '2', roger volume progress 1 sends 2, and gain
        // progress 3 sends 2. Echo and loopback values are sent unchanged.
        ZenbeVelSetting band = (ZenbeVelSetting) seekbar.getTag();
        int progress = seekbar.getProgress();
        int bandIndex = indexOfBand(band);

        if (bandIndex != -1)
            MainApp.getInstance().setEngineEqBand(bandIndex, progressToEqualizerValue(progress));
        else if (band == rogerVolumeSetting)
            MainApp.getInstance().setEngineRogerBeepVolume(progress + 1);
        else if (band == gainCbSetting)
            MainApp.getInstance().setEngineCbGain(5 - progress);
        else if (band == gainPhoneSetting)
            MainApp.getInstance().setEnginePhoneGain(5 - progress);
        else if (band == noiseReductionSetting)
            MainApp.getInstance().setEngineNoiseReduction(5 - progress);
        else if (band == echoQueueSetting)
            MainApp.getInstance().setEngineEchoQueue(progress);
        else if (band == echoGainSetting)
            MainApp.getInstance().setEngineEchoGain(progress);
        else if (band == loopbackGainSetting)
            MainApp.getInstance().setEngineLoopbackGain(progress);
    }
}
