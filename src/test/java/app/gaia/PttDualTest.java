/*
 * Checks a PTT-Dual accessory: a bonded one that answers the probe and then connects, bad frames
 * it sends, its talk keys, and a new one found by scanning that connects only after the user
 * accepts the pairing dialog. Connection is read from the engine's isConnected(2) and from the pd_
 * fields of the 20001 status JSON.
 */
package app.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import com.raltevex.TestApp;
import com.raltevex.activity.MainActivity;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.MainApp;

import app.contact.GroupManager;
import gaia.device.GaiaDevice;
import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class PttDualTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void aBondedPttDualAnswersTheProbeConnectsAndTalks() throws JSONException {
        GaiaDevice pttDual = GaiaDevice.pttDual("00:11:22:33:44:03").pair();
        Server server = TestApp.server();
        TestApp.console(server);
        // the probe's link is closed at once; the real link follows 2 s later
        assertFalse(MainApp.getInstance().getEngine().isConnected(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasPdSerial()));
        JSONObject status = new JSONObject(server.last(20001).param3);
        assertEquals("1234567800000003", status.getString("pd_serial"));
        assertEquals("1.1.0", status.getString("pd_version"));

        // a cut frame and an answer to nothing the app asked (the mode read) are dropped
        pttDual.glitch(new byte[] { 0x00, 0x0A });
        pttDual.glitch(new byte[] { 0x00, 0x0A, (byte) 0x8F, 0x2E, 0x00, 0x00, 0x01 });
        TestApp.idle();
        assertEquals(0, new AppPreferences(RuntimeEnvironment.getApplication()).getZenbeVelPttDualToggle());
        assertTrue(MainApp.getInstance().getEngine().isConnected(2));

        // hold mode: pressed talks, released stops
        pttDual.press(0x80);
        assertTrue(TestApp.idleUntil(() -> server.last(300) != null));
        pttDual.press(0x81);
        assertTrue(TestApp.idleUntil(() -> server.last(301) != null));
    }

    @Test
    public void aNewPttDualFoundByTheScanConnectsOnlyWhenThePairingIsAccepted() {
        GaiaDevice pttDual = GaiaDevice.pttDual("00:11:22:33:44:03");
        // Scanning needs the Bluetooth adapter on before the console launches.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = TestApp.console(TestApp.server());
        pttDual.advertise();
        TestApp.idle();
        answer(main, DialogInterface.BUTTON_NEGATIVE);
        // refused: the device is ignored by the next scans
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(main.getFragmentManager().findFragmentByTag("pttdual_connection_dialog"));
        assertFalse(MainApp.getInstance().getEngine().isConnected(2));

        // A second device at another address still gets the dialog, and accepting it connects.
        GaiaDevice other = GaiaDevice.pttDual("00:11:22:33:44:04");
        other.advertise();
        TestApp.idle();
        answer(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestApp.idleUntil(() -> MainApp.getInstance().getEngine().isConnected(2)));
    }

    /**
     * Clicks the given button of the pairing dialog, found by its tag, then runs the looper; with
     * no dialog shown the lookup gives null and the cast fails.
     */
    private static void answer(MainActivity main, int button) {
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("pttdual_connection_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        TestApp.idle();
    }
}
