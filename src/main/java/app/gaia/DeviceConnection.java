package app.gaia;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * A class for handling a specific BT connection type.
 * Currently this may be Serial Connection or BLE Gatt Connection.
 */
public abstract class DeviceConnection {
	/**
	 * Never assigned in this class. Subclasses drop callbacks while it is null and cast it to
	 * GaiaManager.
	 */
	protected	ConnectionListener	listener;
	/**
	 * Subclasses pass its previous value as the fast flag when a reconnect is scheduled.
	 */
	protected	boolean connected;
	protected	Context context;
	
	public DeviceConnection(Context context) {
		this.context = context;	
	}

	/** Connect to a device */
	public abstract void connect(BluetoothDevice device);
	
	/** Disconnect */
	public abstract void disconnect();

	/** Request status update */
	public abstract void requestStatus();

	/** Send a command with an optional payload */
	public abstract void sendData(int data, byte[] payload);

	/**
	 * Interface for listening to GAIA responses.
	 * Currently implemented by GaiaManager.
	 */
	public interface ConnectionListener {

	}
}
