/*
 * Process-wide SDK settings held in SecurePreferences. Some values are loaded once in the
 * constructor and served from fields: PIN hash, device ID, ref names and values, use flags and
 * enc. Others are re-read from preferences on every getter call, such as merchant name,
 * merchant-created, location option and pre-auth void. Each method that persists a value writes
 * through immediately with commit. The first getInstance call fixes the Context used for all later
 * storage. The currency format and the partner list are cached in static fields.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingSDK{

	static final String SHARED_PREF_NAME = "velsafenSDKSetting";
	private static SettingSDK instance = null;
	/**
	 * Lazily filled from stored JSON by getMerchantPartnerList and emptied by
	 * saveMerchantPartnerList so that the next read re-parses.
	 */
	private static HashMap<String, String> availablePartners = new HashMap<String, String>();

	private String pin,
		device_id,
		nonce,
		ref1_name,
		ref1_value,
		ref2_name,
		ref2_value,
		ref3_name,
		ref3_value,
		ref4_name,
		ref4_value,
		enc,
		country_code;

	/**
	 * Static, so every call to getCurrencyFormat(String) changes what the no-argument getter
	 * returns afterwards.
	 */
	private static String amountDisplayFormat;
	private String merchantName;
	private boolean use_ref1, use_ref2,
		use_ref3, use_ref4,
		isMerchantCreated,
		isMerchantCode,
		geofencing_enable,
		isPreAuthVoidCardPresent;

	private MerchantSettings.OPTION locationOption;
	private Context c;

	private SettingSDK(Context c)
	{
		this.c=c;
		SharedPreferences prefs = new SecurePreferences(this.c);

		pin=prefs.getString("pin_code", "");
		// "0" marks an unassigned device; savePinAndDeviceID stores the same sentinel for an empty
		// ID.
		device_id=prefs.getString("device_id", "0");
		nonce=prefs.getString("nonce", "1");
		ref1_name=prefs.getString("ref1_name", "");
		ref1_value=prefs.getString("ref1_value", "");

		ref2_name=prefs.getString("ref2_name", "");
		ref2_value=prefs.getString("ref2_value", "");

		ref3_name=prefs.getString("ref3_name", "");
		ref3_value=prefs.getString("ref3_value", "");

		ref4_name=prefs.getString("ref4_name","");
		ref4_value=prefs.getString("ref4_value","");

		use_ref1=prefs.getBoolean("use_ref1", false);
		use_ref2=prefs.getBoolean("use_ref2", false);
		use_ref3=prefs.getBoolean("use_ref3", false);
		use_ref4=prefs.getBoolean("use_ref4", false);

		enc=prefs.getString("enc", "E0");
		country_code=prefs.getString("country_code", "");
		geofencing_enable=prefs.getBoolean("geofencing_enable", false);

		if(prefs.contains("merchant_created")){
			isMerchantCreated=prefs.getBoolean("merchant_created", false);
		}	else	{
			isMerchantCreated=false;
		}
		isMerchantCode = prefs.getBoolean("isMerchantCode", false);
		// The stored int is used as an index into OPTION.values(), so a stored value outside that
		// range throws ArrayIndexOutOfBoundsException here.
		locationOption = MerchantSettings.OPTION.values()[prefs.getInt("location_enable", 0)];
	}

	/**
	 * Later calls ignore their Context argument and return the instance built with the first one.
	 */
	static public SettingSDK getInstance(Context c)	{
		if(instance == null) {
			instance = new SettingSDK(c);
		}
		return instance;
	}

	protected boolean verifyPin(String user_pin) {
		// An unactivated device fails before any parsing or encryption is done.
		if (!isActivated())
			return false;
		boolean flag = false;
		DESencryption des=new DESencryption("DES_KEY_PLACEHOLDER_0000");
		String pinx="";
		try {
			// A null or non-numeric PIN throws NumberFormatException, which is caught below and
			// gives false. For example, "1234" is 0x000004D2, so the block is 00 00 04 D2 followed
			// by four zero bytes.
			int pin = Integer.parseInt(user_pin);
			byte[] p = new byte[] {(byte)(pin >> 24), (byte)(pin >> 16), (byte)(pin >> 8), (byte)pin, (byte)0, (byte)0, (byte)0, (byte)0};
			// The stored PIN is the first cipher block, the PIN block's own.
			pinx=Helper.Bytes2HexString(Arrays.copyOf(des.encrypt(p), 8));
			// The comparison ignores case, so the stored hex may be upper or lower case.
			flag = pinx.equalsIgnoreCase(this.pin);
		} catch (Exception e) {
			flag = false;
			e.getMessage();
		}
		return flag;
	}

	protected String getDeviceID(){
		return device_id;
	}

	protected boolean isMerchantCode(){
		return isMerchantCode;
	}

	protected boolean isActivated(){
		// Activation means only that a non-empty PIN hash is stored, so savePin("") deactivates
		// the device.
		return !TextUtils.isEmpty(pin);
	}

	protected void savePinAndDeviceID(String pin, String device_id) {
		this.pin=pin;
		// TextUtils.isEmpty covers both null and "", so either one becomes the "0" sentinel.
		if(TextUtils.isEmpty(device_id)){
			device_id = "0";
		}
		this.device_id=device_id;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("pin_code", this.pin);
		editor.putString("device_id", this.device_id);
		editor.commit();
	}

	protected void savePin(String pin) {
		this.pin=pin;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("pin_code", this.pin);
		editor.commit();
	}

	protected void saveIsMerchantCode(boolean isMerchantCode) {
		this.isMerchantCode=isMerchantCode;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putBoolean("isMerchantCode", this.isMerchantCode);
		editor.commit();
	}

	protected void saveLoginResponse(String login_response) {
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("login_response", login_response);
		editor.commit();
	}

	protected String getLoginResponse() {
		SharedPreferences pref = new SecurePreferences(c);
		return pref.getString("login_response", "");
	}

	protected void saveGeoFencing(String countryCode, boolean enable){
		// A null countryCode throws here. A blank code forces geofencing off, whatever enable
		// says.
		countryCode = countryCode.trim();
		if(TextUtils.isEmpty(countryCode))
			enable=false;
		country_code=countryCode;
		geofencing_enable=enable;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("country_code", country_code);
		editor.putBoolean("geofencing_enable", geofencing_enable);
		editor.commit();
	}

	protected String getCountryCode(){
		SharedPreferences pref = new SecurePreferences(c);
		// Reads preferences rather than the country_code field; after saveGeoFencing both hold the
		// same trimmed value.
		return pref.getString("country_code", "");
	}

	protected boolean IsGeoFencing(){
		SharedPreferences pref = new SecurePreferences(c);
		// Geofencing counts as on only when the stored flag and the property-file switch are both
		// true.
		return pref.getBoolean("geofencing_enable", false) && PropertyFileSetting.getInstance(null).isGeoFencingEnable;
	}

	protected void saveEnc(String enc) {
		this.enc=enc;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("enc", this.enc);
		editor.commit();
	}

	protected String getEnc() {
		return enc;
	}

	protected void saveRef1(String ref_name, String ref_value) {
		ref1_name=ref_name;
		ref1_value=ref_value;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("ref1_name", ref1_name);
		editor.putString("ref1_value", ref1_value);
		editor.commit();
	}

	protected void saveRef2(String ref_name, String ref_value) {
		ref2_name=ref_name;
		ref2_value=ref_value;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("ref2_name", ref2_name);
		editor.putString("ref2_value", ref2_value);
		editor.commit();
	}

	protected void saveRef3(String ref_name, String ref_value) {
		ref3_name=ref_name;
		ref3_value=ref_value;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("ref3_name", ref3_name);
		editor.putString("ref3_value", ref3_value);
		editor.commit();
	}

	protected void saveRef4(String ref_name, String ref_value) {
		ref4_name=ref_name;
		ref4_value=ref_value;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("ref4_name", ref4_name);
		editor.putString("ref4_value", ref4_value);
		editor.commit();
	}

	protected void incrementNonce() {
		// This is string concatenation, not arithmetic: "1" becomes "11".
		nonce=nonce+"1";
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString(nonce, nonce);
		editor.commit();
	}

	/**
	 * The use flags are only ever set to true; no shown method clears them.
	 */
	protected void saveUseRef1() {
		use_ref1=true;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putBoolean("use_ref1", use_ref1);
		editor.commit();
	}

	protected void saveUseRef2() {
		use_ref2=true;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putBoolean("use_ref2", use_ref2);
		editor.commit();
	}

	protected void saveUseRef3() {
		use_ref3=true;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putBoolean("use_ref3", use_ref3);
		editor.commit();
	}

	protected void saveUseRef4() {
		use_ref4=true;
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putBoolean("use_ref4", use_ref4);
		editor.commit();
	}

	protected boolean UseRef1() {
		return use_ref1;
	}

	protected boolean UseRef2() {
		return use_ref2;
	}

	protected boolean UseRef3() {
		return use_ref3;
	}

	protected boolean UseRef4() {
		return use_ref4;
	}

	protected String getRef1Name() {
		return ref1_name;
	}

	protected String getRef2Name() {
		return ref2_name;
	}

	protected String getRef3Name() {
		return ref3_name;
	}

	protected String getRef4Name() {
		return ref4_name;
	}

	protected String getRef1Value() {
		return ref1_value;
	}

	protected String getRef2Value() {
		return ref2_value;
	}

	protected String getRef3Value() {
		return ref3_value;
	}

	protected String getRef4Value() {
		return ref4_value;
	}

	//Merchant created
	protected void saveMerchantCreated() {
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putBoolean("merchant_created", true);
		editor.commit();
	}

	protected boolean isMerchantCreated() {
		SharedPreferences pref = new SecurePreferences(c);
		// Re-read on every call, so the result reflects saveMerchantCreated at once; the field is
		// refreshed as a side effect.
		isMerchantCreated=pref.getBoolean("merchant_created", false);
		return isMerchantCreated;
	}

	protected int useNonce() {
		SharedPreferences pref = new SecurePreferences(c);
		// Falls back to the cached field only when no nonce is stored. The stored value must parse
		// as an int, or NumberFormatException propagates. For example, a stored "5" is saved as
		// "6" and 6 is returned.
		String nonce2 = pref.getString("nonce", nonce);
		int temp_nonce = Integer.parseInt(nonce2) + 1;
		SharedPreferences.Editor editor = new SecurePreferences(c).edit();
		editor.putString("nonce", String.valueOf(temp_nonce));
		editor.commit();
		return temp_nonce;
	}

	public String getCurrencyFormat() {
		// The first call resolves the format from the stored currency_code; later calls reuse the
		// cached value.
		if(amountDisplayFormat == null)
		{
			amountDisplayFormat = getCurrencyFormat(null);
		}
		return amountDisplayFormat;
	}

	public String getCurrencyFormat(String currencyCode) {
		// An empty or null code falls back to the stored "currency_code", which defaults to "".
		if (TextUtils.isEmpty(currencyCode))
		{
			SharedPreferences pref = new SecurePreferences(c);
			currencyCode=pref.getString("currency_code", "");
		}
		String currencyWithoutCents = PropertyFileSetting.getInstance(null).currencyWithoutCents;
		String format;
		// && binds tighter than ||, so there are two tests: a substring match in the property
		// list, or a Java Currency with zero fraction digits. "JPY" has 0 digits and gets "#,##0",
		// while "USD" has 2 and gets "#,##0.00". An empty code with a non-empty list matches
		// through contains(""). An unknown non-empty code makes Currency.getInstance throw
		// IllegalArgumentException.
		if (!TextUtils.isEmpty(currencyWithoutCents) && currencyWithoutCents.contains(currencyCode)
				|| !TextUtils.isEmpty(currencyCode) && Currency.getInstance(currencyCode).getDefaultFractionDigits() == 0) {
			format = "#,##0";
		}else{
			format = "#,##0.00";
		}
		amountDisplayFormat = format;
		return format;
	}

	public void setCurrencyFormat(String currencyCode) {
		amountDisplayFormat = getCurrencyFormat(currencyCode);
	}

	protected void setMerchantName(String name) {
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("merchant_name", name);
		editor.commit();
	}

	protected String getMerchantName() {
		SharedPreferences pref = new SecurePreferences(c);
		merchantName = pref.getString("merchant_name", "");
		return merchantName;
	}

	protected void saveMerchantPartnerList(String partner_list_json) {
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putString("merchant_partner_list", partner_list_json);
		// Clearing the cache forces the next getMerchantPartnerList call to parse the newly saved
		// JSON.
		availablePartners.clear();
		editor.commit();
	}

	protected HashMap<String, String> getMerchantPartnerList() {
		SharedPreferences pref = new SecurePreferences(c);
		// The "{}" default parses to an empty map.
		String js = pref.getString("merchant_partner_list", "{}");
		// The cache is used only when it is non-empty, so an empty stored list is parsed again on
		// every call. Invalid JSON is logged and yields an empty map.
		if (availablePartners.isEmpty()){
			HashMap<String, String> m = new HashMap<String, String>();
			try {
				JSONObject jj = new JSONObject(js);
				Iterator<?> keys = jj.keys();
				while (keys.hasNext()) {
					String k = (String) keys.next();
					// Values are kept as their toString form, so numbers and nested objects become
					// strings.
					m.put(k, jj.get(k).toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			availablePartners = m;
		}
		return availablePartners;
	}

	public void saveLocation(int number) {
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		// Stored as an OPTION ordinal, so it must be a valid index for getLocationOption to read
		// it back.
		editor.putInt("location_enable", number);
		editor.commit();
	}
	
	public MerchantSettings.OPTION getLocationOption() {
		SharedPreferences pref = new SecurePreferences(c);
		locationOption = MerchantSettings.OPTION.values()[pref.getInt("location_enable", 0)];
		return locationOption;
	}
	
	protected void setPreAuthVoidCardPresent(boolean flag) {
		SharedPreferences pref = new SecurePreferences(c);
		Editor editor = pref.edit();
		editor.putBoolean("pre_auth_void", flag);
		editor.commit();
	}
	
	protected boolean isPreAuthVoidCardPresent() {
		SharedPreferences pref = new SecurePreferences(c);
		// Defaults to true when the flag has never been saved.
		isPreAuthVoidCardPresent = pref.getBoolean("pre_auth_void", true);
		return isPreAuthVoidCardPresent;
	}

    protected boolean isMigrationDone() {
        SharedPreferences pref = new SecurePreferences(c);
        // Defaults to false, so a fresh install reports that the migration has not run.
        return pref.getBoolean("dbMigration", false);
    }

    protected void setMigration(boolean value) {
        SharedPreferences.Editor preferences = new SecurePreferences(c).edit();
        preferences.putBoolean("dbMigration", value);
        preferences.commit();
    }
}
