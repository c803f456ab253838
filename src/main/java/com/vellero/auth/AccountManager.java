package com.vellero.auth;

/**
 * Adds accounts to the device's account list, one entry per server user id.
 */
public final class AccountManager {

	private static AccountManager instance = null;

	private AccountManager() {}

	public static AccountManager getInstance() {
		if (instance == null)
			instance = new AccountManager();
		return instance;
	}

	public void addAccount(FGAccount account) {
		FGAccountList list = FGAccountList.getInstance();
		for (int i = 0; i < list.getNumberOfAccounts(); i++) {
			if (list.getAccountWithIndex(i).getFgsUserId().equals(account.getFgsUserId())) {
				list.accounts.setElementAt(account, i);
				return;
			}
		}
		list.accounts.addElement(account);
	}
}
