package com.vellero.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vellero.config.AppConstants;

/**
 * Public facade of the auth library; hands on to AuthManager.
 */
public final class FGInterface {

	/* verifyQRC failure codes */
	static final int VERIFY_NOT_ACTIVATED = 1;
	static final int VERIFY_INCORRECT_PIN = 2;
	static final int VERIFY_NO_OTP = 3;

	/* addAccount failure code; RegisterTask's are 1 (refused) and 2 (no reply) */
	static final int ADD_NOT_ACTIVATED = 3;

	/* activateWithCode failure code, as ActivationTask's when no reply comes */
	static final int ACTIVATE_NO_REPLY = 3;

	private static FGInterface instance = null;

	private FGInterface() {}

	public static FGInterface getInstance() {
		if (instance == null)
			instance = new FGInterface();
		return instance;
	}

	public void registerListener(FGInterfaceListener listener) {
		AuthManager.getInstance().setListener(listener);
	}

	/**
	 * @param login application id
	 * @param password application secret
	 * @param authUrl registration key: address of the server that hands out the device's data
	 */
	public void init(Activity activity, String login, String password, String authUrl) {
		AuthManager.getInstance().initialize(activity, login, password, authUrl);
	}

	/**
	 * A library whose credential check refused it (no server key from its native part) sends
	 * no activation and reports the failure.
	 */
	public void activateWithCode(String code) {
		if (AppConstants.publicKey == null) {
			AuthManager.getInstance().listener.activateFailed(ACTIVATE_NO_REPLY);
			return;
		}
		AuthManager.getInstance().activate(code);
	}

	/**
	 * Turns the selected account's PIN into its one-time code; the code is reported as the
	 * verification message for the payment server to check. Callers wait on a worker thread; the
	 * answer comes on the main thread, as the library's tasks answer.
	 */
	public void verifyQRC(final String data, String grid) {
		final FGInterfaceListener listener = AuthManager.getInstance().listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!AuthManager.isActivated() || !AuthManager.isNotBlocked()) {
					listener.verifyQrcFailed(VERIFY_NOT_ACTIVATED);
					return;
				}
				String otp = AuthManager.getPinOtp(data);
				if (otp.equals("INCORRECT PIN"))
					listener.verifyQrcFailed(VERIFY_INCORRECT_PIN);
				else if (otp.equals("NO OTP"))
					listener.verifyQrcFailed(VERIFY_NO_OTP);
				else
					listener.verifyQrcSucceeded(otp);
			}
		});
	}

	/**
	 * Registers the staff member's account at the auth server; the PIN is the account's
	 * password and its one-time code the verification code. An unactivated device has no key
	 * for that code and registers none.
	 */
	public void addAccount(String name, String identifier, String pin) {
		if (!AuthManager.isActivated()) {
			AuthManager.getInstance().listener.addAccountFailed(ADD_NOT_ACTIVATED);
			return;
		}
		AuthManager.getInstance().registerAccount(pin, name, identifier, AuthManager.getPinOtp(pin));
	}
}
