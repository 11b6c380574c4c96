/*
 * The caller's thread only creates the socket and starts the reader. The reader thread connects,
 * publishes output and posts every result, while sendCommandWithPayload writes from any thread.
 * socket marks the current connection, and post checks it, so a reader whose socket was closed by
 * disconnect posts nothing more. Sending throws until the reader has connected, and again after a
 * disconnect or a failure.
 */
package app.gaia.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import app.ble.gatt.PacketException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * GAIA client over an RFCOMM socket. connect returns at once: a reader thread connects, then
 * parses the incoming frames and posts them to the handler as messages: 0 packet (obj SppPacket),
 * 1 connected, 2 error, 4 disconnected or connection failed, 5 event notification (obj SppPacket).
 * Frames are FF 01 flags length vendor(2) command(2) payload, plus an XOR checksum when flags bit 0
 * is set.
 */
public class SppClient {
	/** Serial Port Profile, used by channel type 0 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** GAIA's own RFCOMM service, used by any other channel type */
	private static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

	private static final int SOF = 0xFF;
	private static final int VERSION = 1;
	private static final int FLAG_CHECKSUM = 1;
	/**
	 * The length travels in one byte, so longer payloads are refused before anything is written.
	 */
	private static final int MAX_PAYLOAD = 254;
	private static final int EVENT_NOTIFICATION = 0x4003;

	private int channelType;
	private Handler handler;
	private volatile BluetoothSocket socket;
	private volatile OutputStream output;

	public void setChannelType(int type) {
		channelType = type;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Starts connecting; the outcome arrives as message 1 or 4 */
	public void connect(String address) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			throw new IOException("No Bluetooth adapter");
		// One connection per client; disconnect or a read failure clears socket.
		if (socket != null)
			throw new IOException("Already connected");
		final BluetoothSocket s = adapter.getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(channelType == 0 ? SPP_UUID : GAIA_UUID);
		// Set before the reader starts, so the reader's first post already matches.
		socket = s;
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				read(s);
			}
		}, "SppClient");
		reader.setDaemon(true);
		reader.start();
	}

	/** Closes the socket. Nothing more is posted for it. */
	public void disconnect() throws IOException {
		BluetoothSocket s = socket;
		// Cleared before close, so the IOException that the close causes in the reader finds a
		// different socket, posts no message 4 and leaves a newer connection's fields alone.
		socket = null;
		output = null;
		if (s != null)
			s.close();
	}

	public void sendCommand(int vendor, int command) throws IOException {
		sendCommandWithPayload(vendor, command, new byte[0]);
	}

	/**
	 * Synchronized so that frames from different threads never interleave on the stream.
	 */
	public synchronized void sendCommandWithPayload(int vendor, int command, byte[] payload) throws IOException {
		OutputStream out = output;
		if (out == null)
			throw new IOException("Not connected");
		if (payload.length > MAX_PAYLOAD)
			throw new IOException("Payload too long: " + payload.length);
		// Example: vendor 0x1234, command 0x0056 and a one-byte payload give 9 bytes: FF 01 00 01
		// 12 34 00 56 followed by the payload byte.
		byte[] frame = new byte[8 + payload.length];
		frame[0] = (byte) SOF;
		frame[1] = VERSION;
		frame[2] = 0;
		frame[3] = (byte) payload.length;
		frame[4] = (byte) (vendor >> 8);
		frame[5] = (byte) vendor;
		frame[6] = (byte) (command >> 8);
		frame[7] = (byte) command;
		System.arraycopy(payload, 0, frame, 8, payload.length);
		out.write(frame);
		out.flush();
	}

	/** Runs on the reader thread until the socket fails or is closed */
	private void read(BluetoothSocket s) {
		try {
			s.connect();
			InputStream in = s.getInputStream();
			// Published only after connect succeeds, which is what lets sends through.
			output = s.getOutputStream();
			if (!post(s, 1, null))
				return;
			while (true) {
				SppPacket packet = readPacket(s, in);
				post(s, packet.getOpcode() == EVENT_NOTIFICATION && !packet.isResponse() ? 5 : 0, packet);
			}
		} catch (IOException e) {
			// Only the reader of the current socket clears the shared fields, so a stale reader
			// cannot wipe a newer connection.
			if (post(s, 4, null)) {
				socket = null;
				output = null;
			}
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Reads up to the next whole frame, skipping bytes until a start of frame */
	private SppPacket readPacket(BluetoothSocket s, InputStream in) throws IOException {
		while (true) {
			// Bytes before a start marker are discarded, which lets the reader resynchronise after
			// garbage or a lost frame.
			if (readByte(in) != SOF)
				continue;
			int version = readByte(in);
			if (version != VERSION)
				continue;
			int flags = readByte(in);
			int length = readByte(in);
			// length is 0 to 255, so the body is 4 to 259 bytes: vendor, command, then payload.
			byte[] body = new byte[4 + length];
			for (int i = 0; i < body.length; i++)
				body[i] = (byte) readByte(in);
			if ((flags & FLAG_CHECKSUM) != 0) {
				// XOR of the four header bytes and every body byte; the byte after the body must
				// equal it.
				int sum = SOF ^ version ^ flags ^ length;
				for (byte b : body)
					sum ^= b & 0xFF;
				if (readByte(in) != sum) {
					// The bad frame is dropped after message 2, and the scan goes on to the next
					// start marker.
					post(s, 2, "Checksum mismatch");
					continue;
				}
			}
			try {
				return new SppPacket(body);
			} catch (PacketException e) {
				// body always holds vendor and command
				throw new IOException(e);
			}
		}
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		// End of stream becomes an exception, which ends the read loop and posts message 4.
		if (b < 0)
			throw new EOFException();
		return b;
	}

	/** Posts only while s is still the current socket; false otherwise */
	private boolean post(BluetoothSocket s, int what, Object obj) {
		Handler h = handler;
		if (socket != s || h == null)
			return false;
		h.obtainMessage(what, obj).sendToTarget();
		return true;
	}
}
