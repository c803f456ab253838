package com.vellero.auth;

/**
 * Stand-in for the auth library's native part (a device library that cannot be had here).
 * It holds none of the native side's values: the credential check never passes, keyed values
 * and the server key are not there, and the device id is taken as given.
 */
public final class FGNative {

	/* Credential check of the application id and secret: this stand-in accepts none */
	public static int init(String appId, String appSecret) {
		return -1;
	}

	/* Self-test of the native hash; there is none here */
	public static int TestHash(int mode) {
		return 0;
	}

	public static void getList() {
	}

	public static String getWithKey(String key) {
		return null;
	}

	public static byte[] ReadPublicPem() {
		return null;
	}

	public static void Initpath(String packageName) {
	}

	public static String generateId(String deviceId, int version, char separator) {
		return deviceId;
	}

	/* Unwraps a key wrapped by Hasher.hash */
	public static byte[] extractStatistics(byte[] wrapped) {
		return wrapped.clone();
	}
}
