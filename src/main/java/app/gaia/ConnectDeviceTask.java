/*
 * A Runnable that, when run, asks its GaiaManager to connect to the given device through
 * connectPttDual.
 */
package app.gaia;

import android.bluetooth.BluetoothDevice;

class ConnectDeviceTask implements Runnable {
	final GaiaManager owner;
	final BluetoothDevice device;
	
	ConnectDeviceTask(GaiaManager manager, BluetoothDevice device) {
		owner = manager;
		this.device = device;
	}

	@Override
	public void run() {
		owner.connectPttDual(device);
	}
}
