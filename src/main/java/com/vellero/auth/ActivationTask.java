/*
 * Handles the server's reply to an activation request. The first seven characters hold a status
 * code. On success, the rest is a payload that is decoded, split into parts, checked against the
 * configured provider and stored in the shared AppConstants fields. The owner then saves the
 * session and notifies its listener.
 */
package com.vellero.auth;

import com.vellero.auth.crypto.Codec;
import com.vellero.auth.crypto.CryptoHelper;
import com.vellero.auth.task.TokenTask;
import com.vellero.config.AppConstants;

import java.util.Vector;

final class ActivationTask extends TokenTask {

	private final String userId;
	private AuthManager owner;

	ActivationTask(AuthManager owner, String userId) {
		this.owner = owner;
		this.userId = userId;
	}

	@Override
	protected void onPostExecute(Object data) {

		String response = (String) data;

		if (response != null) {
			// The status prefix is always seven characters long, so a reply shorter than that
			// throws here.
			String errorCode = response.substring(0, 7);
			int err = CryptoHelper.getInstance().hashToInt(errorCode);

			if (err != 0) {

				// A nonzero status is passed to the listener with its sign flipped.
				owner.listener.activateFailed(-err);

				return;
			}

			AppConstants.fid = this.userId;
			AppConstants.payload = response.substring(7);

			byte[] payload = Codec.decode(AppConstants.payload);

			Vector payloadVector = CryptoHelper.getInstance().splitPayload(
					AppConstants.fid, payload);

			// Exactly four parts are required. Indexes 0 to 2 are provider id, token and server
			// salt, and the fourth part is not read here.
			if (payloadVector.size() != 4) {

				owner.listener.activateFailed(1);
				return;
			}

			String providerId = new String((byte[]) payloadVector.elementAt(0));

			// If the provider does not match, the callback ends with no listener call at all.
			if (providerId.equals(AppConstants.providerId)) {

				AppConstants.token = new String(
						(byte[]) payloadVector.elementAt(1));
				AppConstants.serverSalt = new String(
						(byte[]) payloadVector.elementAt(2));

				try {
					// Create default main account
					FGAccount account = new FGAccount("MAIN_ACCOUNT", "-");
					AccountManager.getInstance().addAccount(account);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The file is saved only after the main account exists, because saveFidFile also
				// appends account index 0 to the account file.
				owner.saveFidFile();
				AppConstants.activated = true;
				owner.listener.activateSucceeded();
				owner.reportStatus("ACTIVE_OK");

			}
		} else {
			owner.listener.activateFailed(3);
		}
	}

}
