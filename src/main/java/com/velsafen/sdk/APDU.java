/*
 * Builds and parses reader frames and converts between hex text, bytes and display amounts.
 * generateCommand wraps a command in a fixed prologue plus an XOR check byte from calculateLRC.
 * generateSerialCommand instead puts a two-byte length before the payload and its check byte. One
 * shared instance from getInstance holds the fields that parseResponseData fills, while the static
 * helpers keep no state.
 */
package com.velsafen.sdk;

import java.util.Locale;

public class APDU {
	public byte CLA;
	public byte INS;
	public byte P1;
	public byte P2;
	public byte LEN;
	public byte LRC;
	public byte Lc;
	public byte Le;
	public byte SW1;
	public byte SW2;

	public byte NAD;
	public byte PCB;

	public byte data[];

	private static APDU instance = null;

	/**
	 * Created on the first call and returned after that, so all callers share one set of fields.
	 */
	public static APDU getInstance() {
		if (instance == null) {
			instance = new APDU();
		}
		return instance;
	}

	public static byte calculateLRC(byte[] xorB) {
		byte lrc = 0x00;

		for (int i = 0; i < xorB.length; i++) {
			// XOR of all bytes: for {0x01, 0x00, 0x02, 0xAA, 0xBB} the running value goes 0x01,
			// 0x01, 0x03, 0xA9, 0x12. An empty array gives 0x00.
			lrc = (byte) (lrc ^ xorB[i]);
		}

		return lrc;
	}

	public static byte[] generateCommand(byte[] command) {

		// The length byte keeps only the low eight bits of command.length, and the check byte
		// covers the prologue as well as the command.
		byte prologue[] = { 0x01, 0x00, (byte) command.length };
		byte xorB[] = new byte[prologue.length + command.length];

		// [prologue => NAD, PCB, LEN][command] => calculate x-OR as LRC
		System.arraycopy(prologue, 0, xorB, 0, prologue.length);
		System.arraycopy(command, 0, xorB, 3, command.length);

		byte LRC[] = { calculateLRC(xorB) };

		// build output => [prologue => NAD, PCB, LEN][command][LRC]
		byte arraySend[] = new byte[xorB.length + LRC.length];
		System.arraycopy(xorB, 0, arraySend, 0, xorB.length);
		System.arraycopy(LRC, 0, arraySend, xorB.length, LRC.length);
		return arraySend;
	}

	public static byte[] generateSerialCommand(byte[] command) {
		byte LRC[] = { calculateLRC(command) };

		byte arraySend[] = new byte[command.length + LRC.length];
		System.arraycopy(command, 0, arraySend, 0, command.length);
		System.arraycopy(LRC, 0, arraySend, command.length, LRC.length);


		// Two-byte big-endian length of payload plus check byte: a 5-byte command gives 6, text
		// "0006", bytes {0x00, 0x06}.
		String arrayLen = String.format("%04x", (arraySend.length & 0xffff))
				.toUpperCase(Locale.US);

		byte len[] = APDU.hexStringToByteArray(arrayLen);

		byte arr[] = new byte[len.length + arraySend.length];
		System.arraycopy(len, 0, arr, 0, len.length);
		System.arraycopy(arraySend, 0, arr, len.length, arraySend.length);

		return arr;
	}

	// reads NAD, PCB, LEN from the response header and copies it into data
	public void parseResponseData(byte[] response) {
		// Reads the first three bytes of the caller's array into this instance's fields. The
		// array needs at least 3 bytes.
		this.NAD = response[0];
		this.PCB = response[1];
		this.LEN = response[2];

		// data copies the header too, so it holds LEN plus 3 bytes, cut to the array's size: LEN
		// 0x05 with 10 bytes gives 8. LEN is a signed byte, so 0xFE gives 1, and 0x80 gives a
		// negative sum that is clamped to 0.
		int length = response[2] + 3;
		if (length > response.length) {
			length = response.length;
		}
		if (length < 0) {
			length = 0;
		}

		data = new byte[length];
		for (int i = 0; i < data.length; i++) {
			data[i] = response[i];
		}
	}

