/*
 * Base class for one kind of Bluetooth link. Subclasses implement connecting, status requests and
 * command sending, and report back through the Listener. Each callback passes the link itself, so
 * one listener can serve several links.
 */
package app.gaia;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * A class for handling a specific BT connection type.
 * Currently this may be Serial Connection or BLE Gatt Connection.
 */
public abstract class DeviceLink {
	/**
	 * Never assigned in this class. Subclasses drop callbacks while it is null and cast it to
	 * GaiaManager.
	 */
	protected	Listener	listener;
	/**
	 * Subclasses pass its previous value as the fast flag when a reconnect is scheduled.
	 */
	protected	boolean connected;
	/**
	 * Held for subclasses; this class never reads it.
	 */
	protected	Context context;
	
	public DeviceLink(Context context) {
		this.context = context;	
	}

	/** Connect to a device */
	public abstract void connect(BluetoothDevice device);
	
	/** Disconnect */
	public abstract void disconnect();

	/** Request status update */
	public abstract void requestStatus();

	/** Send a command with an optional payload */
	public abstract void sendCommand(int command, byte[] payload);

	/**
	 * Interface for listening to GAIA responses.
	 * Currently implemented by GaiaManager.
	 */
	public interface Listener {
		void onConnected(DeviceLink link);

		void scheduleReconnect(DeviceLink link, boolean fast);

		void onPairingResult(BluetoothDevice device, boolean paired);
	}
}
