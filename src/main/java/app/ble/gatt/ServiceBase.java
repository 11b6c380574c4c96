/*
 * Immutable pairing of a task code with two characteristics: the one commands are written to and
 * the one whose notifications and reads carry responses. BleDevice's ServiceHolder builds it from
 * the discovered services.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A service the device talks through, with the task code of its protocol and the command and
 * response characteristics found for it.
 */
public class ServiceBase {
    /** Task code of the GAIA command protocol (3 is a firmware write, 6 a service read). */
    static final int GAIA = 1;

    private final int code;
    final BluetoothGattCharacteristic writeCharacteristic;
    final BluetoothGattCharacteristic readCharacteristic;

    ServiceBase(int code, BluetoothGattCharacteristic writeCharacteristic,
                BluetoothGattCharacteristic readCharacteristic) {
        this.code = code;
        this.writeCharacteristic = writeCharacteristic;
        this.readCharacteristic = readCharacteristic;
    }

    public int getCode() {
        return code;
    }
}
