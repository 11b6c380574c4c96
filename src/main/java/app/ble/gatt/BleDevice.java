/*
 * Runs a GAIA command session over one BluetoothGatt at a time. connect opens the connection and
 * arms a timeout. startProtocol, given a ServiceBase, queues the notification descriptor write and
 * a first read of the response characteristic. sendCommandWithPayload queues framed command
 * writes. Every GATT operation goes through queue and processNext, which keeps at most one in
 * flight in operation. It stays there until a callback claims it with takePendingRequest or
 * takeDescriptorRequest, or failRequest drops it. queue, operation, expected and service are
 * guarded by the instance lock, and release resets all of them along with gatt.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ble.GattUuids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * GAIA client over a BLE GATT connection. Connects, discovers the GAIA service, turns on
 * notifications of the response characteristic and then writes command packets to the command
 * characteristic. GATT operations run one at a time from a queue.
 */
public class BleDevice extends GattEventDispatcher {
    /** A connection attempt that gets no callback in this time is given up. */
    private static final long CONNECT_TIMEOUT = 30000L;

    final Context context;
    /**
     * Bound to the main looper, so the connect timeout and the tasks that failRequest posts run on
     * the main thread, whatever thread the GATT callbacks come on.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothGatt gatt;
    int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /** 0 disconnected, 1 connecting, 2 connected and setting up, 3 ready. */
    int state;
    int sequence;
    boolean initialized;
    byte[] lastValue;
    Runnable timeoutTask;
    Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    final ServiceHolder serviceHolder = new ServiceHolder();
    /** The request in flight, until its callback takes it. */
    PendingRequest operation;
    private final LinkedList<PendingRequest> queue = new LinkedList<>();
    /** Commands sent and not answered yet. */
    private final List<Integer> expected = new ArrayList<>();
    private ServiceBase service;

    public BleDevice(Context context) {
        this.context = context;
    }

