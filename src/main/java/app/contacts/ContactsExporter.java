/*
 * Hashes a slice of a character sequence to a 32-bit int, so equal text and seed always give the
 * same value.
 */
package app.contacts;

import java.nio.charset.StandardCharsets;

/**
 * Hashes phone numbers before they leave the device.
 */
public class ContactsExporter {

	/**
	 * MurmurHash3 x86_32 (public domain) over the UTF-8 bytes of data[offset, offset + len).
	 */
	public static int murmurHash3(CharSequence data, int offset, int len, int seed) {
		// offset and len count chars, not bytes; a non-ASCII character encodes to two or more
		// bytes, so bytes.length can exceed len.
		final byte[] bytes = data.subSequence(offset, offset + len).toString().getBytes(StandardCharsets.UTF_8);
		final int c1 = 0xcc9e2d51;
		final int c2 = 0x1b873593;
		// Whole four-byte blocks, read little-endian; for 10 bytes, blocks is 8 and the switch
		// below mixes the last 2.
		final int blocks = bytes.length & ~3;
		int h1 = seed;

		for (int i = 0; i < blocks; i += 4) {
			int k1 = (bytes[i] & 0xff) | ((bytes[i + 1] & 0xff) << 8) | ((bytes[i + 2] & 0xff) << 16) | (bytes[i + 3] << 24);
			k1 *= c1;
			k1 = Integer.rotateLeft(k1, 15);
			k1 *= c2;
			h1 ^= k1;
			h1 = Integer.rotateLeft(h1, 13);
			h1 = h1 * 5 + 0xe6546b64;
		}

		int k1 = 0;
		// The cases fall through, so a 3-byte tail gathers all three bytes before the single mix
		// in case 1.
		switch (bytes.length & 3) {
			case 3:
				k1 = (bytes[blocks + 2] & 0xff) << 16;
			case 2:
				k1 |= (bytes[blocks + 1] & 0xff) << 8;
			case 1:
				k1 |= (bytes[blocks] & 0xff);
				k1 *= c1;
				k1 = Integer.rotateLeft(k1, 15);
				k1 *= c2;
				h1 ^= k1;
		}

		// The encoded byte count, not len, goes into the final mix.
		h1 ^= bytes.length;
		h1 ^= h1 >>> 16;
		h1 *= 0x85ebca6b;
		h1 ^= h1 >>> 13;
		h1 *= 0xc2b2ae35;
		h1 ^= h1 >>> 16;
		return h1;
	}
}
