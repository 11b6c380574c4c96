package app.gaia.spp;

/**
 * A GAIA packet received over RFCOMM: command and payload, without frame header, vendor or
 * checksum.
 */
public class SppPacket {
	private final int command;
	private final byte[] payload;

	SppPacket(int command, byte[] payload) {
		this.command = command;
		this.payload = payload;
	}

	/** The command without the acknowledgement bit */
	public int getOpcode() {
		return command & 0x7FFF;
	}

	/** True for an acknowledgement (command bit 0x8000) */
	public boolean isResponse() {
		return (command & 0x8000) != 0;
	}

	public byte[] getPayload() {
		return payload;
	}
}
