/*
 * Represents one framed message: a 2-byte header, a 2-byte opcode and the payload bytes after
 * them. Outgoing packets are built from fields and encoded once into a cached frame; incoming ones
 * are parsed from a received buffer, which is kept as the frame. The top opcode bit marks a
 * response, and getType reads the response type from the first payload byte.
 */
package app.ble.gatt;

import lombok.SneakyThrows;

public class Packet {
    int header = 0xA;
    int opcode;
    byte[] payload = new byte[0];
    byte[] frame;


    public Packet(int header, int opcode, byte[] payload) {
        this.header = header;
        this.opcode = opcode;
        this.payload = payload;
        // A null frame makes encode build and cache the bytes on its first call.
        frame = null;
    }

    @SneakyThrows
    public byte[] encode() {
        byte[] frame;

        if(this.frame == null) {
            int opcode = this.opcode;
            byte[] payload = this.payload;
            if(payload.length > 16) {
                // A payload over 16 bytes is rejected, so an encoded frame is at most 20 bytes;
                // SneakyThrows lets the checked PacketException escape without a throws clause.
                throw new PacketException(0);
            }

            frame = new byte[payload.length+4];
            GattUtils.putUInt(this.header, frame, 0, 2, false);
            GattUtils.putUInt(opcode, frame, 2, 2, false);
            System.arraycopy(payload,0,frame,4,payload.length);
            this.frame = frame;
        }
        else
            frame = this.frame;
        return frame;
    }

    public int getOpcode() {
        return opcode & 0x7FFF; // lower 15 bits; the top bit marks a response
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getType() {
        // Returns -1 for non-responses, an empty payload or a first byte outside 0 to 7; a payload
        // starting with 3 gives 3.
        if(!this.isResponse() || this.payload == null || this.payload.length < 1)
            return -1;

        byte[] payload = this.payload;
        switch(payload[0]) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            default:
                return -1;
        }
    }

    public boolean isResponse() {
        return (opcode & 0x8000) > 0;
    }

    // Builds a packet from notification data received over BLE
    public Packet(byte[] buffer) throws PacketException{
        int length = buffer.length - 4;
        // A 3-byte buffer gives length -1 and throws, while exactly 4 bytes leaves the payload as
        // the empty default array.
        if(length < 0) {
            throw new PacketException(3);
        }
        this.header = GattUtils.getUInt(buffer, 0, 2, false);
        this.opcode = GattUtils.getUInt(buffer, 2, 2, false);
        if(length > 0) {
            byte[] payload = new byte[length];
            System.arraycopy(buffer, 4, payload, 0, length);
            this.payload = payload;
        }
        // The received buffer is kept as the frame, so encode returns it unchanged.
        this.frame = buffer;
    }
}
