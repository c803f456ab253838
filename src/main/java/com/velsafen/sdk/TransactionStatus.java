/*
 * Holds one transaction record as public strings copied key by key from a JSON object in the
 * constructor, and turns it back into a string map with toHashMap. The constructor reads every
 * field from the JSON, so a missing key becomes an empty string rather than null. Instances sort
 * by transaction_ref through compareTo. Lists of them are what the TransactionStatusListener
 * callbacks receive.
 */
package com.velsafen.sdk;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The TransactionStatus class contains 
 * all the transaction information. This class will be
 * used by TransactionStatusListener.
 */
public class TransactionStatus implements Comparable<TransactionStatus> {
	/**
	 * Every field keeps the value as text, including amounts, flags and counts; nothing here
	 * parses them, so a caller must convert them itself.
	 */
	public String transaction_id;//id
	public String transaction_ref;
	public String mid;
	public String cc_number;//contain card number
	public String is_settled;//contain is_settled
	/**
	 * Like is_settled and require_pay_signature, this keeps the raw string the JSON carried; no
	 * boolean is derived from it anywhere in this class.
	 */
	public String require_signature;
	public String card_type;//contain card type
	public String auth_code;
	public String transaction_response_code;//response
	public String cc_name;
	public String mobile;
	public String ref_1;
	public String ref_2;
	public String ref_3;
	public String ref_4;
	public String ref_5;
	public String mode;
	public String transaction_mode;
	public String customer_email;
	public String history_id;
	public String order_info;
	/**
	 * Read from its own JSON key alongside amount. The two are never converted into one another
	 * here, so they hold whatever the source sent and can disagree.
	 */
	public String amount_in_minor_unit;
	public String merchant_id;
	public String currency;
	public String pg_setting1;
	public String command;
	public String status;//contain status
	
	public String amount;//contain amount
	public String ARC;
	public String BankAccountTypeCode;
	
	public String batch_id;

	public String cash_advance_amount;
	public String cash_advance_amount_in_minor_unit;
	public String IAD;
	public String initial_amount;
	public String initial_amount_in_minor_unit;
	public String installment_months;
	public String installment_plan;
	public String IS;
	public String pg_mid;
	public String pii;
	public String provider_name;
	public String require_pay_signature;
	public String tip;
	public String tip_in_minor_unit;
	public String transaction_message;
	public String transaction_number;
	public String transaction_time;
	public String transaction_trailer_id;

