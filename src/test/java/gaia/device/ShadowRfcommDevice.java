// Test shadow for the stand-in devices: one RFCOMM socket per device address, registered in robolectric.properties.
package gaia.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Robolectric's devices share one RFCOMM socket; here each address has its own, so the phone's
 * connection to an address reaches the {@link GaiaDevice} that listens on it and no other.
 */
@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {

    /** The socket of each address; GaiaDevice puts a new one in place each time it listens. */
    public static final Map<String, BluetoothSocket> SOCKETS = new ConcurrentHashMap<>();

    /**
     * Robolectric injects the BluetoothDevice this shadow belongs to; its address is the key into
     * SOCKETS.
     */
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // computeIfAbsent hands back the socket already stored for the address, so every call for
        // one address gets the same socket until the map entry is replaced. An address with no
        // entry gets a new shadow socket, kept for later calls. The uuid is ignored.
        return SOCKETS.computeIfAbsent(realDevice.getAddress(), address -> Shadow.newInstanceOf(BluetoothSocket.class));
    }
}
