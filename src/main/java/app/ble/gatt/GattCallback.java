/*
 * Receives Android GATT callbacks for one BleDevice and turns them into updates of that device's
 * fields and request queue. Notifications on the notify characteristic are parsed into Packets and
 * passed to handlePacket. Read, write and descriptor-write completions take the matching pending
 * request, then either fail it or advance the queue with processNext. Connection changes record
 * the new state and, on connect, post service discovery to the device's handler; discovery fills
 * the characteristic map and then starts the protocol or completes init.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import ble.GattUuids;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

class GattCallback extends BluetoothGattCallback {

    /**
     * Shared with every callback below; all results are delivered by reading and writing this
     * device's fields rather than by return values.
     */
    final BleDevice device;

    GattCallback(BleDevice device) {
        this.device = device;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        // Only notifications from the notify characteristic are parsed; changes on any other
        // characteristic are dropped without logging.
        if (!characteristic.getUuid().equals(GattUtils.uuids.notifyUuid)) {
            return;
        }

        byte[] notification = characteristic.getValue();
        if (notification == null) {
            return;
        }

        Packet packet;
        try {
            device.getClass();
            // The constructor throws PacketException for buffers shorter than 4 bytes; such data
            // is logged as malformed and ignored.
            packet = new Packet(notification);
        } catch (PacketException e) {
            GattUtils.logMalformed(notification);
            return;
        }

        device.getClass();
        // The top bit of the raw opcode marks a response and getOpcode strips it, so a raw 0x8003
        // gives isResponse true and opcode 3.
        if (packet.isResponse()) {
            int opcode = packet.getOpcode();
            // An unexpected response opcode is logged and ignored before sequence is touched, so
            // the counter only moves for accepted responses.
            if (!BleDevice.isExpected(device, opcode)) {
                GattUtils.logUnknownOpcode(opcode);
                return;
            }
            int type = packet.getType();
            device.getClass();

            // Both type branches pass lastValue, the bytes that onCharacteristicWrite recorded
            // from the most recent write.
            device.sequence = device.sequence + 1;
            if (type == 0) {
                device.handlePacket(packet, device.lastValue);
            } else {
                device.handlePacket(packet, device.lastValue);
                packet.getType();
            }

        } else if (packet.getOpcode() == 16387) {
            // Non-response packets are handled only for opcode 16387, with null as the previous
            // value; any other opcode is just logged.
            device.handlePacket(packet, null);
        } else {
            GattUtils.logUnknownOpcode(packet.getOpcode());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if(status == BluetoothGatt.GATT_SUCCESS) {
            characteristic.getValue();
        }
        PendingRequest pendingRequest;
        // The request type is 6 while the current operation's task code is 6, otherwise 1, and
        // takePendingRequest matches it together with the characteristic.
        boolean isServiceBle = (device.operation != null) && (device.operation.task.getCode() == 6);
        int requestType = isServiceBle ? 6 : 1;
        pendingRequest = BleDevice.takePendingRequest(device, requestType, characteristic);
        boolean hasPending = pendingRequest != null;

        if (characteristic != null) {
            UUID uuid = characteristic.getUuid();
            // The first successful read of the response characteristic while the device is
            // uninitialized completes init, before the queue is advanced below.
            if (!device.initialized && uuid.equals(GattUtils.uuids.responseUuid) && status == BluetoothGatt.GATT_SUCCESS) {
                BleDevice.completeInit(device);
            }
        }
        // On failure the status is logged and any pending request is failed; on success a pending
        // request lets the queue move on, and with none nothing further happens.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            characteristic.getUuid().toString();
            GattUtils.logStatus(status, false);
            if (hasPending) {
                BleDevice.failRequest(device, pendingRequest);
            }
        } else {
            if (hasPending) {
                device.processNext();
            }
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        device.getClass();
        PendingRequest pendingRequest;
        boolean isFirmwareBle = device.operation != null && device.operation.task.getCode() == 3;
        // Writes use request type 3 while the current operation's task code is 3, otherwise 2.
        int requestType = isFirmwareBle ? 3 : 2;
        pendingRequest = BleDevice.takePendingRequest(device, requestType, characteristic);

        boolean hasPendingRequest = pendingRequest != null;
        // Recorded whatever the status, so the next response notification is handled with the
        // value of this write.
        device.lastValue = characteristic.getValue();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            characteristic.getUuid().toString();
            GattUtils.logStatus(status, false);
            if (hasPendingRequest) {
                BleDevice.failRequest(device, pendingRequest);
            }
        } else {
            if (hasPendingRequest) {
                device.processNext();
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Only a real transition updates the state, but the timeout below is cleared on every
        // callback, including repeats of the same state.
        boolean stateChanged = device.connectionState != newState;
        if (stateChanged) {
            device.connectionState = newState;
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                device.state = 2;
                // discoverServices runs later on the handler's thread; its result arrives in
                // onServicesDiscovered.
                device.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        device.gatt.discoverServices();
                    }
                });
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                device.onDisconnected();
            } else {
                // Any state other than connected or disconnected marks the device not connected.
                device.setConnected(false);
            }
        }
        // Any connection callback cancels the pending timeout and clears the field, so it cannot
        // fire after the stack has answered.
        if (device.timeoutTask != null) {
            device.handler.removeCallbacks(device.timeoutTask);
        }
        device.timeoutTask = null;
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        boolean hasPending;
        device.getClass();
        UUID desiredUuid;
        desiredUuid = descriptor.getUuid();
        // Writing the client configuration descriptor marks the device connected, and this runs
        // before the status check.
        if (desiredUuid.equals(GattUuids.clientConfigUuid)) {
            device.setConnected(true);
        }
        PendingRequest pendingRequest;
        // Descriptor writes are matched as request type 5.
        pendingRequest = BleDevice.takeDescriptorRequest(device, 5, descriptor);
        hasPending = pendingRequest != null;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            UUID characteristicUuid = descriptor.getCharacteristic().getUuid();
            characteristicUuid.toString();
            GattUtils.logStatus(status, false);
            if (hasPending) {
                BleDevice.failRequest(device, pendingRequest);
            }
        } else {
            if (hasPending) {
                device.processNext();
            }
        }
    }


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        List<BluetoothGattService> serviceResult;
        List<BluetoothGattCharacteristic> characteristicList;
        // The map is replaced on every discovery, so a failed discovery leaves it empty.
        device.characteristics = new HashMap<>();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            serviceResult = gatt.getServices();
            for (BluetoothGattService service : serviceResult) {
                characteristicList = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    device.characteristics.put(characteristic.getUuid(), characteristic);
                }
            }
        } else {
            GattUtils.logStatus(status, false);
        }
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            serviceResult = gatt.getServices();
            // Services are loaded in order; the first one, if any, starts the protocol, and if
            // there is none init is completed directly.
            device.serviceHolder.load(serviceResult);
            ServiceBase serviceBase = device.serviceHolder.getFirst();
            if (serviceBase != null) {
                device.startProtocol(device.serviceHolder.getFirst());
            } else {
                BleDevice.completeInit(device);
            }
        }

    }
}
