package com.vellero.auth;

/**
 * Results of the asynchronous FGInterface calls.
 */
public interface FGInterfaceListener {

	void initSucceeded();

	void initFailed(int error);

	void activateSucceeded();

	void activateFailed(int error);

	void addAccountSucceeded();

	void addAccountFailed(int error);

	void verifyQrcSucceeded(String message);

	void verifyQrcFailed(int error);
}
