package com.vellero.auth;

import android.os.AsyncTask;

import com.vellero.auth.crypto.CryptoHelper;
import com.vellero.auth.crypto.HttpClient2;
import com.vellero.config.AppConstants;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Registers an account at AppConstants.addAccountUrl. The request carries the provider and the
 * RSA-encrypted credentials, like the login request; the reply's "return" is "0" on success.
 * Failures: 1 = refused by the server, 2 = no reply.
 */
final class RegisterTask extends AsyncTask {

	private final AuthManager owner;
	private final String password;
	private final String name;
	private String fgsUserId;

	RegisterTask(AuthManager owner, String password, String name) {
		this.owner = owner;
		this.password = password;
		this.name = name;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String[] p = (String[]) params;
		fgsUserId = p[1];
		try {
			JSONObject credentials = new JSONObject();
			credentials.put("name", p[0]);
			credentials.put("userId", p[1]);
			credentials.put("verificationCode", p[2]);
			credentials.put("password", password);
			credentials.put("device", AppConstants.deviceId);
			byte[] cipher = CryptoHelper.getInstance().rsaEncrypt(AppConstants.publicKey, credentials.toString().getBytes());
			JSONObject request = new JSONObject();
			request.put("providerId", AppConstants.providerId);
			request.put("data", AuthManager.toHex(cipher));
			ByteArrayOutputStream reply = HttpClient2.post(AppConstants.addAccountUrl, new ByteArrayInputStream(request.toString().getBytes()));
			if (reply == null)
				return 2;
			return "0".equals(new JSONObject(reply.toString()).optString("return")) ? 0 : 1;
		} catch (Exception e) {
			return 2;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		int code = (Integer) result;
		if (code != 0) {
			owner.listener.addAccountFailed(code);
			return;
		}
		FGAccount account = new FGAccount(name, fgsUserId);
		AccountManager.getInstance().addAccount(account);
		AuthManager.saveAccount(account);
		owner.listener.addAccountSucceeded();
	}
}
