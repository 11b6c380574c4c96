/*
 * Packs and unpacks unsigned integers of one to four bytes in either byte order.
 */
package app.ble.gatt;

import ble.GattUuids;

/**
 * Byte helpers for the GAIA frames and the log hooks of the GATT callback.
 */
public class GattUtils {
    static final GattUuids uuids = new GattUuids();

    /**
     * Writes the low len bytes of value at offset. reverse false writes big-endian, true
     * little-endian.
     */
    public static void putUInt(int value, byte[] buffer, int offset, int len, boolean reverse) {
        for (int i = 0; i < len; i++) {
            int shift = (reverse ? i : len - 1 - i) * 8;
            // Example: value 0x1234 with len 2 gives 12 34, or 34 12 with reverse; bits above len
            // bytes are dropped.
            buffer[offset + i] = (byte) (value >> shift);
        }
    }

    /**
     * Reads len bytes at offset as an unsigned number, big-endian unless reverse.
     */
    public static int getUInt(byte[] buffer, int offset, int len, boolean reverse) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            int shift = (reverse ? i : len - 1 - i) * 8;
            // With len 4 and a most significant byte of 0x80 or more, the result is negative as an
            // int.
            value |= (buffer[offset + i] & 0xFF) << shift;
        }
        return value;
    }

    // Logging is compiled out in this build; the hooks keep their call sites.
    static void logMalformed(byte[] data) {
    }

    static void logUnknownOpcode(int opcode) {
    }

    static void logStatus(int status, boolean read) {
    }
}
