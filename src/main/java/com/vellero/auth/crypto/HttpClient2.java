package com.vellero.auth.crypto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP(S) client of the auth library, and the check character of RandomCode.
 */
public final class HttpClient2 {

	private static HttpClient2 instance = null;

	private HttpClient2() {}

	public static HttpClient2 getInstance() {
		if (instance == null)
			instance = new HttpClient2();
		return instance;
	}

	/* POSTs the body to url; the reply body, or null on any error or a non-2xx answer */
	public static ByteArrayOutputStream post(String url, InputStream body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			try (OutputStream os = conn.getOutputStream()) {
				copy(body, os);
			}
			if (conn.getResponseCode() / 100 != 2)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				copy(in, out);
			}
			return out;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
	}

	/* A registration key is the address of the server that hands out the device's data */
	public static boolean isValid(String key) {
		if (key == null)
			return false;
		try {
			String protocol = new URL(key).getProtocol();
			return protocol.equals("http") || protocol.equals("https");
		} catch (Exception e) {
			return false;
		}
	}

	/* Check character: sum of the characters' alphabet positions, modulo the alphabet size */
	public int checksum(char[] chars) {
		String alphabet = "23456789ABCDEFH1JKLMN0PQRSTUWXYZ";
		int sum = 0;
		for (char c : chars)
			sum += Math.max(alphabet.indexOf(c), 0);
		return sum % alphabet.length();
	}
}
