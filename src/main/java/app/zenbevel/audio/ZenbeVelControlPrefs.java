/*
 * Static access to the headset's LED, PTT-Dual, language, front-key, reverse-PTT and key-lock
 * settings. Each getter or setter opens AppPreferences on the MainApp instance for that single
 * call. The class holds no state, so two calls are independent and nothing is cached.
 */
package app.zenbevel.audio;

import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.MainApp;

/**
 * The ZenbeVel key, language, LED and PTT-Dual settings of AppPreferences, read statically.
 */
final class ZenbeVelControlPrefs {

    /**
     * A new AppPreferences for every call; MainApp.getInstance() must already be available.
     */
    private static AppPreferences prefs() { return new AppPreferences(MainApp.getInstance()); }

    static int getLedColor() { return prefs().getZenbeVelColor(); }

    static boolean isLedStatusEnabled() { return prefs().isZenbeVelLedStatus(); }

    static int getPttDualToggle() { return prefs().getZenbeVelPttDualToggle(); }

    static int getLanguage() { return prefs().getZenbeVelLanguage(); }

    static int getFrontFunction() { return prefs().getZenbeVelFrontFunction(); }

    /**
     * Writes through AppPreferences; when the change is stored is decided there.
     */
    static void setFrontFunction(int function) { prefs().setZenbeVelFrontFunction(function); }

    static boolean isReversePtt() { return prefs().isZenbeVelReversePtt(); }

    static boolean isKeysLocked() { return prefs().isZenbeVelLock(); }

    static void setKeysLocked(boolean locked) { prefs().setZenbeVelLock(locked); }
}
