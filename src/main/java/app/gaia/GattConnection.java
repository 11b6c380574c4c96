package app.gaia;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.ble.gatt.BleDevice;
import app.ble.gatt.GattEventDispatcher.GattEventListener;
import app.ble.gatt.Packet;

/**
 * Implementation of DeviceLink using a Bluetooth Low-Energy connection.
 * Delegates actual BLE operations to a BLE GATT Client instance.
 */
public class GattConnection extends DeviceLink implements GattEventListener {
	private		BleDevice gattClient;
	
	public GattConnection(Context ctx) {
		super(ctx);
		gattClient = new BleDevice(ctx);
		gattClient.setListener(this);
	}

	/** {@inheritDoc} */	
	@Override
	public void connect(BluetoothDevice device) {
		gattClient.connect(device);
	}

	/** {@inheritDoc} */
	@Override
	public void disconnect() {
		gattClient.disconnect();
	}

	/** {@inheritDoc} */
	@Override
	public void requestStatus() {
		// Same status request as SerialConnection: opcode 16385 with value 11.
		gattClient.sendCommandWithValue(16385, 11);
	}

	/** {@inheritDoc} */
	@Override
	public void sendCommand(int opcode, byte[] payload) {
		if (payload != null)
			gattClient.sendCommandWithPayload(opcode, payload);
		else
			gattClient.sendCommand(opcode);
	}

	/** Called on connection changes; false means the device got disconnected */
	public void notifyConnected(boolean isConnected) {
		// Events arriving before a listener is set are dropped, and connected stays as it was.
		if (listener == null)
			return;
		
		if (isConnected) {
			connected = true;
			listener.onConnected(this);
		} else {
			// true means a live link dropped and a fast reconnect is asked. false means the link
			// never came up.
			boolean fast = connected;
			connected = false;
			if (listener != null)
				listener.scheduleReconnect(this, fast);				
		}
	}
	
	/** Called on an incoming packet; opcode 16387 is passed on as an event, others as responses */
	public void onPacketReceived(Packet packet, byte[] payload) {
		if (listener == null)
			return;
		
		// The payload argument is not used. Data always comes from packet.getPayload().
		if (packet.getOpcode() == 16387)
			((GaiaManager)listener).onEvent(this, packet.getPayload());
		else
			((GaiaManager)listener).onResponse(this, packet.isResponse(),
				packet.getOpcode(), packet.getPayload());
	}
}
