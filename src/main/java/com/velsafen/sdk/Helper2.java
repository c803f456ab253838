/*
 * Static helpers that convert between hex text and byte arrays, copy byte ranges, and test a tag's
 * first byte.
 */
package com.velsafen.sdk;

class Helper2 {

	/**
	 * Tests bit 0x20 of the first byte: "6F" gives true, "9F02" gives false, and any tag starting
	 * BF gives false. An empty string has no first byte and throws.
	 */
	public static boolean IsConstructedTag(String strTag) {
		byte[] ucByte;
		ucByte = Hex2Bytes(strTag);
		if (ucByte[0] == (byte) 0xBF)
			return false; // 0xBF tags are treated as not constructed
		if ((ucByte[0] & (byte) 0x20) > 0)
			return true;
		return false;
	}

	public static String Bytes2Hex(byte[] data) {
		return Bytes2Hex(data, 0, data.length);
	}

	/**
	 * Each byte becomes two uppercase digits, so {0x0A, 0xFF} gives "0AFF". offset plus length
	 * must stay within data.
	 */
	public static String Bytes2Hex(byte[] data, int offset, int length) {
		if (data == null)
			return null;

		StringBuilder str = new StringBuilder();

		for (int i = 0; i < length; i++) {
			str.append(String.format("%02X", data[i + offset]));
		}
		return str.toString();
	}

	/**
	 * Lowercase input is accepted because of toUpperCase, so "9f02" gives {0x9F, 0x02}. An odd
	 * length throws on the last charAt.
	 */
	public static byte[] Hex2Bytes(String strcode) {
		byte[] tBytes;
		String strTemp = strcode.toUpperCase();
		String HEX_DIGITS = "0123456789ABCDEF";

		tBytes = new byte[strTemp.length() / 2];
		for (int i = 0; i < strTemp.length(); i += 2) {
			int iStart = HEX_DIGITS.indexOf(strTemp.charAt(i));
			int iEnd = HEX_DIGITS.indexOf(strTemp.charAt(i + 1));

			tBytes[i / 2] = (byte) ((iStart << 4) | iEnd);
		}
		return tBytes;
	}

	/**
	 * Copies one byte at a time. Both ranges must fit their arrays, or it throws partway after
	 * some bytes are written.
	 */
	public static void Copy(byte[] sourceByte, int sourceOffset, byte[] desByte, int desOffset,
			int iLen) {

		for (int i = 0; i < iLen; i++) {
			desByte[desOffset + i] = sourceByte[sourceOffset + i];
		}
	}
}