	/**
	 * Constructor for TransactionStatus
	 * @param jsonObject JSON object holding the transaction information
	 */
	public TransactionStatus(JSONObject jsonObject){
		// Each optString falls back to an empty string when the key is absent, so a missing key
		// never leaves a field null. If jsonObject itself is null, the first call throws, the
		// catch below absorbs it, and every field stays null.
		try {
			this.amount = jsonObject.optString("amount", "");
			this.amount_in_minor_unit = jsonObject.optString("amount_in_minor_unit", "");
			this.ARC = jsonObject.optString("arc", "");
			this.auth_code = jsonObject.optString("auth_code", "");
			this.BankAccountTypeCode = jsonObject.optString("bank_account_type_code", "");
			this.batch_id = jsonObject.optString("batch_id", "");
			this.card_type = jsonObject.optString("card_type", "");
			this.cash_advance_amount = jsonObject.optString("cash_advance_amount", "");
			this.cash_advance_amount_in_minor_unit = jsonObject.optString("cash_advance_amount_in_minor_unit", "");
			this.cc_name = jsonObject.optString("cc_name", "");
			this.cc_number = jsonObject.optString("cc_number", "");
			this.command = jsonObject.optString("command", "");
			this.currency = jsonObject.optString("currency", "");
			this.customer_email = jsonObject.optString("customer_email", "");
			this.history_id = jsonObject.optString("history_id", "");
			this.IAD = jsonObject.optString("iad", "");
			this.initial_amount = jsonObject.optString("initial_amount", "");
			this.initial_amount_in_minor_unit = jsonObject.optString("initial_amount_in_minor_unit", "");
			this.installment_months = jsonObject.optString("installment_months", "");
			this.installment_plan = jsonObject.optString("installment_plan", "");
			this.IS = jsonObject.optString("is", "");
			this.is_settled = jsonObject.optString("is_settled", "");
			this.merchant_id = jsonObject.optString("merchant_id", "");
			this.mid = jsonObject.optString("mid", "");
			this.mobile = jsonObject.optString("mobile", "");
			this.mode = jsonObject.optString("mode", "");
			this.transaction_mode = jsonObject.optString("transaction_mode", "");
			this.order_info = jsonObject.optString("order_info", "");
			this.pg_mid = jsonObject.optString("pg_mid", "");
			this.pg_setting1 = jsonObject.optString("pg_setting1", "");
			this.pii = jsonObject.optString("pii", "");
			this.provider_name = jsonObject.optString("provider_name", "");
			this.ref_1 = jsonObject.optString("ref_1", "");
			this.ref_2 = jsonObject.optString("ref_2", "");
			this.ref_3 = jsonObject.optString("ref_3", "");
			this.ref_4 = jsonObject.optString("ref_4", "");
			this.ref_5 = jsonObject.optString("ref_5", "");
			this.require_pay_signature = jsonObject.optString("require_pay_signature", "");
			this.require_signature = jsonObject.optString("require_signature", "");
			this.tip = jsonObject.optString("tip", "");
			this.tip_in_minor_unit = jsonObject.optString("tip_in_minor_unit", "");
			this.transaction_id = jsonObject.optString("transaction_id", "");
			this.transaction_message = jsonObject.optString("transaction_message", "");
			this.transaction_number = jsonObject.optString("transaction_number", "");
			// transaction_ref is the sort key for compareTo. Like the others it defaults to an
			// empty string, so two records that both lack it compare as equal.
			this.transaction_ref = jsonObject.optString("transaction_ref", "");
			this.transaction_response_code = jsonObject.optString("transaction_response_code", "");
			this.status = jsonObject.optString("status", "");
			this.transaction_time = jsonObject.optString("transaction_time", "");
			this.transaction_trailer_id = jsonObject.optString("transaction_trailer_id", "");
		} catch (Exception e) {
			// The constructor still returns normally after a failure, so callers get an object
			// instead of an exception and cannot assume the fields are non-null.
			e.printStackTrace();
		}
	}

	/**
	 * Orders by transaction_ref with plain string comparison, not numeric order. For refs 10 and
	 * 9, 10 sorts first because the character 1 comes before 9. Both objects need a non-null
	 * transaction_ref. The constructor supplies one whenever its reads succeed, but the public
	 * field can be reassigned.
	 */
	@Override
	public int compareTo(TransactionStatus another) {
		return this.transaction_ref.compareTo(another.transaction_ref);
	}

