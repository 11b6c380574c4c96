/*
 * Static access to the headset audio settings kept in AppPreferences, such as roger beep,
 * equalizer, gains, noise reduction, hands-free, echo, loopback and keep-screen-on. Each method
 * opens AppPreferences on the MainApp instance for that single read, so nothing is cached here.
 */
package app.zenbevel.audio;

import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.MainApp;

/**
 * The ZenbeVel audio settings of AppPreferences, read statically.
 */
public final class ZenbeVelPrefs {

    /**
     * A new AppPreferences for every read; MainApp.getInstance() must already be available.
     */
    private static AppPreferences prefs() { return new AppPreferences(MainApp.getInstance()); }

    static int getRogerBeep() { return prefs().getZenbeVelRogerBeep(); }

    static int getRogerBeepVolume() { return prefs().getZenbeVelRogerBeepVolume(); }

    static boolean isEqualizerEnabled() { return prefs().isZenbeVelEqOn(); }

    /**
     * index picks the band; which indices are valid is decided by AppPreferences.
     */
    static char getEqualizerBand(int index) { return prefs().getZenbeVelEqChar(index); }

    static int getGainCb() { return prefs().getZenbeVelGainCb(); }

    static int getGainPhone() { return prefs().getZenbeVelGainPhone(); }

    static int getNoiseReduction() { return prefs().getZenbeVelNoiseReduction(); }

    static boolean isHandsfreeEnabled() { return prefs().isZenbeVelHandsfree(); }

    static boolean isEchoEnabled() { return prefs().isZenbeVelEcho(); }

    static String getEchoSettings() { return prefs().getZenbeVelEchoSettings(); }

    static boolean isLoopbackEnabled() { return prefs().isZenbeVelLoopback(); }

    static int getLoopbackGain() { return prefs().getZenbeVelLoopbackGain(); }

    /**
     * The only public method, so it is the only one callable from outside app.zenbevel.audio.
     */
    public static boolean isKeepScreenOn() { return prefs().isKeepScreenOn(); }
}
