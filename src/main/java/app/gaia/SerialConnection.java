/*
 * Links to a device over an SPP client, which reports back through a Handler. The handler's
 * message codes become response, connect, error, disconnect and event calls on the listener.
 * Connect, disconnect, status and command calls go to the client. Any IOException is printed and
 * not rethrown, so callers see no failure.
 */
package app.gaia;

import app.gaia.spp.SppClient;
import app.gaia.spp.SppPacket;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

public class SerialConnection extends DeviceLink {
	@SuppressLint("HandlerLeak")
	private		Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (listener == null)
							return;
						switch (msg.what) {
							case 0:
								SppPacket p = (SppPacket) msg.obj;
								((GaiaManager)listener).onResponse(SerialConnection.this, p.isResponse(),
									p.getOpcode(), p.getPayload());
								break;
							case 1:
								connected = true;
								listener.onConnected(
									SerialConnection.this);
								break;
							case 2:
								((GaiaManager)listener).onError(SerialConnection.this, 
										msg.toString());
								break;
							case 4:
								// fast is true only if the link was up before this message, so it
								// is read before connected is cleared.
								boolean fast = connected;
								connected = false;
								listener.scheduleReconnect(
									SerialConnection.this, fast);
								break;
							case 5:
								byte[] payload = ((SppPacket)msg.obj).getPayload();
								((GaiaManager) listener).onEvent(
									SerialConnection.this, payload);
								break;
						}

					}
				};
	private		SppClient	client;
	
	public SerialConnection(Context ctx) {
		super(ctx);
		client = new SppClient();
		client.setChannelType(0);
		client.setHandler(handler);
	}
	
	/** Connect to a device */
	@Override
	public void connect(BluetoothDevice device) {
		try {
			client.connect(device.getAddress());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Disconnect any connected device */
	@Override
	public void disconnect() {
		try {
			client.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/** Ask for a status update */
	@Override
	public void requestStatus() {
		try {
			// Sends opcode 16385 with the one-byte payload 11, the same opcode and value that the
			// BLE link's requestStatus passes.
			client.sendCommandWithPayload(10, 16385,
				new byte[] {11});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Send a command, with a payload when one is given */
	@Override
	public void sendCommand(int opcode, byte[] payload) {
		try {
			if (payload != null)
				client.sendCommandWithPayload(10, opcode, payload);
			else
				client.sendCommand(10, opcode);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
}
