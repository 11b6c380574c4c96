/*
 * Drives a paired ZenbeVel mike from GaiaDevice against the app console and the server, and checks
 * connection, status reports, reconnection and the choice between two devices. Each test pairs the
 * device before the console launches. It then waits for GroupManager's DM serial as the sign that
 * the mike is unlocked, and reads the last 20001 command's JSON or the navigation drawer.
 * TestApp.reset after every test clears the singletons and sockets that would otherwise carry
 * over.
 */
package app.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.TestApp;
import com.raltevex.activity.MainActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;

import app.contact.GroupManager;
import gaia.device.GaiaDevice;
import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void aBondedDualMikeConnectsIsUnlockedAndShowsInTheDrawer() throws JSONException {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01").pair();
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));

        // The 20001 status carries its data as JSON in param3; the last one must name the mike's
        // serial and firmware, with a connected count of 1.
        JSONObject status = new JSONObject(server.last(20001).param3);
        assertEquals("1234567800000001", status.getString("serial"));
        assertEquals("1.1.0", status.getString("version"));
        assertEquals(1, status.getInt("connected"));
        assertEquals("1.1.0", MainApp.getInstance().getEngineVersion());
        // Row id 105 is the mike's drawer entry; drawerRow builds it through the adapter so that
        // its summary and battery text can be read.
        View row = drawerRow(main, 105);
        assertEquals(main.getString(R.string.settings_zenbevel_connected),
                ((TextView) row.findViewById(R.id.textViewSummary)).getText().toString());
        assertEquals("80%", ((TextView) row.findViewById(R.id.zenbeVelBatteryPercent)).getText().toString());
    }

    @Test
    public void aMikeSwitchedOffIsReportedAndReconnectedWhenItComesBack() throws JSONException {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01").pair();
        Server server = TestApp.server();
        TestApp.console(server);
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));

        // Switching the mike off must drop the engine, send a status with connected 0 and clear
        // the DM serial.
        mike.powerOff();
        assertTrue(TestApp.idleUntil(() -> !MainApp.getInstance().isEngineReady()));
        assertEquals(0, new JSONObject(server.last(20001).param3).getInt("connected"));
        assertFalse(GroupManager.getInstance().hasDmSerial());
        // retried every 2 s while it stays off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The condition never holds, so this runs the looper for the whole 5 s window and gives
        // the retry threads time; the result is ignored.
        TestApp.idleUntil(() -> false);
        assertFalse(MainApp.getInstance().isEngineReady());

        // Once the mike is back on, the next 2 s retry finds it and the unlock completes again.
        mike.powerOn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));
        assertTrue(MainApp.getInstance().isEngineReady());
    }

    @Test
    public void aMikeLinkDroppedOnABadFrameComesBack() {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01").pair();
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));

        // a wrong checksum: the app closes the link and retries every 2 s, the first try on the closed socket
        mike.glitch(new byte[] { (byte) 0xFF, 1, 1, 0, 0, 0x0A, (byte) 0x80, 2, 0 });
        // The bad frame closes the link, so the engine stops being ready.
        assertTrue(TestApp.idleUntil(() -> !MainApp.getInstance().isEngineReady()));
        // The status count before the first retry; that retry, on the closed socket, must send one
        // more 20001.
        int statuses = server.received(20001).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestApp.idleUntil(() -> server.received(20001).size() > statuses));
        // The second retry, 2 s later, opens a fresh link, and the drawer row reads connected
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));
        assertEquals(main.getString(R.string.settings_zenbevel_connected),
                ((TextView) drawerRow(main, 105).findViewById(R.id.textViewSummary)).getText().toString());
    }

    @Test
    public void twoHeadsetsConnectedAtStartAreLeftForTheUserToChoose() {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01").pair();
        GaiaDevice headset = GaiaDevice.dualHeadset("00:11:22:33:44:02").pair();
        MainActivity main = TestApp.console(TestApp.server());

        // the console offers the two found at the login's scan; the pick, the one paired first, connects
        DialogFragment choice = (DialogFragment) main.getFragmentManager().findFragmentByTag("dual_devices_dialog");
        ListView devices = ((AlertDialog) choice.getDialog()).getListView();
        // The list order is not fixed, so the test finds the row whose address ends in 01, the
        // mike, before clicking.
        int first = ((BluetoothDevice) devices.getItemAtPosition(0)).getAddress().endsWith("01") ? 0 : 1;
        devices.performItemClick(null, first, first);
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));
        // Only the chosen mike is sent 0x4001; the other headset gets nothing, and no DH serial is
        // set.
        assertTrue(mike.received().contains(0x4001));
        assertTrue(headset.received().isEmpty());
        assertFalse(GroupManager.getInstance().hasDhSerial());
    }

    /**
     * Finds the position whose item id matches and builds a fresh row through the adapter with no
     * recycled view; an id absent from the drawer fails the test.
     */
    private static View drawerRow(MainActivity main, long id) {
        ListView rows = main.findViewById(R.id.list_navigation_drawer);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemIdAtPosition(i) == id) {
                return rows.getAdapter().getView(i, null, rows);
            }
        }
        throw new AssertionError("no row " + id);
    }
}
