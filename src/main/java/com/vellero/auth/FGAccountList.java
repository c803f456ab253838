package com.vellero.auth;

import java.util.Vector;

/**
 * The accounts known on this device and the one selected for the next verification.
 */
public final class FGAccountList {

	private static FGAccountList instance = null;

	final Vector accounts = new Vector();
	private int selectedIndex = 0;

	private FGAccountList() {}

	public static FGAccountList getInstance() {
		if (instance == null)
			instance = new FGAccountList();
		return instance;
	}

	public int getNumberOfAccounts() {
		return accounts.size();
	}

	public FGAccount getAccountWithIndex(int index) {
		return (FGAccount) accounts.elementAt(index);
	}

	public void removeAccountWithIndex(int index) {
		accounts.removeElementAt(index);
		if (selectedIndex >= accounts.size())
			selectedIndex = 0;
	}

	public void setSelectedAccountIndex(int index) {
		selectedIndex = index;
	}

	public int getSelectedAccountIndex() {
		return selectedIndex;
	}

	public String getSelectedAccountName() {
		return getAccountWithIndex(selectedIndex).getName();
	}

	public String getSelectedAccountUid() {
		return getAccountWithIndex(selectedIndex).getFgsUserId();
	}
}
