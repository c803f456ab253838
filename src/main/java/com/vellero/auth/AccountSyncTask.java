package com.vellero.auth;

import android.os.AsyncTask;

/**
 * Makes the account with the given server user id the selected one and stores the device's
 * account list again.
 */
final class AccountSyncTask extends AsyncTask {

	private final AuthManager owner;

	AccountSyncTask(AuthManager owner) {
		this.owner = owner;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String fgsUserId = ((String[]) params)[0];
		FGAccountList list = FGAccountList.getInstance();
		for (int i = 0; i < list.getNumberOfAccounts(); i++) {
			if (list.getAccountWithIndex(i).getFgsUserId().equals(fgsUserId)) {
				list.setSelectedAccountIndex(i);
				return AuthManager.saveAccounts(list.accounts);
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Object saved) {
		owner.reportStatus((Boolean) saved ? "SYNC_OK" : "SYNC_FAILED");
	}
}
