/*
 * Immutable record of one GATT operation. BleDevice queues it, starts it in processNext and hands
 * it back to callbacks that match it by type and UUID.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One queued GATT operation. type 1 reads and 2 writes the characteristic, 5 writes the descriptor
 * (3 and 6 are the writes and reads of firmware and service tasks). task is the service that
 * issued it.
 */
class PendingRequest {
    final int type;
    final ServiceBase task;
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGattDescriptor descriptor;
    /**
     * The bytes to write; null makes processNext issue a read instead.
     */
    final byte[] value;

    PendingRequest(int type, ServiceBase task, BluetoothGattCharacteristic characteristic,
                   BluetoothGattDescriptor descriptor, byte[] value) {
        this.type = type;
        this.task = task;
        this.characteristic = characteristic;
        this.descriptor = descriptor;
        this.value = value;
    }
}
