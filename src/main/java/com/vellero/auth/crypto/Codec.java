package com.vellero.auth.crypto;

import java.io.ByteArrayOutputStream;

/**
 * Text form of the binary data exchanged with the auth server: Base32 over the same
 * 32-character alphabet as RandomCode (5 bytes per 8 characters).
 */
public final class Codec {

	private static final String ALPHABET = "23456789ABCDEFH1JKLMN0PQRSTUWXYZ";

	private Codec() {}

	public static String encode(byte[] data) {
		if (data == null)
			return "";
		StringBuilder out = new StringBuilder();
		int buffer = 0, bits = 0;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				out.append(ALPHABET.charAt((buffer >> (bits - 5)) & 31));
				bits -= 5;
			}
		}
		if (bits > 0)
			out.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
		return out.toString();
	}

	/* Characters outside the alphabet are skipped; trailing bits that make no whole byte are dropped. */
	public static byte[] decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (char c : text.toUpperCase().toCharArray()) {
			int v = ALPHABET.indexOf(c);
			if (v < 0)
				continue;
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				out.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		return out.toByteArray();
	}
}