    public void connect(BluetoothDevice device) {
        // Any previous connection is closed and its queue emptied first, without a disconnect
        // being reported for it.
        release();
        initialized = false;
        sequence = 0;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        state = 1;
        // Runs after CONNECT_TIMEOUT unless release removes it first; it then closes the gatt and
        // reports the disconnect through onDisconnected.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                timeoutTask = null;
                onDisconnected();
            }
        };
        handler.postDelayed(timeoutTask, CONNECT_TIMEOUT);
        gatt = device.connectGatt(context, false, new GattCallback(this));
    }

    public void disconnect() {
        // Unlike onDisconnected, this never calls setConnected(false), so listeners are not told
        // of a disconnect asked for here.
        release();
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        state = 0;
    }

    public void sendCommand(int command) {
        sendCommandWithPayload(command, new byte[0]);
    }

    public void sendCommandWithValue(int command, int value) {
        sendCommandWithPayload(command, new byte[] {(byte) value});
    }

    /** Dropped while no GAIA service is set up. */
    public void sendCommandWithPayload(int command, byte[] payload) {
        byte[] frame = new Packet(0x000A, command, payload).encode();
        synchronized (this) {
            if (service == null || gatt == null)
                return;
            // Recorded before the write is queued, so isExpected can match the answer whenever it
            // arrives.
            expected.add(command);
            queue.add(new PendingRequest(2, service, service.writeCharacteristic, null, frame));
        }
        processNext();
    }

    /** Turns on response notifications, then reads the response characteristic once. */
    void startProtocol(ServiceBase service) {
        BluetoothGattCharacteristic response = service.readCharacteristic;
        // This only routes notifications locally; the device starts notifying after the descriptor
        // write queued below.
        gatt.setCharacteristicNotification(response, true);
        BluetoothGattDescriptor config = response.getDescriptor(GattUuids.clientConfigUuid);
        synchronized (this) {
            this.service = service;
            if (config != null)
                queue.add(new PendingRequest(5, service, response, config,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
            // Queued after the descriptor write, so the read starts only once that write's
            // callback has cleared operation.
            queue.add(new PendingRequest(1, service, response, null, null));
        }
        processNext();
    }

    /** Starts the next queued operation when none is in flight. */
    synchronized void processNext() {
        // At most one request is in flight; the next one starts when processNext runs again after
        // operation is cleared.
        if (operation != null || gatt == null)
            return;
        PendingRequest request = queue.poll();
        if (request == null)
            return;
        operation = request;
        boolean started;
        // The operation is chosen from descriptor and value, not from type: a descriptor means a
        // descriptor write, a null value means a read, and anything else is a characteristic
        // write.
        if (request.descriptor != null) {
            request.descriptor.setValue(request.value);
            started = gatt.writeDescriptor(request.descriptor);
        } else if (request.value == null) {
            started = gatt.readCharacteristic(request.characteristic);
        } else {
            request.characteristic.setValue(request.value);
            started = gatt.writeCharacteristic(request.characteristic);
        }
        // A request the stack refuses gets no callback.
        if (!started && operation == request)
            failRequest(this, request);
    }

    void handlePacket(Packet packet, byte[] value) {
        dispatchPacket(packet, value);
    }

    void setConnected(boolean connected) {
        state = connected ? 3 : 0;
        dispatchConnected(connected);
    }

    void onDisconnected() {
        // The disconnect is reported only once: a second call, such as a timeout after an error,
        // finds gatt already null.
        if (release())
            setConnected(false);
    }

    /** Closes the connection and forgets pending work. False when there was no connection. */
    private boolean release() {
        // The handler belongs to this device, so clearing everything cancels the connect timeout
        // and any task posted by failRequest.
        handler.removeCallbacksAndMessages(null);
        timeoutTask = null;
        synchronized (this) {
            queue.clear();
            expected.clear();
            operation = null;
            service = null;
        }
        if (gatt == null)
            return false;
        BluetoothGatt closing = gatt;
        // gatt is cleared before closing, so processNext and sendCommandWithPayload treat the
        // device as unconnected from here on.
        gatt = null;
        closing.disconnect();
        closing.close();
        return true;
    }

    /** True once for each answer to a command this device sent. */
    static boolean isExpected(BleDevice device, int opcode) {
        synchronized (device) {
            // Integer.valueOf selects List.remove(Object), which removes one matching opcode;
            // remove(int) would remove by index instead.
            return device.expected.remove(Integer.valueOf(opcode));
        }
    }

    static PendingRequest takePendingRequest(BleDevice device, int type, BluetoothGattCharacteristic characteristic) {
        synchronized (device) {
            PendingRequest request = device.operation;
            // Matching is by type and characteristic UUID, not by object identity; when nothing
            // matches, operation stays set and null is returned.
            if (request == null || request.type != type || request.descriptor != null || characteristic == null
                    || !request.characteristic.getUuid().equals(characteristic.getUuid()))
                return null;
            device.operation = null;
            return request;
        }
    }

    static PendingRequest takeDescriptorRequest(BleDevice device, int type, BluetoothGattDescriptor descriptor) {
        synchronized (device) {
            PendingRequest request = device.operation;
            if (request == null || request.type != type || request.descriptor == null
                    || !request.descriptor.getUuid().equals(descriptor.getUuid()))
                return null;
            device.operation = null;
            return request;
        }
    }

    /** Drops a failed request; the queue goes on with the next one. */
    static void failRequest(BleDevice device, PendingRequest request) {
        synchronized (device) {
            // operation is cleared only while it is still this request, so a late failure cannot
            // drop a newer request.
            if (device.operation == request)
                device.operation = null;
        }
        // Posted rather than run here, so a refusal inside processNext does not recurse into it.
        device.handler.post(new ProcessTask(device));
    }

    static void completeInit(BleDevice device) {
        device.initialized = true;
    }

    /** The services found by discovery that a protocol runs on: here only GAIA. */
    static class ServiceHolder {
        private ServiceBase first;

        void load(List<BluetoothGattService> services) {
            GattCharacteristicLocator locator = new GattCharacteristicLocator();
            locator.discoverCharacteristics(services);
            // Cleared first, so a discovery that lacks either characteristic leaves no GAIA
            // service from before.
            first = null;
            if (locator.getWriteCharacteristic() != null && locator.getReadCharacteristic() != null)
                first = new ServiceBase(ServiceBase.GAIA, locator.getWriteCharacteristic(),
                        locator.getReadCharacteristic());
        }

        ServiceBase getFirst() {
            return first;
        }
    }
}
