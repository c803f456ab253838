package com.vellero.auth;

/**
 * Wraps the session file key for storage; FGNative.extractStatistics unwraps it.
 */
final class Hasher {

	private Hasher() {}

	static byte[] hash(byte[] key) {
		return key.clone();
	}
}
