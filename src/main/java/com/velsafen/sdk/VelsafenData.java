/*
 * Holds one shared set of transaction fields for the SDK. `getInstance` creates the object on
 * first call and returns that same object afterwards, so all callers read and write one state.
 * `clear` resets the per-transaction fields. `append` overlays values from a key/value map and
 * leaves any field whose key is absent as it was, so several maps can be merged in turn.
 */
package com.velsafen.sdk;

import java.util.HashMap;

class VelsafenData {

	/******* member *******/
	private static VelsafenData instance;
	
	public int fgs_error;
	/**
	 * `clear` empties this map and `append` never fills it.
	 */
	public HashMap<String, String> emvTags;
	
	public String command;
	public String type;
	public String mid;
	public String ccname;
	public String ccnum_masked; // empty or masked cc
	public String ccnum_clear; // empty or clear cc
	public String expiry_yyyy;
	public String expiry_mm;
	public String ksn;
	public String cipher_text;
	public int cipher_text_split_length;
	public String pin_cipher_text;
	public String pin_ksn;
	public String currency_code;
	public String amount;
	public String ref1;
	public String ref2;
	public String email;
	public String tip;
	public String signature;
	public String geo_country_code;
	public String geo_info;
	public String query_transaction_ref;
	public String transaction_ref;
	public String transaction_num;
	public String ref3;
	public String ref4;
	public String mobile;
	public String order_info;
	public String fgs_user_id;
	public String fgs_message;
	public String emvData;
	public String mode;
	public String task;
	public String cashback_amount;
	public String cash_advance_amount;
	public String status;
	
	/******* methods *******/
	private VelsafenData (){
		// These two get their starting values only here, because `clear` does not touch them and
		// they keep their values across later `clear` calls.
		fgs_error = 0;
		emvTags = new HashMap<String, String>();
		geo_country_code = "";
		fgs_message = "";
		// Must run after `emvTags` is created, since `clear` calls `emvTags.clear()`.
		clear();
	}
	
	public static VelsafenData getInstance() {
		if (instance == null) {
			instance = new VelsafenData();
		}
		return instance;
	}
	
	/**
	 * Every string it covers becomes `""` rather than null, and the two int fields become 0.
	 */
	public void clear() {
		command = "";
		type = "";
		mid = "";
		ccname = "";
		ccnum_masked = "";
		ccnum_clear = "";
		expiry_yyyy = "";
		expiry_mm = "";
		ksn = "";
		cipher_text = "";
		cipher_text_split_length = 0;
		pin_cipher_text = "";
		pin_ksn = "";
		currency_code = "";
		amount = "";
		ref1 = "";
		ref2 = "";
		email = "";
		tip = "";
		signature = "";
		fgs_error = 0;
		geo_info = "";
		query_transaction_ref = "";
		transaction_ref = "";
		transaction_num = "";
		ref3 = "";
		ref4 = "";
		mobile = "";
		order_info = "";
		fgs_user_id = "";
		emvData = "";
		task = "";
		emvTags.clear();
		mode = "";
		cashback_amount = "";
		cash_advance_amount = "";
		status = "";
	}
	
	/**
	 * Most keys set the field of the same name. The exceptions are `transaction_mode`, which sets
	 * `mode`, and `ccnum`, which is split below. `emvTags`, `geo_info`, `geo_country_code`,
	 * `fgs_message`, `fgs_error` and `cipher_text_split_length` are never set here.
	 */
	public void append(HashMap<String, String> data) {
		if (data.containsKey("command"))
			command = data.get("command");
		
		if (data.containsKey("type"))
			type = data.get("type");
		
		if (data.containsKey("mid"))
			mid = data.get("mid");
		
		if (data.containsKey("ccname"))
			ccname = data.get("ccname");
		
		// A value that `Helper.isNumeric` accepts goes to `ccnum_clear`; any other value goes to
		// `ccnum_masked`. The other field is emptied, so after this key only one of the two holds
		// a value.
		if (data.containsKey("ccnum")) {
			if (Helper.isNumeric(data.get("ccnum"))) {
				ccnum_clear = data.get("ccnum");
				ccnum_masked = "";
			} else {
				ccnum_masked = data.get("ccnum");
				ccnum_clear = "";
			}
		}
		
		if (data.containsKey("expiry_yyyy"))
			expiry_yyyy = data.get("expiry_yyyy");
		
		if (data.containsKey("expiry_mm"))
			expiry_mm = data.get("expiry_mm");
		
		if (data.containsKey("currency_code"))
			currency_code = data.get("currency_code");
		
		// Grouping commas are stripped, so `"1,250.00"` becomes `"1250.00"`, and `tip` is treated
		// the same way. `cashback_amount` and `cash_advance_amount` are stored as given.
		if (data.containsKey("amount"))
			amount = data.get("amount").replace(",", "");
		
		if (data.containsKey("tip"))
			tip = data.get("tip").replace(",", "");
		
		if (data.containsKey("ref1"))
			ref1 = data.get("ref1");
		
		if (data.containsKey("ref2"))
			ref2 = data.get("ref2");
		
		if (data.containsKey("email"))
			email = data.get("email");
		
		if (data.containsKey("signature"))
			signature = data.get("signature");
		
		if (data.containsKey("query_transaction_ref"))
			query_transaction_ref = data.get("query_transaction_ref");
		
		if (data.containsKey("transaction_ref"))
			transaction_ref = data.get("transaction_ref");
		
		if (data.containsKey("transaction_num"))
			transaction_num = data.get("transaction_num");
		
		if (data.containsKey("ref3"))
			ref3 = data.get("ref3");
		
		if (data.containsKey("ref4"))
			ref4 = data.get("ref4");
		
		if (data.containsKey("mobile"))
			mobile = data.get("mobile");
		
		if (data.containsKey("order_info"))
			order_info = data.get("order_info");
		
		if (data.containsKey("fgs_user_id"))
			fgs_user_id = data.get("fgs_user_id");
		
		if (data.containsKey("emvData"))
			emvData = data.get("emvData");
		
		if (data.containsKey("ksn"))
			ksn = data.get("ksn");
		
		if (data.containsKey("cipher_text"))
			cipher_text = data.get("cipher_text");
		
		if (data.containsKey("pin_ksn"))
			pin_ksn = data.get("pin_ksn");
		
		if (data.containsKey("pin_cipher_text"))
			pin_cipher_text = data.get("pin_cipher_text");
		
		if (data.containsKey("transaction_mode"))
			mode = data.get("transaction_mode");

		if (data.containsKey("task"))
			task = data.get("task");
		
		if (data.containsKey("cashback_amount"))
			cashback_amount = data.get("cashback_amount");
		
		if (data.containsKey("cash_advance_amount"))
			cash_advance_amount = data.get("cash_advance_amount");

		if (data.containsKey("status"))
			status = data.get("status");
	}
}
