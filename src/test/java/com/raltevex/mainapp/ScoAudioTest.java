/*
 * Drives the Bluetooth audio path with system broadcasts against TestApp's server: a connecting
 * headset, an A2DP device, and the SCO audio state the system reports back. Each test checks three
 * outputs together: the messages the server received by code, the shadow AudioManager's SCO flag
 * and mode, and the app's own bt_headset_action broadcast with its stateheadset and volume_mode
 * extras. Preferences are committed before TestApp.console, and the adapter is enabled before the
 * first connection broadcast.
 */
package com.raltevex.mainapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import com.raltevex.TestApp;
import com.raltevex.activity.MainActivity;
import com.raltevex.cbip.R;

import it.dravelia.midland.server.Server;

/** Headset audio over SCO. */
@RunWith(RobolectricTestRunner.class)
public class ScoAudioTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void aHeadsetOpensScoAndItsVolumesApplyUntilItLeaves() {
        // These headset volumes differ from the phone's 50, so the checks can tell which set was
        // applied: 30, 80 and 40 go to codes 6001, 6002 and 6007 while the headset is connected.
        prefs().putInt("audio_in_headset", 30).putInt("audio_out_headset", 80).putInt("audio_beep_volume_headset", 40).commit();
        Server server = TestApp.server();
        TestApp.console(server);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // With neither keep_open nor bluetooth_time set, a connected headset opens SCO at once and
        // sets MODE_IN_COMMUNICATION; stateheadset 2 is BluetoothProfile.STATE_CONNECTED, and 0
        // later is STATE_DISCONNECTED.
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        assertEquals(2, server.last(9001).param1);
        assertEquals(8000, server.last(9000).param1);
        assertTrue(audio().isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        Intent state = lastHeadsetState();
        assertEquals(2, state.getIntExtra("stateheadset", -1));
        assertEquals(101, state.getIntExtra("volume_mode", -1));
        assertEquals(30, server.last(6001).param1);
        assertEquals(80, server.last(6002).param1);
        assertEquals(40, server.last(6007).param1);

        // no headset: SCO closes and the phone's own volumes come back
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        // Only 6002 and 6007 are checked to fall back to 50; 6001 is not looked at after the
        // disconnect.
        assertEquals(0, server.last(9001).param1);
        assertFalse(audio().isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertEquals(0, lastHeadsetState().getIntExtra("stateheadset", -1));
        assertEquals(50, server.last(6002).param1);
        assertEquals(50, server.last(6007).param1);
    }

    @Test
    public void withoutKeepOpenScoFollowsTheTalk() {
        // With these two preferences, SCO follows the talk button: each touch and its idle open or
        // close it at once.
        prefs().putBoolean("audio_bluetooth_keep_open", false).putInt("audio_bluetooth_time", 0).commit();
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        assertFalse(audio().isBluetoothScoOn());

        View ptt = main.findViewById(R.id.vintagePtt);
        touch(ptt, MotionEvent.ACTION_DOWN);
        assertTrue(audio().isBluetoothScoOn());
        touch(ptt, MotionEvent.ACTION_UP);
        assertFalse(audio().isBluetoothScoOn());
    }

    @Test
    public void overA2dpTheTalkRequestWaitsForSco() {
        prefs().putBoolean("audio_bluetooth_keep_open", false).commit();
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // An A2DP connection gives volume_mode 102, where a headset gives 101.
        broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        assertEquals(102, lastHeadsetState().getIntExtra("volume_mode", -1));
        View ptt = main.findViewById(R.id.vintagePtt);

        // The talk request, code 300, is held back while SCO is only starting, and goes out on the
        // SCO_AUDIO_STATE_CONNECTED update.
        touch(ptt, MotionEvent.ACTION_DOWN);
        assertNull(server.last(300));
        assertTrue(audio().isBluetoothScoOn());
        broadcast(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // A repeated CONNECTED update must not send a second request: exactly one message 300
        // arrives and the talk state is TALK.
        broadcast(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(1, server.received(300).size());
        assertEquals(TalkManager.TalkState.TALK, TalkManager.getInstance().getState());
        touch(ptt, MotionEvent.ACTION_UP);
        assertFalse(audio().isBluetoothScoOn());

        // SCO failing: the link drops before it connects, and the request is not sent
        touch(ptt, MotionEvent.ACTION_DOWN);
        assertTrue(audio().isBluetoothScoOn());
        // A DISCONNECTED before CONNECTED ends the attempt: SCO is turned off, the later CONNECTED
        // sends nothing, and releasing the button leaves the state IDLE.
        broadcast(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        broadcast(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertFalse(audio().isBluetoothScoOn());
        assertEquals(1, server.received(300).size());
        touch(ptt, MotionEvent.ACTION_UP);
        assertEquals(TalkManager.TalkState.IDLE, TalkManager.getInstance().getState());
    }

    /** A system broadcast with one int extra, delivered. */
    private static void broadcast(String action, String extra, int value) {
        // TestApp.idle() follows each broadcast, so the assertions after it see what the receivers
        // did.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(extra, value));
        TestApp.idle();
    }

    private static Intent lastHeadsetState() {
        // getBroadcastIntents also holds the broadcasts the test sent itself, so the list is
        // searched from its end for the newest bt_headset_action. With none it gives null, and the
        // caller's getIntExtra then throws.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("bt_headset_action".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Callers commit before TestApp.console, so the values are in place when the console starts.
     */
    private static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static void touch(View view, int action) {
        // The event is placed at the view's centre, with times and meta state 0; recycle hands it
        // back to MotionEvent's pool after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        TestApp.idle();
    }
}
