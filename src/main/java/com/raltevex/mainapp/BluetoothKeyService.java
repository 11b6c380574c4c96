/*
 * Finds a bonded Bluetooth LE button by name, connects to it over GATT, and turns its
 * notifications into talk requests, battery updates and a broadcast button state. searchForButton
 * must run first to choose the device, and only then can connectDevice open GATT. The GATT
 * callback discovers services and enables notifications on three characteristics, one request at a
 * time, through the busy flag and the pendingOperations queue. Button presses and connection
 * results are posted as numbered events to handler, which changes connected, shows toasts and
 * calls TalkManager on its own thread. Disconnects and errors go through scheduleReconnect, which
 * clears all connection state and may retry after one second.
 */
package com.raltevex.mainapp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.raltevex.cbip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("FieldCanBeLocal")
public class BluetoothKeyService extends Service {

    private static final UUID BUTTON_SERVICE_UUID = UUID.fromString("41df72e4-9721-41bd-b27f-f507a94d9634");
    private static final UUID BUTTON_CHAR_UUID = UUID.fromString("43e9d729-2fc6-430f-b835-5192acb96518");

    private static final UUID STATE_SERVICE_UUID = UUID.fromString("b26c1523-94cb-414b-b448-262f1c613e67");
    private static final UUID STATE_CHAR_UUID = UUID.fromString("b26c1524-94cb-414b-b448-262f1c613e67");

    // Battery Service
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Each entry is matched as a case-insensitive substring of a bonded device's name in
     * searchForButton, so any bonded name containing this text in any letter case matches.
     */
    public static final String[] NAME_FILTERS = {"Midland BTT Button"};

    // List of possible operations on characteristics
    private static final int OP_READ = 1;
    private static final int OP_NOTIFICATION = 2;

    // State of the connection

    private boolean connected = false;
    private int batteryLevel = 100;

    /**
     * Queue of GATT requests that had to wait because another was in flight. processNextOperation
     * takes entries from the head, and resetConnection clears the queue.
     */
    private List<PendingOperation> pendingOperations = new ArrayList<>();
    /**
     * True from the moment a descriptor write or characteristic read is issued until its callback
     * arrives. Android's BluetoothGatt handles one such request at a time, so while this is set,
     * new requests are queued instead of issued.
     */
    private boolean busy;

    /**
     * Created in onCreate. Its auto-reconnect setting is used both as the autoConnect flag of
     * connectGatt and to decide whether scheduleReconnect tries again.
     */
    private AppPreferences preferences;

    /**
     * Define the format of a pending operation
     */
    class PendingOperation {
        /**
         * Either OP_READ or OP_NOTIFICATION. Any other value is removed from the queue and
         * dropped, because processNextOperation's switch has no default case.
         */
        private int operation;
        private UUID serviceUuid, characteristicUuid;

        PendingOperation(final int operation, final UUID serviceUuid, final UUID characteristicUuid) {
            this.operation = operation;
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
        }
    }

    /**
     * Interface to be implemented by the class that has to handle the connection
     * Here we will be able to inform the caller that connection is complete or not.
     */
    public static interface ConnectionListener {}

