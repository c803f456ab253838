/*
 * Keeps the merchant's configuration in a SecurePreferences store, which is used through the
 * SharedPreferences interface. The constructor calls loadPreferences to copy stored keys into the
 * public instance fields, and saveSettings writes most of them back in one commit. The many static
 * getters and setters read or write single keys directly, so an instance's fields can lag behind
 * storage until loadPreferences runs again. activate fills the fields from an activation response
 * and then saves them. updateFromSettings writes server-side MerchantSettings straight to storage.
 * Every static method builds its store from the static appContext, which the first constructed
 * instance sets.
 */
package com.lanmenex.swiffpay.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.vellero.auth.FGAccount;
import com.vellero.auth.FGAccountList;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConfig;
import com.lanmenex.swiffpay.adapters.LabelDbHelper;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.velsafen.sdk.MerchantSettings;
import com.velsafen.sdk.MerchantSettings.OPTION;
import com.velsafen.sdk.MerchantSettings.SETTING_OPTION;
import com.velsafen.sdk.SecurePreferences;
import com.velsafen.sdk.SettingSDK;
import com.velsafen.sdk.VelsafenInterface;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class MerchantPreferences {
    /**
     * Assigned only by the first constructor call and never replaced afterwards. Every static
     * accessor builds its SecurePreferences from it, so calling one before any instance exists
     * passes null to SecurePreferences.
     */
    public static Context appContext = null;
	public static int activeCount;
	
	/**
	 * Loaded from the "start" key, which is true when absent. saveSettings does not write this key
	 * back.
	 */
	public boolean startFlag;
	/**
	 * Falls back to the R.string.default_mid resource when nothing is stored, and activate
	 * replaces it with the "mid" parameter.
	 */
	public String merchantId; 
	public String merchantName;
	/**
	 * Activate sets this and merchantName from the same "name" parameter. getMerchantName uses the
	 * stored copy as its fallback.
	 */
	public String defaultMerchantName;
	/**
	 * Read from "staff_index", which is 0 when absent. The static getStaffIndex reads the same
	 * key.
	 */
	public int staffIndex;
	public String currencyCode;
	
	/**
	 * For each of the four references, Name is the label, Value the preset text and Enable a
	 * string flag. Activate stores "1" or "2" from the server and turns any other value into "0".
	 */
	public String ref1Name; 
	public String ref1Value;
	public String ref1Enable;
	
	/**
	 * References 2 to 4 keep the same three-part layout under the keys "refN", "refN_value" and
	 * "refN_enable".
	 */
	public String ref2Name, ref2Value, ref2Enable;
	public String ref3Name, ref3Value, ref3Enable;
	public String ref4Name, ref4Value, ref4Enable;

	/**
	 * The Supported flags take what the activation parameters or the server settings allow. The
	 * Enabled flags further down are local switches for the same features.
	 */
	public boolean voidSupported;
	public boolean refundSupported;
	public boolean tipsSupported; 
	public boolean cashSupported;
	public boolean chequeSupported;
	public boolean exportSupported;
	public boolean barcodeSupported;
	/**
	 * The three tip percentages are held as strings of fractions rather than whole percents. For
	 * example, a stored 0.1f becomes "0.1", and saveSettings parses them back with
	 * Float.parseFloat.
	 */
	public boolean exactTipEnabled;
	public String maxTipPercentage;
	public String tipPercentage1;
	public String tipPercentage2;
	public String tipPercentage3;
	
	/**
	 * The three OPTION fields are rebuilt from stored ordinals. saveSettings does not write them;
	 * only updateFromSettings stores those ordinals.
	 */
	public OPTION emailOption;
	public OPTION smsOption;
	public OPTION receiptOption;
	
	/**
	 * Kept as text, "0.00" by default, and stored as received from the server settings.
	 */
	public String taxRate;
	public boolean voidSignatureEnabled;
	public boolean taxEnabled;
	public boolean signatureEnabled;
	public String printerAddress;
	public boolean printerEnabled;
	public boolean geoLocEnabled;
	public boolean voidEnabled;
	public boolean refundEnabled;
	public boolean settleEnabled;
	public boolean tipEnabled;
	public boolean barcodeEnabled;
	
	/**
	 * "TERMINAL", compared without regard to case, turns settlement on during activation. Any
	 * other value turns it off.
	 */
	public String settlementType;
	/**
	 * "1" when automatic settlement is on and "0" otherwise.
	 */
	public String autoSettlement;
	/**
	 * Time of day in the shape of "00:00:00 +0000". Activate appends it to today's date to compute
	 * nextSettlementTime.
	 */
	public String autoSettlementTime;
	/**
	 * Epoch milliseconds written as a decimal string, or "0" when no time was computed.
	 */
	public String nextSettlementTime;
	
	/**
	 * Loaded nonce is "1" when absent. nextNonce increments the stored copy, not this field.
	 */
	public String ksn, encryptedData, nonce;
	
	/**
	 * Activate sets this to true only when "sms_enable" is "1"; otherwise it keeps the loaded
	 * value.
	 */
	public boolean mobileEnabled;
	/**
	 * Reader name, "bbpos" by default. ensureSupportedReader may replace the stored value.
	 */
	public String reader;
	
	
	/**
	 * Activate forces this to 1 and persists it at once when the app is not in merchant-code mode.
	 */
	public int numberOfUsers;
	
	/**
	 * Read from "fgs_user_id", which defaults to "0".
	 */
	public String fgsUserId;
	/**
	 * These counts, flags and the first two limits are copied from AppConfig on every load.
	 * saveSettings does not store them.
	 */
	public int fgsCountOne;
	public boolean fgsCountTwo, fgsCountThree;

	public int fgsLimitOne, fgsLimitTwo = 4;
	/**
	 * loadPreferences does not assign these two limits, so they keep the initializer value of 4.
	 */
	public int fgsLimitThree = 4, fgsLimitFour = 4;

	public boolean fgsFlagOne, fgsFlagTwo, fgsFlagThree, fgsFlagFour;
	public boolean fgsFlagFive, fgsFlagSix;

	/**
	 * currentPinEnter is persisted by savePinEnter or saveSettings. The initializer 3 for
	 * maxPinEnter is overwritten by loadPreferences.
	 */
	public int currentPinEnter, maxPinEnter = 3;

	public boolean voidByOtherStaff;
	public String osVersion;
	public String merchant;
	
	/**
	 * Holds the long that updateFromSettings derives from the server's cashback limit, or 0 when
	 * none is given.
	 */
	public long cashbackLimit;
	/**
	 * Private, and read outside loadPreferences and saveSettings only as the fallback inside
	 * isCashbackAvailable.
	 */
	private boolean cashbackEnabled;
	
	public boolean cashAdvanceSupported;

	/**
	 * Each of these two references has a setter that updates the field and storage together.
	 */
	public String lastSettledTransRef;

	public String lastSyncTransRef;
	
	/**
	 * Per-build defaults taken from AppConfig. They supply the currency, the fgs values,
	 * maxPinEnter and the activation-time void, refund, settle and barcode switches.
	 */
	private AppConfig defaults;
	
	/**
	 * Default tip fractions of 5%, 10% and 20%, used when no stored value exists.
	 */
	private static float defaultTipPercentage1 = 0.05f;
	private static float defaultTipPercentage2 = 0.10f;
	private static float defaultTipPercentage3 = 0.20f;
	
	/**
	 * 0 means the length has not been computed yet. It is static, so one value is shared by all
	 * instances until activate resets it.
	 */
	private static int maxAmountLengthCache = 0;
	
	/**
	 * The first context passed in becomes the shared appContext. defaults uses this call's
	 * context, while loadPreferences reads through appContext.
	 */
	public MerchantPreferences(Context context){
		if(appContext == null)
			appContext = context;
		
	   defaults = AppConfig.getInstance(context);
	   loadPreferences();
	}
	
	/**
	 * Every field assigned in the literal block below is assigned again from storage with matching
	 * or derived defaults. Calling this again refreshes the instance after the static setters or
	 * updateFromSettings have changed storage.
	 */
	public final void loadPreferences(){

		startFlag = true;
		
		merchantId = "";
	 	merchantName = "";

		staffIndex = 0;
		currencyCode = "";
		
		ref1Name = ""; 
		ref1Value = "Ref 1";
		ref1Enable = "1";

		ref2Name = ""; 
		ref2Value = "Ref 2";
		ref2Enable = "1";
		
		ref3Name = ""; 
		ref3Value = "";
		ref3Enable = "0";
		
		ref4Name = ""; 
		ref4Value = "";
		ref4Enable = "0";
		
		voidSupported = false;
		refundSupported = false;
		tipsSupported = false;
		cashSupported = false;
		chequeSupported = false;
		exportSupported = false;
		barcodeSupported = false;
		exactTipEnabled = false;
		maxTipPercentage = "";
		tipPercentage1 = "";
		tipPercentage2 = "";
		tipPercentage3 = "";
		
		emailOption = OPTION.OFF;
		smsOption = OPTION.MANDATORY;
		receiptOption = OPTION.OPTIONAL;
		
        taxRate = "0.00";
        voidSignatureEnabled = false;
        taxEnabled = false;
		signatureEnabled = false;
		printerAddress = "";
		printerEnabled = false;
		geoLocEnabled = true;
		voidEnabled = true;
		refundEnabled = false;
		settleEnabled = true;
		tipEnabled = false;
		barcodeEnabled = false;
		
		settlementType = "TERMINAL";
		autoSettlement = "0";
		autoSettlementTime = "00:00:00 +0000";
		nextSettlementTime = "0";
		
		ksn = "";
		encryptedData = "";
		mobileEnabled = false;
		reader = "bbpos";
		
		maxPinEnter = 3;
		currentPinEnter = 0;
		voidByOtherStaff= false;
		
		osVersion = "";
		merchant = "";
		
		cashbackEnabled = false;
		cashbackLimit = 0;
		cashAdvanceSupported = false;
		
		lastSyncTransRef = "";
		lastSettledTransRef = "";

		
		// A single store instance serves all the reads below, and nothing is written here.
		SharedPreferences prefs = new SecurePreferences(appContext);

		startFlag 			= prefs.getBoolean("start", true);
		merchantId 			= prefs.getString("mid", appContext.getString(R.string.default_mid));
	 	merchantName 		= prefs.getString("merchant_name", appContext.getString(R.string.default_merchant_name));
	 	defaultMerchantName = prefs.getString("default_merchant_name", appContext.getString(R.string.default_merchant_name));
		staffIndex 			= prefs.getInt("staff_index", 0);
		// The currency falls back to the AppConfig currency when no code is stored.
		currencyCode 		= prefs.getString("currency_code", this.defaults.currency);
		ref1Name 			= prefs.getString("ref1", "Ref 1");
		ref2Name 			= prefs.getString("ref2", "Ref 2");
		ref3Name 			= prefs.getString("ref3", "");
		ref4Name 			= prefs.getString("ref4", "");
		
		ref1Value 			= prefs.getString("ref1_value", "");
		ref2Value 			= prefs.getString("ref2_value", "");
		ref3Value 			= prefs.getString("ref3_value", "");
		ref4Value 			= prefs.getString("ref4_value", "");
		
		printerAddress		= prefs.getString("printer_address", "");
		
		ref1Enable 			= prefs.getString("ref1_enable","1");
		ref2Enable 			= prefs.getString("ref2_enable","1");
		ref3Enable 			= prefs.getString("ref3_enable","0");
		ref4Enable 			= prefs.getString("ref4_enable","0");
		
		voidEnabled			= prefs.getBoolean("void_enable",true);
		refundEnabled		= prefs.getBoolean("refund_enable",false);
		settleEnabled		= prefs.getBoolean("settle_enable",true);
		signatureEnabled	= prefs.getBoolean("signature_enable",false);
		printerEnabled		= prefs.getBoolean("printer_enable",false);
		geoLocEnabled		= prefs.getBoolean("geo_loc_enable",true);
		
		settlementType 			= prefs.getString("settlement_type", "TERMINAL");
		autoSettlement 			= prefs.getString("auto_settlement", "0");
		autoSettlementTime 		= prefs.getString("auto_settlement_time", "00:00:00 +0000");
		nextSettlementTime		= prefs.getString("next_settlement_time", "0");
		
		voidSupported 		= prefs.getBoolean("void_supported", false);
		refundSupported 	= prefs.getBoolean("refund_supported", false);
		tipsSupported 		= prefs.getBoolean("tips_supported", false);
		cashSupported 		= prefs.getBoolean("cash_supported", false);
		chequeSupported 	= prefs.getBoolean("cheque_supported", false);
		exportSupported 	= prefs.getBoolean("export_supported", false);
		barcodeSupported 	= prefs.getBoolean("barcode_supported", false);
		
		exactTipEnabled 	= prefs.getBoolean("exact_tip_enabled", false);
		maxTipPercentage 	= prefs.getString("max_tip_percentage", "");
		// Stored as fractions, so String.valueOf turns 0.05f into "0.05".
		tipPercentage1 		= String.valueOf(prefs.getFloat("tip_percentage1", defaultTipPercentage1));
		tipPercentage2 		= String.valueOf(prefs.getFloat("tip_percentage2", defaultTipPercentage2));
		tipPercentage3 		= String.valueOf(prefs.getFloat("tip_percentage3", defaultTipPercentage3));
		
		// Indexes the SDK enum by its stored ordinal. A stored number outside the enum's range
		// throws ArrayIndexOutOfBoundsException, and the enum order must match the order
		// updateFromSettings saved with.
		emailOption 		= OPTION.values()[prefs.getInt("email_enable",0)];
		smsOption 			= OPTION.values()[prefs.getInt("sms_option",0)];
		receiptOption 		= OPTION.values()[prefs.getInt("receipt_option",1)];
		
        taxRate				= prefs.getString("tax_rate", "0.00");
        voidSignatureEnabled	= prefs.getBoolean("void_signature_enable",false);
        taxEnabled	= prefs.getBoolean("tax_enable",false);
        this.ksn 	= prefs.getString("ksn", "");
		this.encryptedData 	= prefs.getString("enc", "");
		this.nonce 			= prefs.getString("nonce", "1");
		this.mobileEnabled	= prefs.getBoolean("mobile_enable",false);
		this.reader 		= prefs.getString("reader", "bbpos");
		this.fgsUserId 		= prefs.getString("fgs_user_id", "0");
		this.numberOfUsers 	= prefs.getInt("numberOfUsers", 0);
		// Changes made to these fields at run time last only until the next load, because they
		// come from AppConfig.
		this.fgsCountOne 	= defaults.fgsCountOne;
		this.fgsCountTwo 	= defaults.fgsCountTwo;
		this.fgsCountThree 	= defaults.fgsCountThree;
		this.fgsFlagOne 	= defaults.fgsFlagOne;
		this.fgsFlagTwo 	= defaults.fgsFlagTwo;
		this.fgsFlagThree 	= defaults.fgsFlagThree;
		this.fgsFlagFour 	= defaults.fgsFlagFour;
		this.fgsFlagFive 	= defaults.fgsFlagFive;
		this.fgsFlagSix 	= defaults.fgsFlagSix;
		
		tipEnabled			= prefs.getBoolean("tip_enable",false);
		barcodeEnabled			= prefs.getBoolean("barcode_enable",false);
		
		// A stored value wins; otherwise the limit comes from AppConfig.
		maxPinEnter 		= prefs.getInt("max_pin_enter", defaults.maxPinEnter);
		
		fgsLimitOne 		= defaults.fgsLimitOne;
		fgsLimitTwo 		= defaults.fgsLimitTwo;

		currentPinEnter 	= prefs.getInt("current_pin_enter", 0);
		voidByOtherStaff= prefs.getBoolean("void_by_other_staff", false);
		osVersion 		= prefs.getString("os_version", "");
		merchant 		= prefs.getString("merchant", "");
		
		cashbackEnabled = prefs.getBoolean("cashback_enable", false);
		cashbackLimit 	= prefs.getLong("cashback_limit", 0);
		cashAdvanceSupported = prefs.getBoolean("cashadvance_supported", false);
		
		lastSyncTransRef = prefs.getString("last_sync_transref", "");
		lastSettledTransRef = prefs.getString("last_settled_transref", "");
		
	}
	
	/**
	 * Persists just the PIN attempt counter. This is lighter than saveSettings when only that
	 * value changed.
	 */
	public void savePinEnter() {
		SharedPreferences.Editor settingsEditor = new SecurePreferences(this.appContext).edit();
		settingsEditor.putInt("current_pin_enter", this.currentPinEnter);
		settingsEditor.commit();
	}

	/**
	 * Writes the instance fields in one commit. It does not write "start", the email, SMS or
	 * receipt ordinals, or the keys that only updateFromSettings sets, so those stored values
	 * survive. The "merchant" key is written from merchantName.
	 */
	public void saveSettings() {
		SharedPreferences.Editor settingsEditor = new SecurePreferences(appContext).edit();
		
		settingsEditor.putString("mid", merchantId);
		settingsEditor.putString("merchant_name", merchantName);
		settingsEditor.putInt("staff_index", staffIndex);
		settingsEditor.putString("default_merchant_name", defaultMerchantName);
		settingsEditor.putString("currency_code", currencyCode);
		settingsEditor.putString("ref1", ref1Name);
		settingsEditor.putString("ref2", ref2Name);
		settingsEditor.putString("ref3", ref3Name);
		settingsEditor.putString("ref4", ref4Name);
		settingsEditor.putString("ref1_value", ref1Value);
		settingsEditor.putString("ref2_value", ref2Value);
		settingsEditor.putString("ref3_value", ref3Value);
		settingsEditor.putString("ref4_value", ref4Value);
		
		settingsEditor.putString("printer_address", printerAddress);
		
		settingsEditor.putString("ref1_enable", ref1Enable);
		settingsEditor.putString("ref2_enable", ref2Enable);
		settingsEditor.putString("ref3_enable", ref3Enable);
		settingsEditor.putString("ref4_enable", ref4Enable);
		
		settingsEditor.putBoolean("signature_enable",signatureEnabled);
		settingsEditor.putBoolean("printer_enable",printerEnabled);
		settingsEditor.putBoolean("geo_loc_enable",geoLocEnabled);

		settingsEditor.putBoolean("refund_supported", refundSupported);
		settingsEditor.putBoolean("tips_supported", tipsSupported);
		settingsEditor.putBoolean("cash_supported", cashSupported);
		settingsEditor.putBoolean("cheque_supported", chequeSupported);
		settingsEditor.putBoolean("export_supported", exportSupported);

		settingsEditor.putBoolean("exact_tip_enabled", exactTipEnabled);
		settingsEditor.putString("max_tip_percentage", maxTipPercentage);
		// Float.parseFloat throws NumberFormatException for empty or non-numeric text before
		// commit runs, so nothing from this call is stored. After loadPreferences these fields
		// always hold float strings.
		settingsEditor.putFloat("tip_percentage1", Float.parseFloat(tipPercentage1));
		settingsEditor.putFloat("tip_percentage2", Float.parseFloat(tipPercentage2));
		settingsEditor.putFloat("tip_percentage3", Float.parseFloat(tipPercentage3));
		
        settingsEditor.putString("tax_rate", taxRate);

		settingsEditor.putBoolean("void_signature_enable", voidSignatureEnabled);
		settingsEditor.putBoolean("tax_enable", taxEnabled);

		settingsEditor.putBoolean("void_supported", voidSupported);
		settingsEditor.putBoolean("void_enable", voidEnabled);
		settingsEditor.putBoolean("refund_enable", refundEnabled);
		settingsEditor.putBoolean("settle_enable", settleEnabled);
		settingsEditor.putBoolean("tip_enable", tipEnabled);
		settingsEditor.putBoolean("barcode_enable", barcodeEnabled);
		settingsEditor.putBoolean("barcode_supported", barcodeSupported);
		
		settingsEditor.putString("settlement_type", settlementType);
		settingsEditor.putString("auto_settlement", autoSettlement);
		settingsEditor.putString("auto_settlement_time", autoSettlementTime);
		settingsEditor.putString("next_settlement_time", nextSettlementTime);
		
		settingsEditor.putString("ksn", this.ksn);
		settingsEditor.putString("enc", this.encryptedData);
		settingsEditor.putString("nonce", this.nonce);
		settingsEditor.putBoolean("mobile_enable",this.mobileEnabled);
		settingsEditor.putString("reader",this.reader);
		
		settingsEditor.putInt("numberOfUsers", this.numberOfUsers);
		settingsEditor.putString("fgs_user_id", this.fgsUserId);
		
		settingsEditor.putInt("max_pin_enter", this.maxPinEnter);
		settingsEditor.putInt("current_pin_enter", this.currentPinEnter);
		settingsEditor.putBoolean("void_by_other_staff", this.voidByOtherStaff);
		
		settingsEditor.putString("os_version", this.osVersion);
		settingsEditor.putString("merchant", this.merchantName);
		
		settingsEditor.putBoolean("cashback_enable", this.cashbackEnabled);
		settingsEditor.putLong("cashback_limit", this.cashbackLimit);
		settingsEditor.putBoolean("cashadvance_supported", this.cashAdvanceSupported);
		
		settingsEditor.putString("last_sync_transref", this.lastSyncTransRef);
		settingsEditor.putString("last_settled_transref", this.lastSettledTransRef);
		
		// commit writes synchronously and applies all the puts above together. Its boolean result
		// is ignored.
		settingsEditor.commit();
	}
	
	/**
	 * The static setters change storage only. An existing instance's matching field keeps its old
	 * value until loadPreferences runs.
	 */
	public static void setVoidEnabled(boolean enable){
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putBoolean("void_enable", enable);
		editor.commit();
	}
	
	public static void setRefundEnabled(boolean enable){
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putBoolean("refund_enable", enable);
		editor.commit();
	}
	
	/**
	 * Writes only "tip_enable"; "tips_supported" is left unchanged.
	 */
	public static void setTipEnabled(boolean enable){
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putBoolean("tip_enable", enable);
		String tipsuport = String.valueOf(enable);
		editor.commit();
	}

	public static void setBarcodeEnabled(boolean enable){
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putBoolean("barcode_enable", enable);
		String barcodesuport = String.valueOf(enable);
		editor.commit();
	}
	
	public static void setSettleEnabled(boolean enable){
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putBoolean("settle_enable", enable);
		String settlesuport = String.valueOf(enable);
		editor.commit();
	}
	
	/**
	 * Reads storage on every call, so it reflects updateFromSettings even when an instance's
	 * tipsSupported has not been reloaded.
	 */
	public static boolean isTipsSupported() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("tips_supported", false);	
	}
	
	public static boolean isChequeSupported() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("cheque_supported", false);	
	}

	public static boolean isVoidSignatureEnabled() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("void_signature_enable", false);	
	}
	
	/**
	 * Defaults to ordinal 0 when absent, just as loadPreferences does.
	 */
	public static OPTION getEmailOption() {
		SharedPreferences prefs = new SecurePreferences(appContext);
		return OPTION.values()[prefs.getInt("email_enable",0)];	
	}
	
	public static OPTION getSmsOption() {
		SharedPreferences prefs = new SecurePreferences(appContext);
		return OPTION.values()[prefs.getInt("sms_option",0)];	
	}

	/**
	 * Defaults to ordinal 1, unlike the email and SMS options.
	 */
	public static OPTION getReceiptOption() {
		SharedPreferences prefs = new SecurePreferences(appContext);
		return OPTION.values()[prefs.getInt("receipt_option",1)];	
	}

	/**
	 * The format text comes from SettingSDK, which activate updates for the merchant currency.
	 */
	public final static String getCurrencyFormat()
	{
		SettingSDK settingsSDK = SettingSDK.getInstance(appContext);
		return settingsSDK.getCurrencyFormat();
	}
	
	public final static String getCurrencyFormat(String currencyCode)
	{
		SettingSDK settingsSDK = SettingSDK.getInstance(appContext);
		return settingsSDK.getCurrencyFormat(currencyCode);
	}
	
	/**
	 * A currency format containing a decimal point gives 12, any other gives 10. The result is
	 * cached in the static field until activate resets it to 0.
	 */
	public static int getMaxAmountLength()
	{
		
		if(maxAmountLengthCache == 0)
		{
			if(getCurrencyFormat().contains(".")) {
				maxAmountLengthCache = 12;
			} else {
				maxAmountLengthCache = 10;
			}
		}
		return maxAmountLengthCache;
	}

	//Activate a merchant 
	public final boolean activate(HashMap<String, String> params, StringBuilder title, StringBuilder message)
	{
	    // Returns true only when params holds a non-empty "mid". title and message are appended to
	    // only on failure.
	    boolean isActivate = false;
		if(params != null)
		{
			
			if(!TextUtils.isEmpty(params.get("mid"))){
	
				this.merchantId = params.get("mid");
				// Stays null when "default_currency" is missing, and that null is also passed to
				// setCurrencyFormat.
				this.currencyCode = params.get("default_currency");
				String currency = this.currencyCode;
				SettingSDK settingsSDK = SettingSDK.getInstance(appContext);
				settingsSDK.setCurrencyFormat(currency);
				//re-calculate maxamountlength based on accepted currencyformat
				maxAmountLengthCache = 0;
				// The cache is cleared first so the length is recomputed from the currency format
				// just set.
				maxAmountLengthCache = MerchantPreferences.getMaxAmountLength();
				this.merchantName = params.get("name");
				this.defaultMerchantName = params.get("name");
				
				// Activation always turns signature capture on, whatever was stored before.
				this.signatureEnabled=true;
				// These AppConfig values are the starting point. settleEnabled is decided again
				// right below and may change once more for auto settlement.
				this.voidEnabled = defaults.voidEnabled;
				this.refundEnabled = defaults.refundEnabled;
				this.settleEnabled = defaults.settleEnabled;
				this.barcodeEnabled = defaults.barcodeEnabled;
				this.settlementType = params.get("settlement_type");
				// "terminal" in any letter case gives true. Null, empty or any other settlement
				// type gives false.
				if(!TextUtils.isEmpty(this.settlementType) && this.settlementType.equalsIgnoreCase("TERMINAL"))
					this.settleEnabled = true;
				else
					this.settleEnabled = false;
				// Only the key's presence is checked. A present key with a null value makes trim
				// throw NullPointerException. A value of "1" means supported, and anything else
				// means unsupported.
				if(params.containsKey("tips_supported"))
	                this.tipsSupported = params.get("tips_supported").trim().equals("1") ? true : false;
				if(params.containsKey("refund_supported")){
	                this.refundSupported = params.get("refund_supported").trim().equals("1") ? true : false;
				}
				if(params.containsKey("void_supported")) {
	                this.voidSupported = params.get("void_supported").trim().equals("1") ? true : false;
				}
				// This flag is compared with "true", unlike the "1" checks around it.
				if(params.containsKey("BarcodeScannerSupported ")) {
	                this.barcodeSupported = params.get("BarcodeScannerSupported ").trim().equals("true") ? true : false;
				}
				if(params.containsKey("export_trans_history"))
	                this.exportSupported = params.get("export_trans_history").trim().equals("1") ? true : false;
				
				//-- references
				if(params.containsKey("use_ref1")){
					// "1" or "2" copies the flag, label and preset value from the parameters. Any
					// other value disables the reference. A missing key leaves the loaded values
					// untouched.
					if(params.get("use_ref1").equals("1") || params.get("use_ref1").equals("2")){
						this.ref1Enable = params.get("use_ref1").toString();
						this.ref1Name = params.get("ref1_name");
						this.ref1Value = params.get("ref1_value");
					}else
						this.ref1Enable = "0";
				} 
				
				// References 2 to 4 follow exactly the rule used for reference 1.
				if(params.containsKey("use_ref2")){	
					if(params.get("use_ref2").equals("1") || params.get("use_ref2").equals("2")){
						this.ref2Enable = params.get("use_ref2").toString();
						this.ref2Name = params.get("ref2_name");
						this.ref2Value = params.get("ref2_value");
					}else
						this.ref2Enable = "0";
				}
				
				if(params.containsKey("use_ref3")){
					if(params.get("use_ref3").equals("1") || params.get("use_ref3").equals("2")){
						this.ref3Enable = params.get("use_ref3").toString();
						this.ref3Name = params.get("ref3_name");
						this.ref3Value = params.get("ref3_value");
					}else
						this.ref3Enable = "0";
				}
				
				if(params.containsKey("use_ref4")){
					if(params.get("use_ref4").equals("1") || params.get("use_ref4").equals("2")){
						this.ref4Enable = params.get("use_ref4").toString();
						this.ref4Name = params.get("ref4_name");
						this.ref4Value = params.get("ref4_value");
					}else
						this.ref4Enable = "0";
				}
				//-- auto settlement
				if(!TextUtils.isEmpty(params.get("auto_settlement"))){
					if(params.get("auto_settlement").equals("1")){
						this.autoSettlement = "1";
						this.autoSettlementTime = params.get("auto_settlement_time");	
						// Today's date in the device's default time zone is combined with the
						// server time and parsed by PaymentUtils.parseDateMillis. If that moment
						// has already passed, DAY_IN_MILLIS (86,400,000) is added, which moves it
						// to the same time tomorrow.
						String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
						long nextSettlementMillisecond = PaymentUtils.parseDateMillis(today + " " + (String)params.get("auto_settlement_time"));
						if(System.currentTimeMillis()>nextSettlementMillisecond){
							nextSettlementMillisecond = nextSettlementMillisecond+ DateUtils.DAY_IN_MILLIS;
							this.nextSettlementTime = String.valueOf(nextSettlementMillisecond);
						}else
							this.nextSettlementTime = String.valueOf(nextSettlementMillisecond);
						
					}else if(params.get("auto_settlement").equals("0")){
						this.settleEnabled = true;
						this.autoSettlement = "0";
					}			
				}
				
				if(!TextUtils.isEmpty(params.get("sms_enable"))){
					if(params.get("sms_enable").equals("1")){
						this.mobileEnabled = true;
					}
				}
				
				// Outside merchant-code mode the first account becomes the single user.
				// numberOfUsers is committed at once, and the staff name is stored both as a label
				// and as the primary user.
				if(!VelsafenInterface.getInstance().isMerchantCode(appContext)){
					FGAccountList accounts = FGAccountList.getInstance();
					int accountCount=accounts.getNumberOfAccounts();
					
					SharedPreferences.Editor settingsUpdater = new SecurePreferences(appContext).edit();
					settingsUpdater.putInt("numberOfUsers", 1);
					this.numberOfUsers = 1;
					settingsUpdater.commit();
					FGAccount account= accounts.getAccountWithIndex(0);
					String pName = account.toString();
					pName = account.getName();
					LabelDbHelper labelDb = new LabelDbHelper(appContext.getApplicationContext());
					// fall back to the account name when the activation data has no full staff name
					if(TextUtils.isEmpty(params.get("first_name")) || TextUtils.isEmpty(params.get("last_name"))) {
						labelDb.insertLabel(pName);
						savePrimaryUser(pName);
					} else {
						// The staff name is first and last name joined by one space.
						labelDb.insertLabel(params.get("first_name")+" "+params.get("last_name")); 
						savePrimaryUser(params.get("first_name")+" "+params.get("last_name"));
					}
				}
				
				// Persists everything set above. The numberOfUsers written a moment earlier is
				// stored again with the same value.
				this.saveSettings();
				isActivate = true;
			}else{
				 // Failure with a response: the two known error texts, matched without regard to
				 // case, map to localized messages. Any other error text is shown verbatim, and a
				 // missing error gives the generic activation failure.
				 title.append(appContext.getString(R.string.error));
				 if(!TextUtils.isEmpty(params.get("error"))){
					if(params.get("error").equalsIgnoreCase("Certificate Error")){
						message.append(appContext.getString(R.string.error_certificate));
					}else if(params.get("error").equalsIgnoreCase("Connection Error")){
						message.append(appContext.getString(R.string.error_connection));
					}else{
						 message.append(params.get("error"));
					}
				}else
					message.append(appContext.getResources().getString(R.string.activate_failed));
			}
			
		}else{
			// With no response at all, the message distinguishes a missing network from an invalid
			// activation. title is left untouched in this case.
			if(!VelsafenInterface.getInstance().isNetworkAvailable(appContext)){
				message.append(appContext.getResources().getString(R.string.error_no_internet));
			}else
				message.append(appContext.getResources().getString(R.string.error_invalid_activation));
		}
		
		return isActivate;
	}

	/**
	 * Defaults to true when absent, unlike void_by_other_staff, which defaults to false.
	 */
	public static boolean isRefundByOtherStaff() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("refund_by_other_staff", true);
	}
	
	public static boolean isCaptureByOtherStaff() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("capture_by_other_staff", true);
	}
	
	/**
	 * Both stored flags must be true. The instance fields are used only when a key is absent.
	 */
	public final boolean isBarcodeAvailable() {
		SharedPreferences prefs = new SecurePreferences(appContext);
		if(prefs.getBoolean("barcode_enable", this.barcodeEnabled) && prefs.getBoolean("barcode_supported", this.barcodeSupported)){
			return true;
		}
		return false;
	}
		
	/**
	 * Reads the stored nonce, falling back to the field, adds one, stores the result and returns
	 * it. For example, "1" returns 2 and stores "2". Non-numeric text throws NumberFormatException
	 * before anything is written.
	 */
	public final int nextNonce() {
		SharedPreferences prefs = new SecurePreferences(appContext);
		int newNonce= Integer.parseInt(prefs.getString("nonce", this.nonce))+1;
		
		SharedPreferences.Editor settingsEditor = new SecurePreferences(appContext).edit();
		settingsEditor.putString("nonce", String.valueOf(newNonce));
		settingsEditor.commit();
		return newNonce;
	}
	 
	/**
	 * Written only during activation, from either the account name or the staff's full name.
	 */
	private static void savePrimaryUser(String user){
		SharedPreferences.Editor settingsEditor = new SecurePreferences(MerchantPreferences.appContext).edit();
		settingsEditor.putString("primaryUser", user);
		settingsEditor.commit();
	}
	
	/**
	 * Changes only the flag. nextSettlementTime and autoSettlementTime keep their stored values.
	 */
	public static void setAutoSettlement(String enable){
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putString("auto_settlement", enable);
		editor.commit();
	}
	
	/**
	 * Writes the server settings directly to storage in one commit and leaves the instance fields
	 * alone, so callers need loadPreferences to see the new values. The instance support flags are
	 * read here to spot features that have just become supported.
	 */
	public final void updateFromSettings(MerchantSettings settings) {
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putString("ref1", settings.Ref1Name);
		editor.putString("ref2", settings.Ref2Name);
		editor.putString("ref3", settings.Ref3Name);
		editor.putString("ref4", settings.Ref4Name);
		
		//a feature that becomes newly supported is also switched on
		editor.putBoolean("refund_supported", settings.RefundSupported);
		// If refund support changes from false to true, refunds are also switched on. If it was
		// already true, the local refund_enable choice is kept, and losing support leaves
		// refund_enable as it is.
		if(this.refundSupported==false && settings.RefundSupported==true)
			editor.putBoolean("refund_enable", settings.RefundSupported);
		
		editor.putBoolean("void_supported", settings.VoidSupported);
		if(this.voidSupported==false && settings.VoidSupported==true)
			editor.putBoolean("void_enable", settings.VoidSupported);
		
		editor.putBoolean("barcode_supported", settings.BarcodeSupported);
		if(this.barcodeSupported==false && settings.BarcodeSupported==true)
			editor.putBoolean("barcode_enable", settings.BarcodeSupported);
		
		// Stores each reference flag's string form in the same keys that activate fills with "0",
		// "1" or "2".
		editor.putString("ref1_enable", String.valueOf(settings.UseRef1));
		editor.putString("ref2_enable", String.valueOf(settings.UseRef2));
		editor.putString("ref3_enable", String.valueOf(settings.UseRef3));
		editor.putString("ref4_enable", String.valueOf(settings.UseRef4));
		editor.putBoolean("void_by_other_staff", settings.VoidByOtherStaff);
		editor.putBoolean("refund_by_other_staff", settings.RefundByOtherStaff);
		editor.putBoolean("capture_by_other_staff", settings.CaptureByOtherStaff);
		editor.putBoolean("card_present_capture", settings.CardPresentCapture);
		editor.putBoolean("card_present_void_preauth", settings.PreAuthVoidCardPresent);
		editor.putBoolean("tips_supported", settings.TipsSupported);
		editor.putBoolean("dcc_supported", settings.UseDCC);
		editor.putString("tax_rate", settings.TaxRate);
		// Enum values are saved as ordinals, which the getters turn back into enums with values().
		editor.putInt("email_enable", settings.UseEmail.ordinal());
		editor.putInt("sms_option", settings.UseSMS.ordinal());
		editor.putInt("receipt_option", settings.UseReceipt.ordinal());
		editor.putBoolean("void_signature_enable", settings.VoidSignature);
		editor.putBoolean("tax_enable", settings.UseTax);
		editor.putBoolean("cash_supported", settings.CashSupported);
		editor.putBoolean("cheque_supported", settings.ChequeSupported);
		editor.putBoolean("export_supported", settings.ExportSupported);
		editor.putBoolean("exact_tip_enabled", settings.ExactTipEnabled);       
		editor.putString("max_tip_percentage", settings.MaxTipPercentage);
		// The server sends whole percents, so "15" is stored as 0.15f. Without tip support the
		// previous fractions stay. A parse failure throws before commit, so none of this call's
		// edits are stored.
		if(settings.TipsSupported) {
			editor.putFloat("tip_percentage1", Float.parseFloat(settings.TipPercentage1)/100 );
			editor.putFloat("tip_percentage2", Float.parseFloat(settings.TipPercentage2)/100);
			editor.putFloat("tip_percentage3", Float.parseFloat(settings.TipPercentage3)/100);
		}
		
		editor.putBoolean("installment_supported", settings.InstallmentSupported);
		editor.putBoolean("plan_supported", settings.PlanSupported);
		editor.putBoolean("preauth_supported", settings.PreAuthSupported);
		// The plan list is written only when installments and plans are both supported. Otherwise
		// the earlier lists remain in storage.
		if(settings.InstallmentSupported) {
			editor.putString("schedule_list", joinList(settings.instalmentMonthArray));
			if(settings.PlanSupported) {
				editor.putString("plan_list", joinList(settings.instalmentPlanArray));
			}
		}
		
		editor.putBoolean("edit_merchant_settings_enabled", settings.EditMerchatSettingsSupported);
		editor.putBoolean("multimerchant_supported", settings.multiMerchantSupported);
		
		editor.putBoolean("cashback_enable", settings.cashbackSupported);
		// Locale.US makes the decimal separator a dot. For example, "50" formats as "50.00" and is
		// passed to PaymentUtils.normalizeAmount, whose result is parsed as a long. With "#.00",
		// 0.5 formats as ".50". A blank limit stores 0, and unsupported cashback leaves the old
		// limit.
		if(settings.cashbackSupported){
			Long limit = 0L;
			String cLimit = settings.cashbackLimit;
			if(!TextUtils.isEmpty(cLimit.trim())){
				DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
				df.applyPattern("#.00");
				limit = Long.parseLong(PaymentUtils.normalizeAmount(df.format(Double.parseDouble(cLimit.trim()))));
			}
			editor.putLong("cashback_limit", limit);												
		}
		editor.putBoolean("cashadvance_supported", settings.CashAdvanceSupported);
		editor.putBoolean("multimerchant_supported", settings.multiMerchantSupported);
		editor.putBoolean("login_supported", settings.LoginSupported);
		editor.putBoolean("pin_per_transaction_supported", settings.PinPerTransaction);
		// The server gives minutes, which are stored as milliseconds, so 15 becomes 900,000.
		editor.putInt("session_time_out", settings.SessionTimeOut * 60 * 1000); 
		
		editor.putString("address1", settings.Address1);
		editor.putString("address2", settings.Address2);
		
		editor.putInt("manage_staffpin", settings.ManageStaffPIN.ordinal());
		editor.putInt("staff_management", settings.StaffManagement.ordinal());
		editor.putInt("change_merchant_pin", settings.ChangeMerchantPIN.ordinal());
		editor.putInt("key_injection", settings.KeyInjection.ordinal());
		editor.putInt("update_reader", settings.UpdateReader.ordinal());
		editor.putInt("select_aj_reader", settings.SelectAJReaderType.ordinal());
		
		editor.putInt("change_void_permission", settings.ChangeVoidPermission.ordinal());
		editor.putInt("change_refund_permission", settings.ChangeRefundPermission.ordinal());
		editor.putInt("change_settlement_permission", settings.ChangeSettlementPermission.ordinal());
		
		editor.putBoolean("ConfirmSignature", settings.ConfirmSignature);
		
		editor.putInt("barcode_option", settings.barcodeOption.ordinal());
		
		editor.commit();
	}
	
	/**
	 * Turns the list's toString form into a comma-separated string. For example, "[3, 6, 12]"
	 * becomes "3,6,12", and an empty list becomes "".
	 */
	private static String joinList(List<String> instalmentMonthArray) {
		
		String tempList = instalmentMonthArray.toString();
		tempList = tempList.substring(1, tempList.length()-1);
		tempList = tempList.replace(", ", ",");
		
		return tempList;
	}
	
	public static List<String> getScheduleList(){
		SharedPreferences prefs = new SecurePreferences(appContext);
		// The split also removes spaces around commas. A missing key gives a one-element list
		// holding "". The list returned by Arrays.asList has a fixed size.
		return Arrays.asList(prefs.getString("schedule_list", "").split("\\s*,\\s*"));
	}
	
	public static List<String> getPlanList(){
		SharedPreferences prefs = new SecurePreferences(appContext);
		return Arrays.asList(prefs.getString("plan_list", "").split("\\s*,\\s*"));
	}
	
	public static boolean isPreAuthSupported() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("preauth_supported", false);
	}
	
	public static boolean isCardPresentCapture() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("card_present_capture", true);	
	}
	
	public static boolean isCardPresentVoidPreauth() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("card_present_void_preauth", true);	
	}
	
	public static boolean isInstallmentSupported(){
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("installment_supported", false);
	}
	
	public static boolean isPlanSupported(){
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("plan_supported", false);
	}
	
	public static float getTipPercentage1() {
		SharedPreferences prefs = new SecurePreferences(appContext);
		return prefs.getFloat("tip_percentage1", defaultTipPercentage1);	
	}
	
	public static float getTipPercentage2() {
		SharedPreferences prefs = new SecurePreferences(appContext);
		return prefs.getFloat("tip_percentage2", defaultTipPercentage2);	
	}
	
	public static float getTipPercentage3() {
		SharedPreferences prefs = new SecurePreferences(appContext);
		return prefs.getFloat("tip_percentage3", defaultTipPercentage3);	
	}
	
	public static boolean isDccSupported() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("dcc_supported", false);	
	}
	
	public static boolean isCashSupported() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		// Defaults to true when absent, although loadPreferences falls back to false for the same
		// key.
		return prefs.getBoolean("cash_supported", true);
	}
	
	public static String getAddress1() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getString("address1", "");
	}
	
	public static String getAddress2() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getString("address2", "");
	}
	
	public static void setReader(String reader){
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putString("reader", reader);
		editor.commit();
	}
	
	/**
	 * Keeps the stored reader if the SDK supports it. Otherwise it picks the first supported name
	 * in the order bbpos, unimag, goldenseed, and if none is supported it commits without a
	 * change. The instance reader field is not updated.
	 */
	public static void ensureSupportedReader(){
		SharedPreferences prefs = new SecurePreferences(MerchantPreferences.appContext);	
		List<String> supportedReaders = VelsafenInterface.getInstance().getReaderSupportList();
		String activeReader = prefs.getString("reader", "bbpos");
		
		if(!supportedReaders.contains(activeReader)){
			SharedPreferences.Editor editor = prefs.edit();
			if(supportedReaders.contains("bbpos"))
				editor.putString("reader", "bbpos");
			else if(supportedReaders.contains("unimag"))
				editor.putString("reader", "unimag");
			else if(supportedReaders.contains("goldenseed"))
				editor.putString("reader", "goldenseed");
			
			editor.commit();
		}
	}
	
	public static boolean isLoginSupported() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("login_supported", false);
	}
	
	public static boolean isPinPerTransactionSupported() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("pin_per_transaction_supported", false);
	}
	
	public static int getSessionTimeOut(){
		SharedPreferences prefs = new SecurePreferences(appContext);	
		// The default is 15 minutes, which is 900,000 ms, written in the same unit
		// updateFromSettings stores.
		return prefs.getInt("session_time_out", 15 * 60 * 1000);
	}
	
	/**
	 * The drawer's Help row shows unless the stored "help_enable" setting turns it off.
	 */
	public boolean isHelpEnabled() {
		return new SecurePreferences(appContext).getBoolean("help_enable", true);
	}

	public static boolean isMultiMerchantSupported() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getBoolean("multimerchant_supported", false);
	}
	
	public static String getMerchantName() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		// Falls back to the stored default name, and then to the resource string.
		return prefs.getString("merchant_name", getDefaultMerchantName());
	}
	
	/**
	 * Keeps the field and the stored value in step, unlike the static setters.
	 */
	public final void setMerchantName(String name) {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		this.merchantName = name;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("merchant_name", name);
		editor.commit();
	}
	
	public static String getDefaultMerchantName() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getString("default_merchant_name", appContext.getString(R.string.default_merchant_name));
	}
	
	public static int getStaffIndex() {
		SharedPreferences prefs = new SecurePreferences(appContext);	
		return prefs.getInt("staff_index", 0);
	}
	
	/** Cashback has to be enabled in settings and is not offered when tips are supported **/
	public final boolean isCashbackAvailable() {
		SharedPreferences prefs = new SecurePreferences(appContext);
		// Both checks read storage. cashbackEnabled is used only when the key is absent.
		if(prefs.getBoolean("cashback_enable", this.cashbackEnabled) && !isTipsSupported()){
			return true;
		}
		return false;
	}
	
	/**
	 * True only when every settings section would be hidden. Refund, void, barcode and terminal
	 * settlement each count as hidden when unsupported or when their option is HIDDEN, and the six
	 * staff, PIN and reader options must all be HIDDEN. Support flags come from this instance,
	 * while options are read from storage.
	 */
	public final boolean isSettingsHidden() {

		return ((this.refundSupported && MerchantPreferences.getChangeRefundPermissionOption() == SETTING_OPTION.HIDDEN) || 
				(!this.refundSupported))
				&& ((this.voidSupported && MerchantPreferences.getChangeVoidPermissionOption() == SETTING_OPTION.HIDDEN) || 
				(!this.voidSupported))
				&& ((this.barcodeSupported && MerchantPreferences.getBarcodeOption() == SETTING_OPTION.HIDDEN || (!this.barcodeSupported)))
				&& ((this.settlementType.equalsIgnoreCase("TERMINAL") && MerchantPreferences.getChangeSettlementPermissionOption() == SETTING_OPTION.HIDDEN) || 
				(!(this.settlementType.equalsIgnoreCase("TERMINAL"))))
				&& (MerchantPreferences.getManageStaffPinOption()  == SETTING_OPTION.HIDDEN)
				&& (MerchantPreferences.getStaffManagementOption()  == SETTING_OPTION.HIDDEN)
				&& (MerchantPreferences.getSelectAjReaderOption()  == SETTING_OPTION.HIDDEN)
				&& (MerchantPreferences.getUpdateReaderOption()  == SETTING_OPTION.HIDDEN)
				&& (MerchantPreferences.getKeyInjectionOption()  == SETTING_OPTION.HIDDEN)
				&& (MerchantPreferences.getChangeMerchantPinOption()  == SETTING_OPTION.HIDDEN);
	}
	
	/**
	 * These permission options default to ordinal 2 when absent. An out-of-range stored number
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static SETTING_OPTION getManageStaffPinOption() {
        SharedPreferences prefs = new SecurePreferences(appContext);
        return SETTING_OPTION.values()[prefs.getInt("manage_staffpin",2)];
    }

    public static SETTING_OPTION getStaffManagementOption() {
        SharedPreferences prefs = new SecurePreferences(appContext);
        return SETTING_OPTION.values()[prefs.getInt("staff_management",2)];
    }

    public static SETTING_OPTION getChangeMerchantPinOption() {
        SharedPreferences prefs = new SecurePreferences(appContext);
        return SETTING_OPTION.values()[prefs.getInt("change_merchant_pin",2)];
    }
    
    public static SETTING_OPTION getKeyInjectionOption() {
        SharedPreferences prefs = new SecurePreferences(appContext);
        return SETTING_OPTION.values()[prefs.getInt("key_injection",2)];
    }

    public static SETTING_OPTION getUpdateReaderOption() {
        SharedPreferences prefs = new SecurePreferences(appContext);
        return SETTING_OPTION.values()[prefs.getInt("update_reader",2)];
    }

    public static SETTING_OPTION getSelectAjReaderOption() {
        SharedPreferences prefs = new SecurePreferences(appContext);
        return SETTING_OPTION.values()[prefs.getInt("select_aj_reader",2)];
    }
    
    public static SETTING_OPTION getChangeVoidPermissionOption() {
        SharedPreferences prefs = new SecurePreferences(appContext);
        return SETTING_OPTION.values()[prefs.getInt("change_void_permission",2)];
    }

    public static SETTING_OPTION getChangeRefundPermissionOption() {
        SharedPreferences prefs = new SecurePreferences(appContext);
        return SETTING_OPTION.values()[prefs.getInt("change_refund_permission",2)];
    }

    public static SETTING_OPTION getChangeSettlementPermissionOption() {
        SharedPreferences prefs = new SecurePreferences(appContext);
        return SETTING_OPTION.values()[prefs.getInt("change_settlement_permission",2)];
    }

	public static SETTING_OPTION getBarcodeOption(){
		SharedPreferences prefs = new SecurePreferences(appContext);
        // Unlike the other setting options, the barcode option defaults to ordinal 0.
        return SETTING_OPTION.values()[prefs.getInt("barcode_option",0)];
	}
	
	public static void setLockAccessSetting(boolean lock){
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putBoolean("lock_access_setting", lock);
		editor.commit();
		// The lock value is committed before logging out. Unlocking writes the flag but does not
		// log out.
		if(lock)
			VelsafenInterface.getInstance().Logout(appContext);
	}
	
	public static boolean isLockAccessSetting(){
		SharedPreferences prefs = new SecurePreferences(appContext);
		// Defaults to locked when the key has never been written.
		return prefs.getBoolean("lock_access_setting", true);
	}
	
	public static boolean isConfirmSignature(){
		SharedPreferences prefs = new SecurePreferences(appContext);
		return prefs.getBoolean("ConfirmSignature", false);
	}
	
	/**
	 * Keeps the field and storage in step, so a later saveSettings writes the same value again.
	 */
	public final void setLastSyncTransRef(String lastSync) {
		this.lastSyncTransRef = lastSync;
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putString("last_sync_transref", lastSync);
		editor.commit();
	}
	
	public final void setLastSettledTransRef(String lastSettled) {
		this.lastSettledTransRef = lastSettled;
		SharedPreferences.Editor editor = new SecurePreferences(appContext).edit();
		editor.putString("last_settled_transref", lastSettled);
		editor.commit();
	}
		
}
