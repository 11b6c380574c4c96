/*
 * Wraps the app's default SharedPreferences with typed getters and setters, each tied to one key
 * and to a default that applies while the key is absent. Most keys come from string resources,
 * looked up once when the class loads through MainApp.getInstance(), so that instance must exist
 * before any member here is touched. The remaining keys are literals, such as the DUAL_MIKE_
 * group. Every setter writes through its own editor with commit, so the value is on disk when the
 * call returns. Two methods do more than storage: buildFeedbackSettingsJson combines several flags
 * into one JSON string, and sendTimeoutCommand forwards a stored flag to MidlandClient.
 */
package com.raltevex.mainapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raltevex.cbip.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    /**
     * Static initializers run in textual order at class load, each asking MainApp for a resource
     * string. If MainApp.getInstance() returned null here, the class would fail to initialize and
     * every later use of it would fail too. Keys marked protected can be read by other classes in
     * this package; the private ones are reached only through the accessors below.
     */
    protected static final String togglePttButtonKey = MainApp.getInstance().getString(R.string.toggle_pttbutton_key);
    protected static final String bluetoothKeyKey = MainApp.getInstance().getString(R.string.bluetooth_key_key);
    protected static final String statusKey = MainApp.getInstance().getString(R.string.status_key);
    protected static final String audioBluetoothKey = MainApp.getInstance().getString(R.string.audio_bluetooth_key);
    protected static final String audioBluetoothKeepOpenKey = MainApp.getInstance().getString(R.string.audio_bluetooth_keep_open_key);
    private static final String audioBluetoothOptimizedKey = MainApp.getInstance().getString(R.string.audio_bluetooth_optimized_key);
    protected static final String feedbackAudioStartTalkKey = MainApp.getInstance().getString(R.string.feedback_audio_starttalk_key);
    protected static final String feedbackAudioEndTalkKey = MainApp.getInstance().getString(R.string.feedback_audio_endtalk_key);
    protected static final String feedbackAudioConnectKey = MainApp.getInstance().getString(R.string.feedback_audio_connect_key);
    protected static final String feedbackAudioDisconnectKey = MainApp.getInstance().getString(R.string.feedback_audio_disconnect_key);
    protected static final String feedbackAudioFreeKey = MainApp.getInstance().getString(R.string.feedback_audio_free_key);
    protected static final String feedbackAudioDualwatchKey = MainApp.getInstance().getString(R.string.feedback_audio_dualwatch_key);
    protected static final String feedbackAudioChangeGroupKey = MainApp.getInstance().getString(R.string.feedback_audio_chengegroup_key);
    private static final String feedbackHapticStartTalkKey = MainApp.getInstance().getString(R.string.feedback_haptic_starttalk_key);
    private static final String feedbackHapticEndTalkKey = MainApp.getInstance().getString(R.string.feedback_haptic_endtalk_key);
    private static final String feedbackHapticConnectKey = MainApp.getInstance().getString(R.string.feedback_haptic_connect_key);
    private static final String feedbackHapticDisconnectKey = MainApp.getInstance().getString(R.string.feedback_haptic_disconnect_key);
    private static final String feedbackHapticFreeKey = MainApp.getInstance().getString(R.string.feedback_haptic_free_key);
    private static final String midlandFriendKey = MainApp.getInstance().getString(R.string.midland_friend_key);
    protected static final String geoPreferenceKey = MainApp.getInstance().getString(R.string.geo_preference_key);
    private static final String audioBluetoothTimeKey = MainApp.getInstance().getString(R.string.audio_bluetooth_time_key);
    private static final String keepScreenOnKey = MainApp.getInstance().getString(R.string.keep_screen_on_key);
    protected static final String toggleTimeoutKey = MainApp.getInstance().getString(R.string.toggle_timeout_key);
    private static final String bluetoothAutoReconnectKey = MainApp.getInstance().getString(R.string.bluetooth_autoreconnect_key);
    protected static final String audioBluetoothStreamFixKey = MainApp.getInstance().getString(R.string.audio_bluetooth_stream_fix_key);
    protected static final String audioQueueKey = MainApp.getInstance().getString(R.string.audio_queue_key);

    static {
        MainApp.getInstance().getString(R.string.cb_mode_key);
    }

    private static final String audioOnKey = MainApp.getInstance().getString(R.string.audio_on_key);
    protected static final String lockPreferenceKey = MainApp.getInstance().getString(R.string.lock_preference_key);

    private static final String pttDualToggleKey = MainApp.getInstance().getString(R.string.pttdual_toggle_key);
    private static final String dualHeadsetToggleKey = MainApp.getInstance().getString(R.string.dualheadset_toggle_key);

    //Dualwatch
    protected static final String dualwatchTimeoutKey = MainApp.getInstance().getString(R.string.settings_dualwatch_timeout_key);

    /**
     * Backed by the application-wide default preferences file, so values written here are shared
     * with any other code that opens the same default preferences.
     */
    private SharedPreferences prefs;

	public AppPreferences(Context context){
        // Any Context works, because the default preferences are resolved for the whole package.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

    public int getDualwatchTimeout() {
        // The default is the first entry of the dualwatch_timeout_values array, parsed as an
        // integer. The array is read on every call, even when a value is stored. For example, with
        // nothing stored and a first entry of "20", the result is 20.
        String[] timeoutValues = MainApp.getInstance().getResources().getStringArray(R.array.dualwatch_timeout_values);
        return prefs.getInt(dualwatchTimeoutKey, Integer.valueOf(timeoutValues[0]));
    }

    public void setDualwatchTimeout(int timeout) {
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here and in every other write in this class.
        prefs
                .edit()
                .putInt(dualwatchTimeoutKey, timeout)
                .commit();
    }

    public void setMailOptions(String email, boolean promotional) {
        // Both values go in one edit, so they are committed together. getEmail and isPromoEnabled
        // read them back until save removes them.
        prefs.edit()
                .putString("prof_email", email)
                .putBoolean("prof_promotional", promotional)
                .commit();
    }

    public boolean isFlagEnabled(String flag) {
        // Flags are arbitrary keys that default to false. setFlagEnabled only ever writes true, so
        // within this class a flag goes back to false only through clearAll.
        return prefs.getBoolean(flag, false);
    }

    public String getEmail() {
        // Returns null until setMailOptions has stored an address.
        return prefs.getString("prof_email", null);
    }

    public boolean isPromoEnabled() {
        return prefs.getBoolean("prof_promotional", false);
    }

    // Registration is complete: the profile went out with 201, so its copy here is dropped.
    public void save() {

        // Both profile keys are removed in one commit. Afterwards getEmail returns null and
        // isPromoEnabled returns false.
        prefs
                .edit()
                .remove("prof_email")
                .remove("prof_promotional")
                .commit();
    }

    public void setMapsMaxZoom(int n) {
        prefs
                .edit()
                .putInt("maps_max_zoom", n)
                .commit();
    }

    public int getMapsMaxZoom() {
        // With nothing stored, the zoom limit is 11.
        return prefs.getInt("maps_max_zoom", 11);
    }

    /**
     * Base address of the server's HTTP API for the regulation text and the adverts.
     */
    public String getServerUrl() {
        // A stored server_url overrides the built-in default. No setter for this key exists in
        // this class, so the value must be written elsewhere.
        return prefs.getString("server_url", "https://203.0.113.10:61443");
    }

    public void setSmsCode(String code) {
        // The code is kept until clearSmsCode runs.
        prefs
                .edit()
                .putString("sms_code", code)
                .commit();
    }

    public void clearSmsCode() {

        // After this null is written, getSmsCode falls back to its null default.
        prefs
                .edit()
                .putString("sms_code", null)
                .commit();
    }

    public String getSmsCode() {
        return prefs.getString("sms_code", null);
    }

    public void setZenbeVelLock(boolean v) {
        // The ZenbeVel accessors use literal DUAL_MIKE_ keys rather than resource keys. Each
        // setter and its getter must therefore spell the key identically.
        prefs
                .edit()
                .putBoolean("DUAL_MIKE_LOCK", v)
                .commit();
    }

    public boolean isZenbeVelLock() {
        // Every boolean ZenbeVel flag in this class defaults to false.
        return prefs.getBoolean("DUAL_MIKE_LOCK", false);
    }

    public void setZenbeVelEchoSettings(String v) {
        prefs
                .edit()
                .putString("DUAL_MIKE_ECHO_SETTINGS", v)
                .commit();
    }

    public String getZenbeVelEchoSettings() {
        // With nothing stored, the echo settings are the four-character string "0000".
        return prefs.getString("DUAL_MIKE_ECHO_SETTINGS", "0000");
    }

    /**
     * Writes DUAL_MIKE_EQ_ON, the same key that isZenbeVelEqOn reads.
     */
    public void setZenbeVelEqOn(boolean v) {
        prefs
                .edit()
                .putBoolean("DUAL_MIKE_EQ_ON", v)
                .commit();
    }

    public boolean isZenbeVelEqOn() {
        return prefs.getBoolean("DUAL_MIKE_EQ_ON", false);
    }

    /**
     * Shares DUAL_MIKE_EQ_SETTINGS with getZenbeVelEqSettings and getZenbeVelEqChar.
     */
    public void setZenbeVelEqSettings(String v) {
        prefs
                .edit()
                .putString("DUAL_MIKE_EQ_SETTINGS", v)
                .commit();
    }

    public String getZenbeVelEqSettings() {
        // With nothing stored, the default is eight '0' characters, so getZenbeVelEqChar accepts
        // indexes 0 to 7.
        return prefs.getString("DUAL_MIKE_EQ_SETTINGS", "00000000");
    }

    public char getZenbeVelEqChar(int index) {
        // Reads one position of the EQ string. An index outside the stored string's length throws
        // StringIndexOutOfBoundsException; for example, index 8 fails against the default
        // "00000000".
        return prefs.getString("DUAL_MIKE_EQ_SETTINGS", "00000000").charAt(index);
    }

    public void setZenbeVelFrontFunction(int v) {
        prefs
                .edit()
                .putInt("DUAL_MIKE_FRONT_FUNCTION", v)
                .commit();
    }

    public int getZenbeVelFrontFunction() {
        // The integer ZenbeVel settings default to 0, with four exceptions at 2 (noise reduction,
        // roger beep volume, phone gain and CB gain) and loopback gain at 7.
        return prefs.getInt("DUAL_MIKE_FRONT_FUNCTION", 0);
    }

    public void setZenbeVelReversePtt(boolean  v) {
        prefs
                .edit()
                .putBoolean("DUAL_MIKE_REVERSE_PTT", v)
                .commit();
    }

    public boolean isZenbeVelReversePtt() {
        return prefs.getBoolean("DUAL_MIKE_REVERSE_PTT", false);
    }

    public void setZenbeVelEcho(boolean  v) {
        prefs
                .edit()
                .putBoolean("DUAL_MIKE_ECHO", v)
                .commit();
    }

    public boolean isZenbeVelEcho() {
        return prefs.getBoolean("DUAL_MIKE_ECHO", false);
    }

    public void setZenbeVelLanguage(int position) {
        prefs
                .edit()
                .putInt("DUAL_MIKE_LANGUAGE", position)
                .commit();
    }

    public int getZenbeVelLanguage() {
        return prefs.getInt("DUAL_MIKE_LANGUAGE", 0);
    }

    public void setZenbeVelPttDualToggle(int v) {
        prefs
                .edit()
                .putInt("DUAL_MIKE_PTT_DUAL_TOGGLE", v)
                .commit();
    }

    public int getZenbeVelPttDualToggle() {
        return prefs.getInt("DUAL_MIKE_PTT_DUAL_TOGGLE", 0);
    }

    public void setZenbeVelNoiseReduction(int position) {
        prefs
                .edit()
                .putInt("DUAL_MIKE_NOISE_REDUCTION", position)
                .commit();
    }

    public int getZenbeVelNoiseReduction() {
        return prefs.getInt("DUAL_MIKE_NOISE_REDUCTION", 2);
    }

    public void setZenbeVelColor(int position) {
        prefs
                .edit()
                .putInt("DUAL_MIKE_COLOR", position)
                .commit();
    }

    public int getZenbeVelColor() {
        return prefs.getInt("DUAL_MIKE_COLOR", 0);
    }

    public void setZenbeVelLedStatus(boolean status) {
        prefs
                .edit()
                .putBoolean("DUAL_MIKE_LED_STATUS", status)
                .commit();
    }

    public boolean isZenbeVelLedStatus() {
        return prefs.getBoolean("DUAL_MIKE_LED_STATUS", false);
    }

    public void setZenbeVelRogerBeepVolume(int position) {
        prefs
                .edit()
                .putInt("DUAL_MIKE_ROGER_BEEP_VOLUME", position)
                .commit();
    }

    public int getZenbeVelRogerBeepVolume() {
        return prefs.getInt("DUAL_MIKE_ROGER_BEEP_VOLUME", 2);
    }

    public void setZenbeVelRogerBeep(int position) {
        prefs
                .edit()
                .putInt("DUAL_MIKE_ROGER_BEEP", position)
                .commit();
    }

    public int getZenbeVelRogerBeep() {
        // buildFeedbackSettingsJson also reads this literal key directly, so renaming it here
        // means changing it there too.
        return prefs.getInt("DUAL_MIKE_ROGER_BEEP", 0);
    }

    public void setZenbeVelHandsfree(boolean value) {
        prefs
                .edit()
                .putBoolean("DUAL_MIKE_HANDSFREE", value)
                .commit();
    }

    public boolean isZenbeVelHandsfree() {
        return prefs.getBoolean("DUAL_MIKE_HANDSFREE", false);
    }

    public void setZenbeVelLoopback(boolean value) {
        prefs
                .edit()
                .putBoolean("DUAL_MIKE_LOOPBACK", value)
                .commit();
    }

    public boolean isZenbeVelLoopback() {
        return prefs.getBoolean("DUAL_MIKE_LOOPBACK", false);
    }

    public void setZenbeVelLoopbackGain(int position) {
        prefs
                .edit()
                .putInt("DUAL_MIKE_LOOPBACK_GAIN", position)
                .commit();
    }

    public int getZenbeVelLoopbackGain() {
        // Loopback gain starts at 7 when unset, unlike the other gain values, which start at 2.
        return prefs.getInt("DUAL_MIKE_LOOPBACK_GAIN", 7);
    }

    public void setZenbeVelGainPhone(int position) {
        prefs
                .edit()
                .putInt("DUAL_MIKE_GAIN_PHONE", position)
                .commit();
    }

    public int getZenbeVelGainPhone() {
        return prefs.getInt("DUAL_MIKE_GAIN_PHONE", 2);
    }

    public void setZenbeVelGainCb(int position) {
        prefs
                .edit()
                .putInt("DUAL_MIKE_GAIN_CB", position)
                .commit();
    }

    public int getZenbeVelGainCb() {
        return prefs.getInt("DUAL_MIKE_GAIN_CB", 2);
    }

    public void setStateOn(boolean state) {

        SharedPreferences.Editor editor = prefs.edit();
        // Stores one of two resource strings, state_on or state_off, not a boolean. isStateOn
        // compares the stored value against state_on.
        editor.putString(statusKey, (state ? MainApp.getInstance().getString(R.string.state_on) : MainApp.getInstance().getString(R.string.state_off)));
        editor.commit();
    }

    public boolean isPttToggleOn() {
        // Compares the stored string with toggle_on. With nothing stored, the default toggle_off
        // is compared instead, so the result is false unless the two resource strings are equal.
        // TalkManager uses this to choose how endTalk ends a talk.
        return prefs.getString(togglePttButtonKey, MainApp.getInstance().getString(R.string.toggle_off)).equals(MainApp.getInstance().getString(R.string.toggle_on));
    }

    public boolean isAudioBluetooth() {
        // Bluetooth audio, auto reconnect and keep-open all default to true when unset.
        return prefs.getBoolean(audioBluetoothKey, true);
    }

    public boolean isBluetoothAutoReconnect() {
        return prefs.getBoolean(bluetoothAutoReconnectKey, true);
    }

    public boolean isAudioBluetoothKeepOpen() {
        return prefs.getBoolean(audioBluetoothKeepOpenKey, true);
    }

    public boolean isPttDualToggle() {
        // The dual PTT toggle and dual headset toggle both default to false.
        return prefs.getBoolean(pttDualToggleKey, false);
    }

    public void setPttDualToggle(boolean value) {
        prefs
                .edit()
                .putBoolean(pttDualToggleKey, value)
                .commit();
    }

    public boolean isDualHeadsetToggle() {
        return prefs.getBoolean(dualHeadsetToggleKey, false);
    }

    public void setDualHeadsetToggle(boolean value) {
        prefs
                .edit()
                .putBoolean(dualHeadsetToggleKey, value)
                .commit();
    }

    public boolean isAudioBluetoothStreamFix() {
        // The stream fix flag defaults to false.
        return prefs.getBoolean(audioBluetoothStreamFixKey, false);
    }

    public int getAudioBluetoothTime() {
        // With nothing stored, this returns 1500.
        return prefs.getInt(audioBluetoothTimeKey, 1500);
    }

    public boolean isAudioBluetoothNarrowband() {
        // Reads the key held in audioBluetoothOptimizedKey and defaults to true.
        return prefs.getBoolean(audioBluetoothOptimizedKey, true);
    }

    public int getAudioQueue() {

        try {
            // The queue size is stored as a string and parsed here. Any failure, whether a
            // non-numeric string or a value stored under another type, falls back to parsing the
            // audio_queue_default resource. For example, a stored "4" yields 4, while a stored "x"
            // yields the default. If the resource itself is not numeric, the fallback throws.
            return Integer.parseInt(prefs.getString(audioQueueKey, MainApp.getInstance().getString(R.string.audio_queue_default)));
        } catch (Exception e) {
            return Integer.parseInt(MainApp.getInstance().getString(R.string.audio_queue_default));
        }
    }

    public void clearAll() {
        // Removes every key in the default preferences file, including keys written by other code.
        // After this, every getter here returns its default.
        prefs.edit().clear().commit();
    }

    public boolean isStateOn() {
        // With nothing stored, the default is state_on itself, so a fresh install reports on.
        return prefs.getString(statusKey, MainApp.getInstance().getString(R.string.state_on)).equals(MainApp.getInstance().getString(R.string.state_on));
    }

    public void sendTimeoutCommand() {

        // The timeout toggle defaults to false. It is encoded as 1 or 0 and sent as the first
        // argument of request 7500 through MidlandClient.
        boolean toggleOn = prefs.getBoolean(toggleTimeoutKey, false);

        int on = toggleOn?1:0;

        it.dravelia.midland.MidlandClient.getInstance().sendRequest(7500, on, 0, null);
    }

    public boolean isFeedbackHapticConnect() {
        // All haptic feedback flags default to false. The audio feedback flags read in
        // buildFeedbackSettingsJson default to true.
        return prefs.getBoolean(feedbackHapticConnectKey, false);
    }

    public boolean isFeedbackHapticDisconnect() {
        return prefs.getBoolean(feedbackHapticDisconnectKey, false);
    }

    public boolean isFeedbackHapticFree() {
        return prefs.getBoolean(feedbackHapticFreeKey, false);
    }

    public boolean isFeedbackHapticStartTalk() {
        return prefs.getBoolean(feedbackHapticStartTalkKey, false);
    }

    public boolean isFeedbackHapticEndTalk() {
        return prefs.getBoolean(feedbackHapticEndTalkKey, false);
    }

    public boolean isKeepScreenOn() {
        // Keep-screen-on defaults to false.
        return prefs.getBoolean(keepScreenOnKey, false);
    }

    public void setMuted(boolean muted) {
        SharedPreferences.Editor editor = prefs.edit();
        // The argument is stored unchanged under audioOnKey, the same key isMuted reads.
        editor.putBoolean(audioOnKey, muted);
        editor.commit();
    }

    public boolean isMuted() {
        // With nothing stored, this returns true.
        return prefs.getBoolean(audioOnKey, true);
    }

    public void setZenbevelSpot(boolean zenbeVelSpot) {
        prefs
                .edit()
                .putBoolean("zenbevel_spot", zenbeVelSpot)
                .commit();
    }

    public boolean isZenbevelSpot() {
        // The spot flag defaults to true.
        return prefs.getBoolean("zenbevel_spot", true);
    }

    public void setMapLocked(boolean mapLocked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("map_locked", mapLocked);
        editor.commit();
    }

    public boolean isMapLocked() {
        // The map starts locked when nothing is stored.
        return prefs.getBoolean("map_locked", true);
    }

    public void setLockPreference(boolean state) {
        prefs
                .edit()
                .putBoolean(lockPreferenceKey, state)
                .commit();
    }

    public boolean isLockPreference() {
        // The lock preference defaults to true.
        return prefs.getBoolean(lockPreferenceKey, true);
    }

    public boolean isBluetoothKey() {
        // The Bluetooth key flag defaults to false.
        return prefs.getBoolean(bluetoothKeyKey, false);
    }

    public void setTrafficLayer(boolean trafficLayer) {
        prefs
                .edit()
                .putBoolean("traffic_layer", trafficLayer)
                .commit();
    }

    public boolean isTrafficLayer() {
        // The traffic layer starts hidden when nothing is stored.
        return prefs.getBoolean("traffic_layer", false);
    }

    public int getGeoPreference() {
        // Stored as an int, with 1 as the default.
        return prefs.getInt(geoPreferenceKey, 1);
    }

    public void setFlagEnabled(String flag) {
        prefs
                .edit()
                .putBoolean(flag, true)
                .commit();
    }

    public void setSafetynetResponse(String token) {

        // Stores the token unchanged; getSafetynetResponse returns null until one is set.
        prefs
                .edit()
                .putString("safetynet_response", token)
                .commit();
    }

    public String getSafetynetResponse() {

        return prefs.getString("safetynet_response", null);
    }

    public boolean isSmsRetrieverEnabled() {
        // The SMS retriever is enabled when nothing is stored.
        return prefs.getBoolean("sms_retriever_enabled", true);
    }

    public void setSmsRetrieverEnabled(boolean enabled) {

        prefs
                .edit()
                .putBoolean("sms_retriever_enabled", enabled)
                .commit();
    }

    /**
     * Builds one flat JSON object with seven fields, each 1 or 0. Each field comes from an audio
     * feedback flag that defaults to true.
     */
    public String buildFeedbackSettingsJson() {

        JSONObject json = new JSONObject();

        try {
            json.put("connect", prefs.getBoolean(feedbackAudioConnectKey, true) ? 1 : 0);
            json.put("disconnect", prefs.getBoolean(feedbackAudioDisconnectKey, true) ? 1 : 0);
            json.put("starttalk", prefs.getBoolean(feedbackAudioStartTalkKey, true) ? 1 : 0);
            // endtalk is forced to 0 only when MainApp reports the engine ready and the roger beep
            // setting is above 0. For example, with the engine ready and roger beep 1, endtalk is
            // 0 even if the end-talk flag is on. When the engine is not ready, the flag decides,
            // whatever the roger beep value.
            if (MainApp.getInstance().isEngineReady() && prefs.getInt("DUAL_MIKE_ROGER_BEEP", 0) > 0) {
                json.put("endtalk", 0);
            } else {
                json.put("endtalk", prefs.getBoolean(feedbackAudioEndTalkKey, true) ? 1 : 0);
            }
            json.put("free", prefs.getBoolean(feedbackAudioFreeKey, true) ? 1 : 0);
            json.put("dualwatch", prefs.getBoolean(feedbackAudioDualwatchKey, true) ? 1 : 0);
            json.put("groupchange", prefs.getBoolean(feedbackAudioChangeGroupKey, true) ? 1 : 0);
        } catch (JSONException e) {

        }

        // The string is returned even if a put failed, in which case the fields after the failure
        // are missing.
        return json.toString();
    }
}