    // Handler class to send message to the outside
    private Handler handler = new Handler() {
        // The handler was created on the service's main thread, so it runs there. GATT callbacks,
        // which arrive on a binder thread, reach connected, the toasts and TalkManager through
        // postEvent. Events 0 and 1 come from button presses, 3 from the state characteristic's
        // notification setup, and 5 to 7 from failed searches.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Posted when the button sends a Close code.
                case 0:
                    TalkManager.getInstance().requestTalk(false, false);
                    break;
                // Posted when the button sends an Open code.
                case 1:
                    TalkManager.getInstance().finishTalk(true);
                    break;

                // Notifications on the state characteristic are now enabled, so from here on the
                // button counts as connected.
                case 3:
                    connected = true;
                    Toast.makeText(BluetoothKeyService.this, MainApp.getInstance().getString(R.string.button_connected), Toast.LENGTH_SHORT).show();
                    broadcastState();
                    break;
                case 4:
                    connected = false;
                    broadcastState();
                    break;
                // Event 5 means no bonded device matched NAME_FILTERS, event 6 means BLE is not
                // supported, and event 7 means there is no adapter or Bluetooth is off. All three
                // show the same toast.
                case 5:
                    connected = false;
                    Toast.makeText(BluetoothKeyService.this, MainApp.getInstance().getString(R.string.button_cant_connect), Toast.LENGTH_SHORT).show();
                    broadcastState();
                    break;
				case 6:
					connected = false;
                    Toast.makeText(BluetoothKeyService.this, MainApp.getInstance().getString(R.string.button_cant_connect), Toast.LENGTH_SHORT).show();
                    broadcastState();
					break;
				case 7:
					connected = false;
                    Toast.makeText(BluetoothKeyService.this, MainApp.getInstance().getString(R.string.button_cant_connect), Toast.LENGTH_SHORT).show();
                    broadcastState();
					break;
            }
        }

    };

    /**
     * Store the level read from the Bluetooth Button, then send an
     * intent to the UI with the resulting button state
     * @param level the level retrieved from Bluetooth Button
     */
    private void applyBatteryLevel(int level) {
        batteryLevel = level;
        broadcastState();
    }

    /**
     * Sends the getButtonState code (1000 to 1002) as the statebutton extra of a bt_button_action
     * broadcast. It runs after each change to connected or batteryLevel and on every reset.
     */
    private void broadcastState() {
        Intent intent = new Intent();
        intent.setAction("bt_button_action");
        intent.putExtra("statebutton", getButtonState());

        sendBroadcast(intent);
    }

    /**
     * Takes a pooled Message and sends it to handler, which moves the event onto handler's thread.
     * The value of what picks the case in handleMessage.
     */
    private void postEvent(int what) {
        Message message = Message.obtain();
        message.setTarget(handler);
        message.what = what;
        message.sendToTarget();
    }

    /**
     * Always appends to the tail. Duplicate entries are kept, and each one runs.
     */
    private void enqueueOperation(int operation, UUID serviceUuid, UUID characteristicUuid) {
        final PendingOperation pendingOperation = new PendingOperation(operation, serviceUuid, characteristicUuid);
        pendingOperations.add(pendingOperation);
    }

    /**
     * Enable Notification on a specified characteristic
     */
    private void enableNotifications(UUID serviceUuid, UUID characteristicUuid) {
        // Requires gatt to be open. If the service or characteristic is missing, the call ends
        // quietly without queueing anything and without setting busy, so processNextOperation goes
        // straight on to the next entry.
        BluetoothGattService service = gatt.getService(serviceUuid);

        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                // If another request is in flight, the whole call is queued and retried from
                // processNextOperation after that request's callback.
                if (!busy) {
                    gatt.setCharacteristicNotification(characteristic, true);
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    // setCharacteristicNotification only lets Android deliver changes locally. The
                    // button starts sending them once ENABLE_NOTIFICATION_VALUE is written to a
                    // descriptor, and here that is always the first descriptor. busy is set only
                    // if the write is actually issued, and onDescriptorWrite clears it again.
                    if (descriptors.size() > 0) {
                        boolean descriptorEditOk = descriptors.get(0).setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (descriptorEditOk) {
                            busy = true;
                            gatt.writeDescriptor(descriptors.get(0));
                        }
                    }
                } else {
                    enqueueOperation(OP_NOTIFICATION, serviceUuid, characteristicUuid);
                }
            }
        }
    }

    /**
     * Process the next operation in the pending list. It is called
     * when a read or a descriptor write is complete.
     */
    private static void processNextOperation(BluetoothKeyService key) {
        // The method is static but works on the given instance's queue, busy flag and gatt.
        // Example after service discovery: the button write is in flight and the queue holds
        // [state, battery]. onDescriptorWrite clears busy and calls here, the state write starts,
        // busy becomes true and the recursion stops. The next callback then starts the battery
        // write.
        if (key.pendingOperations.size() > 0) {
            PendingOperation op = key.pendingOperations.remove(0);
            switch (op.operation) {
                case OP_READ:
                    UUID serviceUuid = op.serviceUuid;
                    UUID characteristicUuid = op.characteristicUuid;
                    BluetoothGattService service = key.gatt.getService(serviceUuid);
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                        if (characteristic != null) {
                            if (!key.busy) {
                                key.busy = true;
                                key.gatt.readCharacteristic(characteristic);
                            } else {
                                key.enqueueOperation(OP_READ, serviceUuid, characteristicUuid);
                            }
                        }
                    }
                    break;
                case OP_NOTIFICATION:
                    key.enableNotifications(op.serviceUuid, op.characteristicUuid);
                    break;
            }
            // An operation that issued nothing leaves busy false: the next one starts now.
            if (!key.busy) {
                processNextOperation(key);
            }
        }
    }

    // Bluetooth manager
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;

    /**
     * Android calls these methods on a binder thread. Button presses and the connected flag go
     * through postEvent, while battery values, busy and the queue are changed here directly.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the first call can issue a write. The other two find busy set and are
                // queued in this order, to run from onDescriptorWrite. A failed discovery enables
                // nothing, so the link then has no notifications.
                enableNotifications(BUTTON_SERVICE_UUID, BUTTON_CHAR_UUID);
                enableNotifications(STATE_SERVICE_UUID, STATE_CHAR_UUID);
                enableNotifications(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            UUID characteristic = descriptor.getCharacteristic().getUuid();

            // Only the state characteristic's setup marks the button as connected (event 3). The
            // button and battery setups just move the queue on.
            if (characteristic.equals(STATE_CHAR_UUID) || characteristic.equals(STATE_SERVICE_UUID)) {
                postEvent(3);
            }

            // Cleared whatever the status is, so a failed write still lets the queue go on.
            busy = false;
            processNextOperation(BluetoothKeyService.this);

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // The result of discovery arrives in onServicesDiscovered.
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Any talk in progress is ended before the connection state is reset.
                        TalkManager.getInstance().endTalk();
                        scheduleReconnect();
                        break;
                }
            } catch (Exception ignored) {
                // If discoverServices or TalkManager throws, the connection is also reset and may
                // be retried.
                scheduleReconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                // The battery level is read as a signed byte at offset 0. A raw byte of 80 gives
                // 80, and raw values above 127 read as negative.
                if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
                    applyBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0));
                } else if (!MainApp.getInstance().isInCall()) {
                    // Only the first byte counts. As a Java byte it is sign-extended when widened,
                    // so raw values above 127 become negative and map to No.
                    BluetoothMidlandCode code = getCodeFromValue(characteristic.getValue()[0]);
                    // Example: a first byte of 102 gives Close and posts event 0 (requestTalk), 96
                    // gives Open and posts event 1 (finishTalk), and 1 gives No, so nothing is
                    // posted.
                    if (code.behaviour != Behaviour.No) {
                        if (code.behaviour == Behaviour.Close) {
							postEvent(0);
                        } else {
							postEvent(1);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Every completed read is treated as a battery level, whichever characteristic it came
            // from. busy is cleared before the next queued request runs.
            busy = false;
            applyBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0));
            BluetoothKeyService.processNextOperation(BluetoothKeyService.this);
        }
    };

    public static class BluetoothMidlandCode {
        Behaviour behaviour;
    }

    public enum Behaviour {
        No,
        Open,
        Close
    }

    /**
     * Returns a new object on each call. Values outside the two case lists, including the negative
     * values a signed byte can produce, give No.
     */
    public static BluetoothMidlandCode getCodeFromValue(int value) {
        BluetoothMidlandCode code = new BluetoothMidlandCode();
        switch (value) {
            case 0:
            case 7:
            case 96:
            case 103:
                code.behaviour = Behaviour.Open;
                break;
            case 6:
            case 97:
            case 102:
                code.behaviour = Behaviour.Close;
                break;
            default:
                code.behaviour = Behaviour.No;
        }
        return code;
    }

    /**
     * Kept from the last searchForButton call. It is cast there to MainAppConnectionListener, so
     * callers must pass that type.
     */
    private ConnectionListener listener;

    private final IBinder binder = new LocalBinder();

    /**
     * Clients call getService on the LocalBinder to reach this instance directly, which works only
     * inside the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new AppPreferences(this);
    }

    /**
     * When the last client unbinds, the GATT link is closed and the queue is cleared. super
     * returns false, so onRebind is not called later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        resetConnection();
        return super.onUnbind(intent);
    }

    /**
     * Reset the connection and check if we need to schedule a reconnection
     */
    public void scheduleReconnect() {
        // Closes gatt and clears the state first, so that connectDevice opens a fresh link.
        resetConnection();

        if (preferences.isBluetoothAutoReconnect()) {
            // The retry runs on the main looper one second later and reuses device from the last
            // search. Its result is ignored, so if the device is no longer bonded, no callback
            // follows and no further retry happens.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                public void run() {
                    connectDevice();
                }
            }, 1000);
        }
    }

    /**
     * Also works when gatt is already null. The state is cleared and broadcast as 1000 either way,
     * and close runs only on an open link.
     */
    public void resetConnection() {
        connected = false;
        busy = false;

        pendingOperations.clear();
        broadcastState();

        if (gatt == null) return;
        gatt.close();
        gatt = null;
    }

    private BluetoothDevice device;

    // API: Connect to device
    public boolean connectDevice() {
        boolean result = false;
        // Requires an earlier successful searchForButton, which sets bluetoothAdapter and device.
        // The device is looked up again by address and connected only if it is still bonded. true
        // means connectGatt was called, not that the link is up; that is reported later through
        // onConnectionStateChange.
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
        if (remoteDevice != null) {
            int state = remoteDevice.getBondState();
            if (state == BluetoothDevice.BOND_BONDED) {
                // With autoConnect on, Android connects when the button comes into range instead
                // of making one direct attempt.
                gatt = remoteDevice.connectGatt(this, preferences.isBluetoothAutoReconnect(), gattCallback);
                result = true;
            }
        }
        return result;
    }

    // 1000: disconnected, 1001: connected, 1002: connected with level above 25
    public int getButtonState() {
        // Example: connected with level 25 gives 1001, and level 26 gives 1002. batteryLevel starts
        // at 100, so a connection before any battery value reads 1002.
        int buttonState = 1000;
        if (connected) {
            buttonState = 1001;
            if (batteryLevel > 25) buttonState = 1002;
        }
        return buttonState;
    }
    /**
     * Does not connect. It picks the device and reports through the listener: true when a bonded
     * device matched, false on each failure path. Every failure except a missing BluetoothManager
     * also posts a toast event. Any open gatt is closed first, but connected is left as it was.
     */
    @SuppressLint("InlinedApi")
    // API: search an available device to connect
    public void searchForButton(ConnectionListener listener) {
        this.listener = listener;

        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        // Use this check to determine whether BLE is supported on the device.  Then you can
            // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            postEvent(6);
            ((MainAppConnectionListener) listener).onConnectionResult(false);
            return;
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                ((MainAppConnectionListener) listener).onConnectionResult(false);
                return;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            postEvent(7);
            ((MainAppConnectionListener) listener).onConnectionResult(false);
            return;
        }

        // Scan all bonded devices to take a possible match
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

        // Look at the devices and take only the first one that matches our filter
        for (BluetoothDevice item: devices) {
            // Bonded devices whose name is null never match.
            String name = item.getName();

            boolean match = false;
            if (name != null) {
                for (String filter : NAME_FILTERS) {
                    if (name.toUpperCase().contains(filter.toUpperCase())) {
                        match = true;
                        break;
                    }
                }
            }

            if (match) {
                // When several devices match, the one kept depends on the set's iteration order.
                device = item;
                ((MainAppConnectionListener) listener).onConnectionResult(true);
                return;
            }
        }

        // Reached only when no bonded device matched.
        postEvent(5);
        ((MainAppConnectionListener) this.listener).onConnectionResult(false);
    }

    public class LocalBinder extends Binder {
        public BluetoothKeyService getService() {
            return BluetoothKeyService.this;
        }
    }
}
