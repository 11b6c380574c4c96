package app.ble.gatt;

import android.os.Handler;
import android.os.Looper;

import app.gaia.GattConnection;

/**
 * Base class that forwards GATT events to its listener on the main thread.
 */
public abstract class GattEventDispatcher {
	/**
	 * Declared as GattEventListener, but cast to GattConnection on dispatch. Any other
	 * implementation throws ClassCastException.
	 */
	protected	GattEventListener listener;
	
	/** Handle a received data packet */
	protected void dispatchPacket(final Packet packet, final byte[] data) {
		// Delivered on the main thread in post order. listener is read when the task runs, not
		// when it is posted.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					((GattConnection) listener).onPacketReceived(packet, data);		
			}
		});
	}
	
	/** Handle an incoming connect or disconnect event */
	protected void dispatchConnected(final boolean isConnected) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					((GattConnection) listener).notifyConnected(isConnected);
			}
		});	
	}
	
	/**
	 * Set the listener for receiving GATT BLE events.
	 */
	public void setListener(GattEventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Interface for listening to events coming from the underlying GATT BLE layer.
	 */
	public interface GattEventListener {
	}
	
}
