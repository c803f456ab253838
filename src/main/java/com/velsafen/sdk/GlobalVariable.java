/*
 * Holds process-wide constants and mutable static state read by the SDK's request tasks: endpoint
 * path pieces, transaction command and status strings, and reader, device and session values.
 * Tasks build each URL as serverUrl + mobileManagement + task name. serverUrl starts empty, so it
 * has to be assigned before any request task runs.
 */
package com.velsafen.sdk;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

class GlobalVariable {

	protected static final String SettingEncryptedKey = "SETTING_ENCRYPTION_KEY_PLACEHOLDER";
	protected static final String LoginServerUrl = "https://trans.paygate.example/sdk-logins/";
	protected static final String sharedKey = "SHARED_KEY_PLACEHOLDER";

	protected static String sessionKey = "";

	/**
	 * The trailing slash matters because task names are appended directly, as in serverUrl +
	 * "MobileManage.svc/" + "GetUser".
	 */
	public final static String mobileManagement = "MobileManage.svc/";

	/**
	 * Command strings for transaction types; validCommand below accepts six of them.
	 */
	protected static final String TYPE_PAYMENT = "pay";
	protected static final String TYPE_VOID = "void";
	protected static final String TYPE_REFUND = "refund";
	protected static final String TYPE_CASH_PAYMENT = "cash";
	protected static final String TYPE_PREAUTH = "authorization";
	protected static final String TYPE_CONFIRM = "authConfirm";
	protected static final String TYPE_INSTALLMENT = "installment";

	protected static final String TYPE_SETTLEMENT = "settlement";

	public static final String STATUS_PENDING_SIG = "pendingSig";
	public static final String STATUS_PENDING = "pending";
	public static final String STATUS_APPROVED = "done";
	public static final String STATUS_REFUNDED = "refunded";
	public static final String STATUS_DECLINED = "declined";
	public static final String STATUS_VOIDED = "voided";
	public static final String STATUS_VOID_SETTLED = "voidSettled";
	public static final String STATUS_REVERSED = "reversed";
	public static final String STATUS_PENDING_ACK = "pendingAck";
	public static final String STATUS_SETTLED = "settled";
	public static final String STATUS_CAPTURE = "captured";
	/**
	 * GetTransactionStatus uses this status for the records it creates for order infos the server
	 * did not return.
	 */
	public static final String STATUS_DONE_WITH_ERROR = "doneWithError";


	public static Boolean isMobileEnabled = false;


	/**
	 * Cash and settlement are not in this list. Arrays.asList returns a fixed-size list, so add
	 * and remove throw UnsupportedOperationException.
	 */
	protected static final List<String> validCommand = Arrays.asList(TYPE_PAYMENT, TYPE_VOID, TYPE_REFUND, TYPE_PREAUTH,
			TYPE_INSTALLMENT, TYPE_CONFIRM);

	public static String modulus = "";

	// Reader information
	public static String FirmwareVersion = "";
	public static String ReaderSerialNumber = "";
	public static String userName = "";
	public static String device_id = "";
	public static String providerName = "";
	public static String mid = "";
	public static String last_transaction_ref = "";
	public static String readerSelect = "";

    public static String developerId = "";

	public static String last_link_failed = "";
	public static boolean refund_enable = true;

	public static String card_present_void = "1";

	public static int keyLength = 128;

	public static Location location;
	public static String serviceUrl = "";
	public static String serverUrl = "";
	public static String kernelAddress = "";
	public static String kernelPort = "";

	// EMV transaction
	public static String UID = "";
	public static String fgsSdkLogin = "";
	public static String fgsSdkPasword = "";
	public static int selectedUserAccount = 0;
	public static boolean isVerifyPinDone = false;
	public static long expiryTime = 0;
	public static boolean isEmv = false;
	/**
	 * LinkedHashMap keeps accounts in insertion order when iterated.
	 */
	public static LinkedHashMap<String, String> bankAccountList = new LinkedHashMap<String, String>(); // Bank
																										// Account
																										// List
	public static ArrayList<String> readerSupportList = new ArrayList<String>();
	/**
	 * Unlike the neighbouring strings, this has no initializer, so it is null until assigned.
	 */
	public static String country_code;

	public static Boolean velsafenSdkInitialized = false;
	protected static String bankFingerPrint = "";
	protected static String fingerprintTemp = "";
}
