/*
 * Carries a numeric code in the package-visible code field and puts it in the message.
 */
package app.ble.gatt;

/**
 * Thrown when a packet cannot be built or parsed: 0 = payload too long, 3 = buffer shorter than
 * the header.
 */
public class PacketException extends Exception {
    final int code;

    public PacketException(int code) {
        super("Malformed packet (" + code + ")");
        this.code = code;
    }
}
