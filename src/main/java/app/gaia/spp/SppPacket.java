/*
 * Wraps a received RFCOMM frame body in a Packet, so the BLE parsing applies unchanged.
 */
package app.gaia.spp;

import app.ble.gatt.Packet;
import app.ble.gatt.PacketException;

/**
 * A GAIA packet received over RFCOMM: the frame's vendor, command and payload, read as the BLE
 * transport reads its packets.
 */
public class SppPacket extends Packet {

	SppPacket(byte[] body) throws PacketException {
		super(body);
	}
}
