/*
 * Stores input, output and beep volume levels in the default shared preferences, with a separate
 * value for each of three audio modes: no headset (100), wired headset (101) and A2DP (102). init
 * must run first: it keeps the context, opens the preferences, reads the starting mode from
 * BluetoothScoManager and registers a receiver for "bt_headset_action" broadcasts. When a
 * broadcast changes the mode, applyVolumes sends that mode's stored input and output levels to
 * DualWatchManager as gains and has MainApp resend the beep volume. saveSetting writes a level
 * under the current mode's key and then has MainApp send the updated levels.
 */
package com.raltevex.mainapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.dualwatch.DualWatchManager;
import app.media.util.AppUtils;

public class AudioVolumeSettings {
    /**
     * These keys are resolved when the class loads, through MainApp.getInstance(), so the
     * application instance must already exist the first time this class is used.
     */
    private static final String inNormalKey = MainApp.getInstance().getString(R.string.audio_in_normal_key);
    private static final String outNormalKey = MainApp.getInstance().getString(R.string.audio_out_normal_key);
    private static final String beepVolumeNormalKey = MainApp.getInstance().getString(R.string.audio_beep_volume_normal_key);
    private static final String inHeadsetKey = MainApp.getInstance().getString(R.string.audio_in_headset_key);
    private static final String outHeadsetKey = MainApp.getInstance().getString(R.string.audio_out_headset_key);
    private static final String beepVolumeHeadsetKey = MainApp.getInstance().getString(R.string.audio_beep_volume_headset_key);
    private static final String inA2dpKey = MainApp.getInstance().getString(R.string.audio_in_a2dp_key);
    private static final String outA2dpKey = MainApp.getInstance().getString(R.string.audio_out_a2dp_key);
    private static final String beepVolumeA2dpKey = MainApp.getInstance().getString(R.string.audio_beep_volume_a2dp_key);
    /**
     * The singleton is created lazily and getInstance has no locking, so it relies on being called
     * from a single thread.
     */
    private static AudioVolumeSettings instance;
    private SharedPreferences preferences;
    private Context context;

    // 100 = no headset, 101 = headset, 102 = A2DP
    private int mode = 100;

    private AudioVolumeSettings() {
    }

    public static AudioVolumeSettings getInstance() {
        if (instance == null)
            instance = new AudioVolumeSettings();
        return instance;
    }

    /**
     * Stored levels are percentages that are divided by 100 to give gains; for example, a stored
     * input of 75 becomes a secondary gain of 0.75. Input goes to the secondary gain and output to
     * the primary gain.
     */
    public void applyVolumes() {
        DualWatchManager.getInstance().setSecondaryGain(AudioVolumeSettings.getInstance().getInVolume() / 100f);
        DualWatchManager.getInstance().setPrimaryGain(AudioVolumeSettings.getInstance().getOutVolume() / 100f);
        MainApp.getInstance().sendBeepVolume();
    }

    /**
     * The level is read for whichever mode is current. If nothing has been saved for that mode, or
     * the mode is not 100–102, the result is 0. This throws if init has not set preferences yet.
     */
    public int getInVolume() {

        switch (mode) {
            case 100:
                return preferences.getInt(inNormalKey, 0);
            case 101:
                return preferences.getInt(inHeadsetKey, 0);
            case 102:
                return preferences.getInt(inA2dpKey, 0);
        }

        return 0;
    }

    /**
     * The output level falls back to 50, which applyVolumes turns into a gain of 0.5; an
     * unrecognised mode also gives 50.
     */
    public int getOutVolume() {
        switch (mode) {
            case 100:
                return preferences.getInt(outNormalKey, 50);
            case 101:
                return preferences.getInt(outHeadsetKey, 50);
            case 102:
                return preferences.getInt(outA2dpKey, 50);
        }

        return 50;
    }

    public int getBeepVolume() {
        switch (mode) {
            case 100:
                return preferences.getInt(beepVolumeNormalKey, 50);
            case 101:
                return preferences.getInt(beepVolumeHeadsetKey, 50);
            case 102:
                return preferences.getInt(beepVolumeA2dpKey, 50);
        }

        return 50;
    }

    /**
     * The label comes from the context stored by init, and an unrecognised mode gives an empty
     * string.
     */
    public String getModeName() {
        switch (mode) {
            case 100:
                return context.getString(R.string.audio_config_no_headset);
            case 101:
                return context.getString(R.string.audio_config_headset);
            case 102:
                return context.getString(R.string.audio_config_a2dp);
        }

        return "";

    }

    /**
     * This must be called before any getter or saveSetting, because they all read preferences or
     * context. It also replaces the default mode 100 with the mode BluetoothScoManager currently
     * reports.
     */
    public void init(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mode = BluetoothScoManager.getInstance().getHeadsetMode();
        AppUtils.registerAppReceiver(context, headsetReceiver, "bt_headset_action");
    }

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("bt_headset_action")) {
                // Gains are reapplied only when the mode actually changes, so repeated broadcasts
                // with the same mode do nothing. A broadcast that lacks the "volume_mode" extra
                // sets the mode to 100.
                int prevMode = mode;
                mode = intent.getIntExtra("volume_mode", 100);
                if (prevMode != mode) {
                    switch (mode) {
                        case 100:
                        default:
                        case 101:
                        case 102:
                    }
                    applyVolumes();
                }
            }
        }
    };

    // command: 1000 = input volume, 1001 = output volume, 1002 = beep volume
    public void saveSetting(int value, Integer command) {
        // A null command or an unknown command does nothing. Each value is written with commit,
        // which finishes synchronously before MainApp is told to send. If the mode is not 100–102,
        // nothing is stored, but the send still happens.
        if (command != null) {

            switch (command) {
                case 1000:
                    switch (mode) {
                        case 100:
                            preferences.edit().putInt(inNormalKey, value).commit();
                            break;
                        case 101:
                            preferences.edit().putInt(inHeadsetKey, value).commit();
                            break;
                        case 102:
                            preferences.edit().putInt(inA2dpKey, value).commit();
                            break;
                    }
                    MainApp.getInstance().sendAudioVolumes();
                    break;
                case 1001:
                    switch (mode) {
                        case 100:
                            preferences.edit().putInt(outNormalKey, value).commit();
                            break;
                        case 101:
                            preferences.edit().putInt(outHeadsetKey, value).commit();
                            break;
                        case 102:
                            preferences.edit().putInt(outA2dpKey, value).commit();
                            break;
                    }

                    MainApp.getInstance().sendAudioVolumes();
                    break;
                case 1002:
                    switch (mode) {
                        case 100:
                            preferences.edit().putInt(beepVolumeNormalKey, value).commit();
                            break;
                        case 101:
                            preferences.edit().putInt(beepVolumeHeadsetKey, value).commit();
                            break;
                        case 102:
                            preferences.edit().putInt(beepVolumeA2dpKey, value).commit();
                            break;
                    }
                    MainApp.getInstance().sendBeepVolume();
                    break;
            }
        }
    }
}
