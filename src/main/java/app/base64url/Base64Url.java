/*
 * Converts between byte arrays and unpadded URL-safe Base64 text using the table below; decode
 * rejects padding, other characters, impossible lengths and nonzero trailing bits, so
 * encode(decode(s)) returns s for any accepted s.
 */
package app.base64url;

import java.io.ByteArrayOutputStream;

public abstract class Base64Url {
	public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

	public static byte[] decode(String data) {
		// A length of 1 mod 4 leaves only 6 bits, too few for a byte, while lengths 0, 2 and 3 mod
		// 4 are allowed because encode writes no padding.
		if (data == null || (data.length() & 3) == 1) {
			throw new IllegalArgumentException("invalid base64url length");
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream((data.length() * 3) / 4);
		int accumulator = 0;
		int bits = 0;
		for (int index = 0; index < data.length(); index++) {
			char character = data.charAt(index);
			int value;
			if (character >= 'A' && character <= 'Z') {
				value = character - 'A';
			} else if (character >= 'a' && character <= 'z') {
				value = character - 'a' + 26;
			} else if (character >= '0' && character <= '9') {
				value = character - '0' + 52;
			} else if (character == '-') {
				value = 62;
			} else if (character == '_') {
				value = 63;
			} else {
				value = -1;
			}
			if (value < 0) {
				throw new IllegalArgumentException("invalid base64url character");
			}
			// Only the low 14 bits are ever read, so bits shifted out of the int do not matter;
			// for example "QQ" gives 16<<6|16 = 1040 with 12 bits, writes (1040>>4)&0xff = 65 and
			// leaves 4 zero bits.
			accumulator = (accumulator << 6) | value;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				output.write((accumulator >> bits) & 0xff);
			}
		}
		// Leftover bits must be zero for canonical input
		if (bits > 0 && (accumulator & ((1 << bits) - 1)) != 0) {
			throw new IllegalArgumentException("non-canonical base64url");
		}
		return output.toByteArray();
	}

	public static String encode(byte[] data) {
		if (data == null || data.length == 0) {
			return "";
		}
		// The capacity ceil(4n/3) is the exact unpadded length.
		StringBuilder output = new StringBuilder((data.length * 4 + 2) / 3);
		int index = 0;
		for (; index + 2 < data.length; index += 3) {
			int block = ((data[index] & 0xff) << 16) | ((data[index + 1] & 0xff) << 8) | (data[index + 2] & 0xff);
			output.append(ALPHABET[(block >> 18) & 63]);
			output.append(ALPHABET[(block >> 12) & 63]);
			output.append(ALPHABET[(block >> 6) & 63]);
			output.append(ALPHABET[block & 63]);
		}
		// One leftover byte yields two characters and two yield three, with the unused low bits
		// zero as decode requires.
		if (index < data.length) {
			int block = (data[index] & 0xff) << 16;
			output.append(ALPHABET[(block >> 18) & 63]);
			index++;
			if (index < data.length) {
				block |= (data[index] & 0xff) << 8;
				output.append(ALPHABET[(block >> 12) & 63]);
				output.append(ALPHABET[(block >> 6) & 63]);
			} else {
				output.append(ALPHABET[(block >> 12) & 63]);
			}
		}
		return output.toString();
	}
}
