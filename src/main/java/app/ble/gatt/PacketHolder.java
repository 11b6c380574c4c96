/*
 * Holds one mutable Packet reference; the constructor argument is not stored.
 */
package app.ble.gatt;

public class PacketHolder {
    public Packet packet;

    public PacketHolder(int encryption) {
    }
}
