/*
 * Runs when a Bluetooth profile proxy connects. It keeps the proxy's connected devices that appear
 * in the candidate list, then connects, reports or stores them, and closes the proxy.
 */
package app.gaia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;

class ProfileListener implements BluetoothProfile.ServiceListener {
	final	GaiaManager owner;
	final	BluetoothAdapter adapter;
	final	List<BluetoothDevice> candidates;
	
	ProfileListener(GaiaManager manager, List<BluetoothDevice> candidateDevices, BluetoothAdapter bluetoothAdapter) {
		owner = manager;
		candidates = candidateDevices;
		adapter = bluetoothAdapter;
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		List<BluetoothDevice> connected = proxy.getConnectedDevices();
		List<BluetoothDevice> compatible = new ArrayList<BluetoothDevice>();
		// Matching uses BluetoothDevice equality, and the break adds each connected device at most
		// once, even if a candidate appears twice.
		if (connected.size() > 0) {
			for (BluetoothDevice device : connected) {
				for (BluetoothDevice candidate : candidates) {
					if (candidate.equals(device)) {
						compatible.add(device);
						break;
					}
				}
			}
		}
		if (compatible.size() > 0) {
			// A single match is connected directly, while two or more are left for a screen to
			// offer.
			if (compatible.size() == 1) {
				owner.connectZenbeVel(compatible.get(0));
			} else {
				compatible.size();
				// No screen listens while none is resumed, as at the login's scan: the next one gets them.
				if (owner.listener != null)
					owner.listener.onDevicesFound(compatible);
				else
					owner.foundDevices = compatible;
			}
		} else {
			candidates.size();
		}			
		// Reached on every path, so the proxy is closed whether or not anything matched.
		adapter.closeProfileProxy(profile, proxy);
	}
	
	@Override
	public void onServiceDisconnected(int arg0) {
    	
    }
}
