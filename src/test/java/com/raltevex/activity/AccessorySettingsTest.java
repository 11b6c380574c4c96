/*
 * Checks the ZenbeVel accessory settings screen against a connected mike. Every section sends its
 * change and shows it once acknowledged, firmware version and mode hide or show rows, and without
 * an accessory only the main page shows. Each test pairs the mike, opens the console, then builds
 * ZenbeVelSettingsActivity with a submenu extra that picks its first page. onBackPressed returns
 * from a section to the main page, and a further press on the main page finishes the screen.
 * Values on the device are read back through GaiaDevice.setting by command id.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.widget.ZenbeVelSetting;

import app.zenbevel.audio.ZenbeVelAudioFragment;
import gaia.device.GaiaDevice;

@RunWith(RobolectricTestRunner.class)
public class AccessorySettingsTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void eachSectionSendsItsChangeAndShowsWhatTheDeviceAcknowledged() {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01").pair();
        ZenbeVelSettingsActivity screen = open(mike, 0);
        // The firmware and hardware versions come from the mike, and so does the 80% battery.
        assertEquals("Ver: 1.1.0 HW: 1.0", text(screen, R.id.zenbeVelSummary));
        assertEquals("80%", text(screen, R.id.zenbeVelBatteryPercent));

        // keys: reverse PTT goes to the device and shows once acknowledged; the lock is the app's
        tap(screen, R.id.zenbeVelSettingKeys);
        assertEquals("ZenbeVel - " + screen.getString(R.string.settings_zenbevel_keys_title), screen.getTitle());
        screen.findViewById(R.id.zenbeVelReversePTT).performClick();
        // The switch stays off right after the tap and turns on only once the mike acknowledges
        // 0x0F03 set to 1; on 1.1.0 the key map, 0x0F2D, is also sent.
        assertFalse(checked(screen, R.id.zenbeVelReversePTT));
        assertTrue(TestApp.idleUntil(() -> checked(screen, R.id.zenbeVelReversePTT)));
        assertArrayEquals(new byte[] { 1 }, mike.setting(0x0F03));
        assertTrue(mike.received().contains(0x0F2D));
        int sent = mike.received().size();
        // The keys lock and front mute are kept by the app alone: both show checked, yet the
        // mike's command count is unchanged.
        tap(screen, R.id.zenbeVelKeysLock);
        tap(screen, R.id.zenbeVelFrontMute);
        assertTrue(checked(screen, R.id.zenbeVelKeysLock));
        assertTrue(checked(screen, R.id.zenbeVelFrontMute));
        assertEquals(sent, mike.received().size());

        // language, LED colour and status LED, PTT-Dual mode
        int[][] changes = { { R.id.zenbeVelSettingLanguage, R.id.zenbeVelLanguagePort, 0x0F07, 2 },
                { R.id.zenbeVelSettingLed, R.id.zenbeVelLedGreen, 0x0F04, 12 },
                { R.id.zenbeVelSettingLed, R.id.zenbeVelLedStatus, 0x0F12, 0 },
                { R.id.zenbeVelSettingPTTDual, R.id.zenbeVelPTTDualToggle, 0x0F2E, 1 } };
        // Each row holds the section, the switch, the setting id and the expected byte. The loop
        // goes back to the main page, opens the section, flips the switch and waits for it to
        // change before reading the stored byte.
        for (int[] change : changes) {
            screen.onBackPressed();
            TestApp.idle();
            tap(screen, change[0]);
            // The state is read first, so the wait accepts a change in either direction.
            boolean before = checked(screen, change[1]);
            tap(screen, change[1]);
            assertTrue(TestApp.idleUntil(() -> checked(screen, change[1]) != before));
            assertArrayEquals(new byte[] { (byte) change[3] }, mike.setting(change[2]));
        }
        // The first back leaves the PTT-Dual section; the second, on the main page, finishes the
        // activity.
        screen.onBackPressed();
        TestApp.idle();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void audioChangesOfAPttDualMikeReachTheDeviceAndShow() {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01");
        mike.mode = 6;
        mike.version = 111;
        // band 1 at -4 dB (E) on the device
        mike.set(0x0F24, new byte[] { 0x0E, 0, 0, 0 });
        mike.pair();
        ZenbeVelSettingsActivity screen = open(mike, 4);
        assertEquals("ZenbeVel - " + screen.getString(R.string.settings_zenbevel_audio_title), screen.getTitle());
        // a mode-6 mike not running with a PTT-Dual has the loopback and the old hands-free rows
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zenbeVelLoopback).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zenbeVelOldHandsfree).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.zenbeVelNoiseReduction).getVisibility());
        // Band 1, stored as 0x0E, the -4 dB of the comment above, shows as progress 6.
        assertEquals(6, ((SeekBar) ((ZenbeVelSetting) screen.findViewById(R.id.zenbeVelEqualizerBand1)).getWidget()).getProgress());

        // Each row holds the switch, the setting id and the byte; every switch starts off and must
        // end on, and roger beep two stores 2 rather than 1.
        int[][] switches = { { R.id.zenbeVelRogerBeepTwo, 0x0F09, 2 }, { R.id.zenbeVelEqualizerHeader, 0x0F22, 1 },
                { R.id.zenbeVelEchoHeader, 0x0F26, 1 }, { R.id.zenbeVelLoopback, 0x0F1E, 1 },
                { R.id.zenbeVelOldHandsfree, 0x0F4C, 1 } };
        for (int[] change : switches) {
            tap(screen, change[0]);
            assertTrue(TestApp.idleUntil(() -> checked(screen, change[0])));
            assertArrayEquals(new byte[] { (byte) change[2] }, mike.setting(change[1]));
        }
        // hands-free on brings the noise reduction row
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zenbeVelNoiseReduction).getVisibility());

        // sliders: the value sent when the touch ends, and the slider set again from the stored value
        int[][] sliders = { { R.id.zenbeVelRogerBeepVolume, 0, 0x0F34, 1 }, { R.id.zenbeVelEqualizerBand2, 3, 0x0F24, -1 },
                { R.id.zenbeVelGainCB, 4, 0x0F4A, 1 }, { R.id.zenbeVelGainPhone, 1, 0x0F36, 4 },
                { R.id.zenbeVelNoiseReduction, 2, 0x0F32, 3 }, { R.id.zenbeVelEchoQueue, 7, 0x0F28, -1 },
                { R.id.zenbeVelEchoGain, 5, 0x0F28, -1 }, { R.id.zenbeVelLoopbackGain, 9, 0x0F1C, 9 } };
        ZenbeVelAudioFragment audio = (ZenbeVelAudioFragment) screen.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Each row holds the slider, the progress, the setting id and the expected byte, or -1
        // where the setting packs several values and is checked after the loop.
        for (int[] slider : sliders) {
            SeekBar bar = (SeekBar) ((ZenbeVelSetting) screen.findViewById(slider[0])).getWidget();
            bar.setProgress(slider[1]);
            // Calling onStopTrackingTouch directly stands for the touch ending, which is when the
            // value goes to the mike.
            audio.onStopTrackingTouch(bar);
            // Moving the bar away, to 1 when the target is 0 and to 0 otherwise, makes the wait
            // prove that the slider was set back from the stored value.
            bar.setProgress(slider[1] == 0 ? 1 : 0);
            assertTrue(TestApp.idleUntil(() -> bar.getProgress() == slider[1]));
            if (slider[3] >= 0) {
                assertArrayEquals(new byte[] { (byte) slider[3] }, mike.setting(slider[2]));
            }
        }
        // band 2 at -10 dB is the nibble B, band 1 kept; echo gain 5 and queue 7
        assertArrayEquals(new byte[] { 0x0E, (byte) 0xB0, 0x00, 0x00 }, mike.setting(0x0F24));
        // Echo gain 5 and queue 7 share the second byte, with the gain in the high nibble and the
        // queue in the low.
        assertArrayEquals(new byte[] { 0x00, 0x57 }, mike.setting(0x0F28));
    }

    @Test
    public void olderFirmwareHidesTheNewerSections() {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01");
        // Version 108 is the firmware shown as 1.0.8, older than the 1.1.0 that the newer sections
        // need.
        mike.version = 108;
        mike.pair();
        ZenbeVelSettingsActivity screen = open(mike, 0);
        assertEquals("Ver: 1.0.8 HW: 1.0", text(screen, R.id.zenbeVelSummary));
        assertEquals(View.GONE, screen.findViewById(R.id.zenbeVelSettingAudio).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.zenbeVelSettingPTTDual).getVisibility());
        tap(screen, R.id.zenbeVelSettingLanguage);
        assertEquals(View.GONE, screen.findViewById(R.id.zenbeVelLanguagePort).getVisibility());
        screen.onBackPressed();
        TestApp.idle();
        tap(screen, R.id.zenbeVelSettingLed);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zenbeVelLedStatus).getVisibility());
        screen.onBackPressed();
        TestApp.idle();
        // reverse PTT without its key map, which 1.1.0 brought
        tap(screen, R.id.zenbeVelSettingKeys);
        tap(screen, R.id.zenbeVelReversePTT);
        assertTrue(TestApp.idleUntil(() -> checked(screen, R.id.zenbeVelReversePTT)));
        // On this firmware reverse PTT is still acknowledged, but no key map, 0x0F2D, is sent.
        assertFalse(mike.received().contains(0x0F2D));
        // the front key's audio menu needs 1.1.0
        screen.onAudioMenuKey();
        TestApp.idle();
        assertEquals("ZenbeVel - " + screen.getString(R.string.settings_zenbevel_keys_title), screen.getTitle());
    }

    @Test
    public void withoutAnAccessoryOnlyTheMainPageShows() {
        TestApp.console(TestApp.server());
        // Submenu 4 is asked for, but with no mike the title stays the main page's, the summary
        // reads not connected and the keys row is disabled.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZenbeVelSettingsActivity.class).putExtra("submenu", 4);
        ZenbeVelSettingsActivity screen = Robolectric.buildActivity(ZenbeVelSettingsActivity.class, intent).setup().get();
        TestApp.idle();
        assertEquals("ZenbeVel", screen.getTitle());
        assertEquals(screen.getString(R.string.settings_zenbevel_not_connected), text(screen, R.id.zenbeVelSummary));
        assertFalse(screen.findViewById(R.id.zenbeVelSettingKeys).isEnabled());
    }

    /** The console with the mike connected, then the accessory settings at that section. */
    private static ZenbeVelSettingsActivity open(GaiaDevice mike, int submenu) {
        TestApp.console(TestApp.server());
        // Waits for command 0x0F07 to reach the mike, which this helper takes as the connection
        // being set up, before the screen opens.
        assertTrue(TestApp.idleUntil(() -> mike.received().contains(0x0F07)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZenbeVelSettingsActivity.class).putExtra("submenu", submenu);
        ZenbeVelSettingsActivity screen = Robolectric.buildActivity(ZenbeVelSettingsActivity.class, intent).setup().get();
        TestApp.idle();
        return screen;
    }

    private static void tap(ZenbeVelSettingsActivity screen, int id) {
        // Each tap runs the looper after the click so that the page change or the send it posts is
        // carried out.
        screen.findViewById(id).performClick();
        TestApp.idle();
    }

    private static boolean checked(ZenbeVelSettingsActivity screen, int id) {
        // The row's widget is cast to CompoundButton, so this fits only switch rows; a slider row
        // throws ClassCastException.
        return ((CompoundButton) ((ZenbeVelSetting) screen.findViewById(id)).getWidget()).isChecked();
    }

    private static String text(ZenbeVelSettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
