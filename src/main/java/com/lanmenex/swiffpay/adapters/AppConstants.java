/*
 * Holds shared app-wide values: string tags, mutable static session and mode state, and the enums
 * for transaction, card reader and dialog kinds. Every field is public, static and non-final, so
 * any class can read or overwrite it, and the value seen depends on the order in which other code
 * runs; only the declared defaults are set here.
 */
package com.lanmenex.swiffpay.adapters;

import com.velsafen.sdk.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public final class AppConstants {
	/**
	 * Plain strings, one per screen, each prefixed FRAG_. They are not final, so an assignment
	 * anywhere changes the tag for every later lookup.
	 */
	public static String historyDetailTag = "FRAG_HISTORYDETAIL";
	public static String paymentTag = "FRAG_PAYMENT";
	public static String settingsTag = "FRAG_SETTINGS";
	public static String accountTag = "FRAG_ACCOUNT";
	public static String helpTag = "FRAG_HELP";
	public static String aboutTag = "FRAG_ABOUT";
	public static String logoutTag = "FRAG_LOGOUT";
	public static String paymentCardTag = "FRAG_PAYMENT_CARD";
	public static String paymentInstallmentTag = "FRAG_PAYMENT_INSTALLMENT";
	public static String paymentPreauthTag = "FRAG_PAYMENT_PREAUTH";
	public static String paymentCashTag = "FRAG_PAYMENT_CASH";
	public static String cashAdvanceTag = "FRAG_CASH_ADVANCE";
	public static String paymentChequeTag = "FRAG_PAYMENT_CHEQUE";
	public static String historyTag = "FRAG_HISTORY";
	public static boolean sessionActive = false;
	/**
	 * Stays null until some other code assigns a list, so readers must check for null before
	 * iterating.
	 */
	public static ArrayList<UserInfo> users = null;
	public static int pendingCount = 0;
	public static boolean flagR = false;
	public static boolean flagU = false;
	/** Set when startup was entered with a non-empty "source" extra (another app's request). */
	public static boolean interAppMode = false;
	public static boolean logoutRequested = false;
	public static boolean flagV = false;
	public static boolean flagW = false;
	/**
	 * One map is shared across the whole process, and HashMap has no synchronization.
	 */
	public static HashMap<String, String> extraValues = new HashMap<String, String>();
	public static long lastTime = 0;
	/**
	 * code currently equals each constant's ordinal, 0 to 11. Reordering constants changes
	 * ordinal but not code.
	 */
	public enum TransactionType {
		NONE(0), CARD(1), INSTALLMENT(2), PREAUTH(3), CASH(4), CASHADVANCE(5), CHEQUE(6), HISTORY(7), SETTINGS(8), HELP(9), ABOUT(10), LOGOUT(11);
		// final variable
		public final int code;

		// Enum Constructor
		TransactionType(int v) {
			this.code = v;
		}
	}

	/**
	 * Unlike TransactionType, these constants carry no explicit code, so anything derived from
	 * ordinal() or name() changes if a constant is moved or renamed.
	 */
	public enum ReaderType {
		none, ibank, magswipeonly, bbpos, miura, M010, ST100, ST400, MP200, wisepad_2, wisepad_2_plus
	}

	public enum DialogIntent {
		none, pin_dialog_intent, interapp_result_dialog_intent, result_dialog_intent, signature_dialog_intent, activation_dialog_intent, receipt_dialog_intent, request_enable_bt, cash_dialog_intent, tips_dialog_intent, merchant_list_intent, staff_login, rtu_dialog_intent, void_dialog_intent, barcode_scanner_dialog_intent
	}

	public static final class RDRREVERSAL {
		public static final int valueOne = 1;
		public static final int valueTwo = 2;
		public static final int valueThree = 3;
		private static final int values[] = { valueOne, valueTwo, valueThree };

		protected RDRREVERSAL() {
		}
	}
}
