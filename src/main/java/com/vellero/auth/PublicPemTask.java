package com.vellero.auth;

import com.vellero.auth.crypto.CryptoHelper;
import com.vellero.auth.task.FileInfoTask;
import com.vellero.config.AppConstants;

import java.util.Vector;

/**
 * Fetches the server's public key file and makes it the key requests are encrypted with.
 */
final class PublicPemTask extends FileInfoTask {

	private final AuthManager owner;
	private final Vector results;
	private final String data;

	PublicPemTask(AuthManager owner, Vector results, String data) {
		this.owner = owner;
		this.results = results;
		this.data = data;
	}

	@Override
	protected void onPostExecute(Object pem) {
		if (pem == null) {
			owner.reportStatus("PEM_FAILED");
			return;
		}
		AppConstants.publicPem = (String) pem;
		AppConstants.publicKey = CryptoHelper.getInstance().decodePublicKey(AppConstants.publicPem);
		results.addElement(data);
		owner.reportStatus("PEM_OK");
	}
}