	/**
	 * Convert TransactionStatus Object to HashMap
	 * @return HashMap
	 */
	public HashMap<String, String> toHashMap() {
		// A fresh map is built on every call, so changing the returned map does not touch this
		// object.
		HashMap<String, String> hashMap=new HashMap<String, String>();
		// TextUtils.isEmpty is checked first and covers both null and empty, so equalsIgnoreCase
		// never runs on null. Values that read as null in any letter case, such as NULL, are
		// dropped as well. For amount = "null" the map gets no amount key at all.
		if (!TextUtils.isEmpty(amount)&&!amount.equalsIgnoreCase("null"))hashMap.put("amount",amount);
		if (!TextUtils.isEmpty(amount_in_minor_unit)&&!amount_in_minor_unit.equalsIgnoreCase("null"))hashMap.put("amount_in_minor_unit",amount_in_minor_unit);
		// Key names differ from the JSON input here. A JSON key arc ends up under ARC, and below,
		// bank_account_type_code, iad and is become BankAccountTypeCode, IAD and IS.
		if (!TextUtils.isEmpty(ARC)&&!ARC.equalsIgnoreCase("null"))hashMap.put("ARC",ARC);
		if (!TextUtils.isEmpty(auth_code)&&!auth_code.equalsIgnoreCase("null"))hashMap.put("auth_code",auth_code);
		if (!TextUtils.isEmpty(BankAccountTypeCode)&&!BankAccountTypeCode.equalsIgnoreCase("null"))hashMap.put("BankAccountTypeCode",BankAccountTypeCode);
		if (!TextUtils.isEmpty(batch_id)&&!batch_id.equalsIgnoreCase("null"))hashMap.put("batch_id",batch_id);
		if (!TextUtils.isEmpty(card_type)&&!card_type.equalsIgnoreCase("null"))hashMap.put("card_type",card_type);
		if (!TextUtils.isEmpty(cash_advance_amount)&&!cash_advance_amount.equalsIgnoreCase("null"))hashMap.put("cash_advance_amount",cash_advance_amount);
		if (!TextUtils.isEmpty(cash_advance_amount_in_minor_unit)&&!cash_advance_amount_in_minor_unit.equalsIgnoreCase("null"))hashMap.put("cash_advance_amount_in_minor_unit",cash_advance_amount_in_minor_unit);
		if (!TextUtils.isEmpty(cc_name)&&!cc_name.equalsIgnoreCase("null"))hashMap.put("cc_name",cc_name);
		// The card number goes into the map in whatever form the JSON gave it; no masking or
		// trimming happens here.
		if (!TextUtils.isEmpty(cc_number)&&!cc_number.equalsIgnoreCase("null"))hashMap.put("cc_number",cc_number);
		if (!TextUtils.isEmpty(command)&&!command.equalsIgnoreCase("null"))hashMap.put("command",command);
		if (!TextUtils.isEmpty(currency)&&!currency.equalsIgnoreCase("null"))hashMap.put("currency",currency);
		if (!TextUtils.isEmpty(customer_email)&&!customer_email.equalsIgnoreCase("null"))hashMap.put("customer_email",customer_email);
		if (!TextUtils.isEmpty(history_id)&&!history_id.equalsIgnoreCase("null"))hashMap.put("history_id",history_id);
		if (!TextUtils.isEmpty(IAD)&&!IAD.equalsIgnoreCase("null"))hashMap.put("IAD",IAD);
		if (!TextUtils.isEmpty(initial_amount)&&!initial_amount.equalsIgnoreCase("null"))hashMap.put("initial_amount",initial_amount);
		if (!TextUtils.isEmpty(initial_amount_in_minor_unit)&&!initial_amount_in_minor_unit.equalsIgnoreCase("null"))hashMap.put("initial_amount_in_minor_unit",initial_amount_in_minor_unit);
		if (!TextUtils.isEmpty(installment_months)&&!installment_months.equalsIgnoreCase("null"))hashMap.put("installment_months",installment_months);
		if (!TextUtils.isEmpty(installment_plan)&&!installment_plan.equalsIgnoreCase("null"))hashMap.put("installment_plan",installment_plan);
		if (!TextUtils.isEmpty(IS)&&!IS.equalsIgnoreCase("null"))hashMap.put("IS",IS);
		if (!TextUtils.isEmpty(is_settled)&&!is_settled.equalsIgnoreCase("null"))hashMap.put("is_settled",is_settled);
		if (!TextUtils.isEmpty(merchant_id)&&!merchant_id.equalsIgnoreCase("null"))hashMap.put("merchant_id",merchant_id);
		if (!TextUtils.isEmpty(mid)&&!mid.equalsIgnoreCase("null"))hashMap.put("mid",mid);
		if (!TextUtils.isEmpty(mobile)&&!mobile.equalsIgnoreCase("null"))hashMap.put("mobile",mobile);
		if (!TextUtils.isEmpty(mode)&&!mode.equalsIgnoreCase("null"))hashMap.put("mode",mode);
		if (!TextUtils.isEmpty(transaction_mode)&&!transaction_mode.equalsIgnoreCase("null"))hashMap.put("transaction_mode",transaction_mode);
		if (!TextUtils.isEmpty(order_info)&&!order_info.equalsIgnoreCase("null"))hashMap.put("order_info",order_info);
		if (!TextUtils.isEmpty(pg_mid)&&!pg_mid.equalsIgnoreCase("null"))hashMap.put("pg_mid",pg_mid);
		if (!TextUtils.isEmpty(pg_setting1)&&!pg_setting1.equalsIgnoreCase("null"))hashMap.put("pg_setting1",pg_setting1);
		if (!TextUtils.isEmpty(pii)&&!pii.equalsIgnoreCase("null"))hashMap.put("pii",pii);
		if (!TextUtils.isEmpty(provider_name)&&!provider_name.equalsIgnoreCase("null"))hashMap.put("provider_name",provider_name);
		if (!TextUtils.isEmpty(ref_1)&&!ref_1.equalsIgnoreCase("null"))hashMap.put("ref_1",ref_1);
		if (!TextUtils.isEmpty(ref_2)&&!ref_2.equalsIgnoreCase("null"))hashMap.put("ref_2",ref_2);
		if (!TextUtils.isEmpty(ref_3)&&!ref_3.equalsIgnoreCase("null"))hashMap.put("ref_3",ref_3);
		if (!TextUtils.isEmpty(ref_4)&&!ref_4.equalsIgnoreCase("null"))hashMap.put("ref_4",ref_4);
		if (!TextUtils.isEmpty(ref_5)&&!ref_5.equalsIgnoreCase("null"))hashMap.put("ref_5",ref_5);
		if (!TextUtils.isEmpty(require_pay_signature)&&!require_pay_signature.equalsIgnoreCase("null"))hashMap.put("require_pay_signature",require_pay_signature);
		if (!TextUtils.isEmpty(require_signature)&&!require_signature.equalsIgnoreCase("null"))hashMap.put("require_signature",require_signature);
		if (!TextUtils.isEmpty(tip)&&!tip.equalsIgnoreCase("null"))hashMap.put("tip",tip);
		if (!TextUtils.isEmpty(tip_in_minor_unit)&&!tip_in_minor_unit.equalsIgnoreCase("null"))hashMap.put("tip_in_minor_unit",tip_in_minor_unit);
		if (!TextUtils.isEmpty(transaction_id)&&!transaction_id.equalsIgnoreCase("null"))hashMap.put("transaction_id",transaction_id);
		if (!TextUtils.isEmpty(transaction_message)&&!transaction_message.equalsIgnoreCase("null"))hashMap.put("transaction_message",transaction_message);
		if (!TextUtils.isEmpty(transaction_number)&&!transaction_number.equalsIgnoreCase("null"))hashMap.put("transaction_number",transaction_number);
		if (!TextUtils.isEmpty(transaction_ref)&&!transaction_ref.equalsIgnoreCase("null"))hashMap.put("transaction_ref",transaction_ref);
		if (!TextUtils.isEmpty(transaction_response_code)&&!transaction_response_code.equalsIgnoreCase("null"))hashMap.put("transaction_response_code",transaction_response_code);
		if (!TextUtils.isEmpty(status)&&!status.equalsIgnoreCase("null"))hashMap.put("status",status);
		if (!TextUtils.isEmpty(transaction_time)&&!transaction_time.equalsIgnoreCase("null"))hashMap.put("transaction_time",transaction_time);
		if (!TextUtils.isEmpty(transaction_trailer_id)&&!transaction_trailer_id.equalsIgnoreCase("null"))hashMap.put("transaction_trailer_id",transaction_trailer_id);
		// Fields that were missing, empty or null-text leave no key, so a consumer must read an
		// absent key as no value. An object built from a null JSON object returns an empty map.
		return hashMap;
	}
}
