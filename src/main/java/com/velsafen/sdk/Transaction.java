package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a card pay, refund, void, pre-authorization, installment or capture to services.aspx
 * (task authorizationRequest unless the caller gives one) and passes the parsed reply to the
 * listener. Card data that a reader left in VelsafenData (ksn, cipher_text, PIN block) goes with
 * it; the shared VelsafenData is cleared afterwards.
 */
public class Transaction extends AsyncTask<String, Integer, String> {
	// Kept on the device for history only, or sent below under the server's own names.
	private static final List<String> LOCAL_KEYS = Arrays.asList("currency_code", "ref1", "ref2", "ref3", "ref4",
			"ref1_label", "ref2_label", "ref3_label", "ref4_label", "merchant_name", "user", "staff_pin", "email",
			"ccnum", "transaction_num");
	private static final String task = "authorizationRequest";

	TransactionInterfaceListener callback;
	private Context context;
	private HashMap<String, String> params;
	private VelsafenData velsafenData;
	private SettingSDK setting;

	public Transaction(Context context, TransactionInterfaceListener callback, HashMap<String, String> rawData) {
		velsafenData = VelsafenData.getInstance();
		velsafenData.append(rawData);
		this.context = context;
		this.callback = callback;
		this.params = rawData;
		setting = SettingSDK.getInstance(context);
	}

	@Override
	protected void onPreExecute() {
		callback.onProgressUpdate(TransactionInterfaceListener.TRANXPROGRESS.sending);
	}

	@Override
	protected String doInBackground(String... param) {
		// A pay gets its own order_info (as a cash pay does), under which it is kept as pending
		// until the app stores the result.
		if (velsafenData.command.equals("pay") && TextUtils.isEmpty(velsafenData.order_info))
			velsafenData.order_info = velsafenData.mid + setting.getDeviceID() + System.currentTimeMillis();
		if (velsafenData.command.equals("pay") && !velsafenData.status.contains("pending"))
			Helper.savePending(context, velsafenData, new HashMap<String, String>(params));

		LinkedHashMap<String, String> form = new LinkedHashMap<String, String>(params);
		form.keySet().removeAll(LOCAL_KEYS);
		form.put("mid", velsafenData.mid);
		form.put("command", velsafenData.command);
		form.put("amount", velsafenData.amount);
		form.put("currency", velsafenData.currency_code);
		form.put("order_info", velsafenData.order_info);
		form.put("ccname", velsafenData.ccname);
		form.put("ccnum", TextUtils.isEmpty(velsafenData.ccnum_clear) ? velsafenData.ccnum_masked : velsafenData.ccnum_clear);
		form.put("ref_1", velsafenData.ref1);
		form.put("ref_2", velsafenData.ref2);
		form.put("ref_3", velsafenData.ref3);
		form.put("ref_4", velsafenData.ref4);
		form.put("customer_email", velsafenData.email);
		form.put("ksn", velsafenData.ksn);
		form.put("cipher_text", velsafenData.cipher_text);
		form.put("cipher_split", "" + velsafenData.cipher_text_split_length);
		form.put("pin_ksn", velsafenData.pin_ksn);
		form.put("pin_cipher_text", velsafenData.pin_cipher_text);
		form.put("query_transaction_number", velsafenData.transaction_num);
		form.put("geo_info", velsafenData.geo_info);
		if (!setting.getDeviceID().equalsIgnoreCase("0")) {
			form.put("device_id", setting.getDeviceID());
			form.put("fgs_message", velsafenData.fgs_message);
		}
		if (!form.containsKey("task"))
			form.put("task", task);

		// Empty optional fields are left out.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : form.entrySet()) {
			if (!TextUtils.isEmpty(entry.getValue()))
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return HttpUrlConnection.wpost(this, context, GlobalVariable.serviceUrl, nameValuePairs,
				PropertyFileSetting.getInstance(context).timeout);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if ("-6".equals(result)) {
			callback.onReceiveVerifyError(HttpUrlConnection.certificateError);
			velsafenData.clear();
			return;
		}
		HashMap<String, String> map;
		if (TextUtils.isEmpty(result) || !(map = Helper.queryToPair(result.trim())).containsKey("transaction_response_code")) {
			// No reply: the app retries a pay and reverses a void or refund by order_info.
			map = new HashMap<String, String>();
			map.put("transaction_response_code", String.valueOf(HttpUrlConnection.connectionError));
			map.put("transaction_message", "Unable to connect to the server");
		} else {
			callback.onProgressUpdate(TransactionInterfaceListener.TRANXPROGRESS.verifying);
		}
		map.put("device_time", Helper.getDeviceTime());
		if (map.containsKey("cc_number"))
			map.put("cc_number", Helper.maskCCNum(map.get("cc_number")));
		// What was attempted fills what the reply leaves out.
		map.putIfAbsent("order_info", velsafenData.order_info);
		map.putIfAbsent("amount", velsafenData.amount);
		map.putIfAbsent("tip", velsafenData.tip);
		map.putIfAbsent("currency", velsafenData.currency_code);
		map.putIfAbsent("cc_name", velsafenData.ccname);
		map.putIfAbsent("cc_number", velsafenData.ccnum_masked);
		callback.onReceiveTransactionResult(map);
		// Clearing comes after the callback, so the listener can still read VelsafenData during it.
		velsafenData.clear();
	}
}
