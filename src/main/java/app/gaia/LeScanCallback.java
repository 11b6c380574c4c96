/*
 * Filters BLE scan results for the GaiaManager. A device is handled only if the manager is
 * scanning, the device has a name containing "PTT-Dual", its address is not ignored, and the
 * manager holds no gatt.
 */
package app.gaia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

class LeScanCallback extends ScanCallback {
	final GaiaManager owner;
	
	LeScanCallback(final GaiaManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void onScanResult(int resultType, ScanResult result) {
		if (!owner.scanning)
			return;
		final BluetoothDevice device = result.getDevice();
		if (device.getName() == null)
			return;
		final String address = device.getAddress();
		if (owner.ignoredAddresses.contains(address))
			return;
		// only devices whose name contains "PTT-Dual" are handled
		final String name = device.getName();
		if (name == null || !name.contains("PTT-Dual"))
			return;
		if (owner.gatt != null)
			return;
		
		// Bonded devices go straight to the pairing result as a success; other devices get a
		// connect.
		if (GaiaManager.isBonded(owner, device))
			owner.onPairingResult(device, true);
		else
			owner.connect(device);
	}
}
