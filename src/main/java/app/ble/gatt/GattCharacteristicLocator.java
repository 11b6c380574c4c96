package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ble.GattUuids;

import java.util.List;
import java.util.UUID;

/**
 * Class that discovers the specific BLE GATT service and characteristics.
 * Needs a list of {@link BluetoothGattService} objects as retrieved from
 * a discoverServices call.
 */
public class GattCharacteristicLocator {
	private			List<BluetoothGattService> services;
	private			BluetoothGattCharacteristic serviceCharacteristic;
	private			BluetoothGattCharacteristic writeCharacteristic;
	private			BluetoothGattCharacteristic readCharacteristic;
	
	public BluetoothGattCharacteristic getWriteCharacteristic() {
		return writeCharacteristic;
	}
	
	public BluetoothGattCharacteristic getReadCharacteristic() {
		return readCharacteristic;
	}
	
	public BluetoothGattCharacteristic getServiceCharacteristic() {
		return serviceCharacteristic;
	}
	
	/**
	 * Locate the service and its read/write Gatt characteristics.
	 * @param services a list of services as retrieved from
	 * {@link BluetoothGatt#discoverServices()}.
	 */
	public void discoverCharacteristics(List<BluetoothGattService> services) {
		UUID cmdUuid, serviceUuid;

		this.services = services;
		// Cleared first so results from an earlier discovery never survive. Characteristics not
		// found stay null.
		readCharacteristic = serviceCharacteristic = writeCharacteristic = null;
		// If the service appears more than once, or a UUID repeats, the last match wins.
		for (BluetoothGattService service : services) {
			serviceUuid = service.getUuid();
			// Only characteristics of this one service UUID are considered.
			if (serviceUuid.equals(UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5"))) {
				for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
					cmdUuid = ch.getUuid();
					// Matched by UUID alone. The write and read characteristics also need their
					// property bit set, or they stay null.
					if (cmdUuid.equals(GattUuids.SERVICE_CHARACTERISTIC_UUID)) {
						serviceCharacteristic = ch;
					} else if (cmdUuid.equals(GattUuids.WRITE_CHARACTERISTIC_UUID)
							// Characteristic properties: 0x08 WRITE
							&& (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
						writeCharacteristic = ch;
					} else if (cmdUuid.equals(GattUuids.READ_CHARACTERISTIC_UUID)
							// Characteristic properties: 0x02 READ
							&& (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
						readCharacteristic = ch;
					}
				}
			}
		}
	}
}