	public static String valueForKey(byte[] response) {
		int location = 5;
		boolean found = false;

		// Returns "FFFF" when the array is too short or when neither byte 5 nor byte 6 has hex
		// text "48"; if both match, index 5 wins.
		if (response == null || response.length < 7) {
			return "FFFF";
		}

		String byte5 = Helper.Byte2HexString(response[5]);
		String byte6 = Helper.Byte2HexString(response[6]);

		if (byte5.equals("48")) {
			location = 5;
			found = true;
		}// if
		else if (byte6.equals("48")) {
			location = 6;
			found = true;
		}// else if

		if (found == true) {
			// The byte after the marker is the value's length. The bytes that follow, clamped to
			// the array's end, are hex-encoded, and a negative length gives an empty string.
			byte len = response[location + 1];
			String cardno = new String();

			int end = Math.min(len + (location + 2), response.length);

			for (int k = (location + 2); k < end; k++) {
				cardno += Helper.Byte2HexString(response[k]);
			}// for

			return cardno;
		}// if
		else {
			return "FFFF";
		}// else

	}

	public static String getMagSwipeCardInfo(String response) {
		String[] sections = response.split("5F22");

		String cardInfo = new String();

		if (sections.length < 2) {
			return cardInfo;
		}

		byte[] sectionBytes = sections[1].getBytes();
		// The first byte's value is the count, clamped to the section length: section "ABC" starts
		// with 65, so min(65, 3) = 3 bytes are encoded.
		int count = sectionBytes.length > 0 ? Math.min(sectionBytes[0], sectionBytes.length) : 0;

		for (int k = 0; k < count; k++) {
			cardInfo += Helper.Byte2HexString(sectionBytes[k]);
		}

		return cardInfo;
	}

	static public String convertStringToHex(String str) {

		char[] chars = str.toCharArray();

		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			// Zero padded to two digits: '\n' gives "0a", while 'A' gives "41".
			hex.append(String.format("%02x", (int) chars[i]));
		}

		return hex.toString();
	}

	public static String convertHexToString(String hex) {

		// Pairs are read only while two characters remain, so "414" gives "A". A pair that is not
		// hex makes Integer.parseInt throw NumberFormatException.
		StringBuilder sb = new StringBuilder();
		StringBuilder temp = new StringBuilder();

		// 49204c6f7665204a617661 split into two characters 49, 20, 4c...
		for (int i = 0; i < hex.length() - 1; i += 2) {

			// grab the hex in pairs
			String output = hex.substring(i, (i + 2));
			// convert hex to decimal
			int decimal = Integer.parseInt(output, 16);
			// convert the decimal to character
			sb.append((char) decimal);

			temp.append(decimal);
		}// for

		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		// Each pair of hex digits becomes one byte, so "0A1F" gives {0x0A, 0x1F}. An odd length
		// makes charAt run past the end and throw.
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	static public CharSequence formatNumberToCurrency(String number) {
		// Separators are stripped and leading zeros dropped, and the last two digits become
		// decimals. For example, "1234567" gives "12,345.67" with default-locale grouping, and
		// "0005" gives "0.05". A string that fails to parse returns "".
		number = number.replace(",", "");
		number = number.replace(".", "");

		CharSequence temp = "";

		try {
			long val = Long.parseLong(number);
			number = String.format("%d", val);

			if (number.length() > 2) {
				String dec = number.substring(number.length() - 2);
				String num = number.substring(0, number.length() - 2);
				if (num.length() > 3) {
					num = String.format("%,d", Long.parseLong(num));
				}

				number = num + "." + dec;
			} else {
				val = Integer.parseInt(number);
				number = String.format("%02d", val);
				number = "0." + number;
			}

			temp = number;

		} catch (Exception e) {
		}

		return temp;
	}

	static public CharSequence formatNumberWithDecimal(String number) {
		CharSequence temp = "";
		try {

			// Uses the same split as formatNumberToCurrency but without removing separators or
			// grouping: "12345" gives "123.45", while "1,000" fails to parse and returns "".
			long val = Long.parseLong(number);
			number = String.format("%d", val);

			if (number.length() > 2) {
				String dec = number.substring(number.length() - 2);
				String num = number.substring(0, number.length() - 2);
				number = num + "." + dec;

			} else {
				val = Integer.parseInt(number);
				number = String.format("%02d", val);
				number = "0." + number;

			}

			temp = number;

		} catch (Exception ex) {

		}
		String str = temp.toString();
		return temp;
	}

}
