package com.vellero.auth;

/**
 * One user account on this device: a display name and the user's id at the auth server
 * ("-" for the device's main account).
 */
public final class FGAccount {

	private final String name;
	private final String fgsUserId;

	public FGAccount(String name, String fgsUserId) {
		this.name = name;
		this.fgsUserId = fgsUserId;
	}

	public String getName() {
		return name;
	}

	public String getFgsUserId() {
		return fgsUserId;
	}

	@Override
	public String toString() {
		return name + "#" + fgsUserId;
	}
}
