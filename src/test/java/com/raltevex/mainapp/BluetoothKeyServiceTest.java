/*
 * With the bluetooth_key preference on, the first test turns on BLE and the adapter, bonds one
 * named device and binds the created service for the app. It then opens the console, so the
 * service finds the button and opens a GATT link to it. The test plays the button's part: offer
 * adds services with notifying characteristics, and notify pushes a one-byte value through the
 * GATT callback. lastButtonState reads the statebutton extra of the latest bt_button_action
 * broadcast. With the preference off, no service is bound.
 */
package com.raltevex.mainapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;

import it.dravelia.midland.server.Server;

/** The BLE PTT button. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothKeyServiceTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void withThePreferenceOnTheButtonIsFoundAndItsPressesTalk() {
        Application app = RuntimeEnvironment.getApplication();
        // The preference, the BLE feature and the enabled adapter are all set before the console
        // opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bluetooth_key", true).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice button = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(button).setName("Midland BTT Button");
        shadowOf(button).setBondState(BluetoothDevice.BOND_BONDED);
        // The device carries this name, is bonded, and is the only one in the adapter's bonded
        // set.
        shadowOf(adapter).setBondedDevices(Collections.singleton(button));
        // The system binds the service the app asks for.
        BluetoothKeyService service = Robolectric.buildService(BluetoothKeyService.class).create().get();
        // Any bind to BluetoothKeyService gets the binder of the service created above, so the app
        // and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothKeyService.class), service.onBind(new Intent()));
        Server server = TestApp.server();
        TestApp.console(server);

        // The button's side: the link comes up and its three characteristics notify.
        BluetoothGatt gatt = shadowOf(button).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic press = offer(gatt, "41df72e4-9721-41bd-b27f-f507a94d9634", "43e9d729-2fc6-430f-b835-5192acb96518");
        offer(gatt, "b26c1523-94cb-414b-b448-262f1c613e67", "b26c1524-94cb-414b-b448-262f1c613e67");
        BluetoothGattCharacteristic battery = offer(gatt, "0000180F-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb");
        // The callback the service registered is called by hand to play the link coming up.
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        TestApp.idle();
        // Connecting shows the connected toast and broadcasts state 1002.
        assertEquals(app.getString(R.string.button_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(1002, lastButtonState());

        // A byte of 6 on the press characteristic sends message 300 and puts TalkManager in TALK;
        // a 0 then sends 301 and returns it to IDLE.
        notify(callback, gatt, press, 6);
        assertNotNull(server.last(300));
        assertEquals(TalkManager.TalkState.TALK, TalkManager.getInstance().getState());
        notify(callback, gatt, press, 0);
        assertNotNull(server.last(301));
        assertEquals(TalkManager.TalkState.IDLE, TalkManager.getInstance().getState());
        // A battery byte of 20 changes the broadcast state to 1001.
        notify(callback, gatt, battery, 20);
        assertEquals(1001, lastButtonState());
    }

    @Test
    public void withThePreferenceOffNoButtonServiceRuns() {
        TestApp.console(TestApp.server());
        // The console opens without bluetooth_key set, and no service connection is bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /** A service of the button with one characteristic that notifies through its first descriptor. */
    private static BluetoothGattCharacteristic offer(BluetoothGatt gatt, String service, String characteristic) {
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        value.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(value);
        // The service is made discoverable and its characteristic is allowed to notify, so
        // discovery and notification set-up can find it.
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).allowCharacteristicNotification(value);
        return value;
    }

    private static void notify(BluetoothGattCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int value) {
        // Only the low 8 bits of value are kept: 6 becomes {6}, and 256 would become {0}.
        characteristic.setValue(new byte[] { (byte) value });
        callback.onCharacteristicChanged(gatt, characteristic);
        TestApp.idle();
    }

    private static int lastButtonState() {
        // Broadcasts are scanned from the newest back, so the latest bt_button_action wins; -1
        // comes back when none was sent or the extra is missing.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("bt_button_action".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("statebutton", -1);
            }
        }
        return -1;
    }
}
