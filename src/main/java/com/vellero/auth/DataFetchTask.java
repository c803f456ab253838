package com.vellero.auth;

import com.vellero.auth.task.FileInfoTask;
import com.vellero.config.AppConstants;

/**
 * Fetches the device's data file from the registration server, then initializes the native part.
 */
final class DataFetchTask extends FileInfoTask {

	private final AuthManager owner;

	DataFetchTask(AuthManager owner) {
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(Object data) {
		if (data == null)
			owner.listener.initFailed(AppConstants.ERR_INIT_EXCEPTION);
		else
			owner.initNative();
	}
}
