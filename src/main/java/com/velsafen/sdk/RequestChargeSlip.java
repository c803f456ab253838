/*
 * Posts a sendPaymentNotification request for the last transaction reference and reports the
 * parsed reply to a ChargeSlipInterfaceListener on the UI thread. The constructor merges the
 * caller's map into the shared VelsafenData and keeps the EMV, contact and pii fields from it. The
 * request carries mid from VelsafenData, only the non-empty optional fields and the device ID. A
 * non-empty reply clears VelsafenData. A null or empty reply produces a -999 map with the message
 * Charge slip sent failure.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class RequestChargeSlip extends AsyncTask<String, Integer, String> {
	private String TSI;
	private String TC;
	private String TVR;
	private String IAD;
	private String ARQC;
	private String mobile;
	private String customer_email;
	private String pii;
	private String save_pii;
	private Context context;
	private ChargeSlipInterfaceListener callback;
	private SettingSDK setting;
	private Transaction transaction;
	private VelsafenData sd;
	private final int MAX_TRIES = 3;
	private final int DELAY_TIME = 1000;

	public RequestChargeSlip(Context ctx, ChargeSlipInterfaceListener callback,
			HashMap<String, String> data) {
		this.sd = VelsafenData.getInstance();
		// Data is merged into the shared VelsafenData, and doInBackground reads sd.mid from that
		// object.
		this.sd.append(data);
		this.context = ctx;
		this.callback = callback;
		// Fields are read straight from the map, so a missing key leaves null, and doInBackground
		// then leaves that field out.
		this.TC = data.get("TC");
		this.TSI = data.get("TSI");
		this.TVR = data.get("TVR");
		this.IAD = data.get("IAD");
		this.ARQC = data.get("ARQC");
		this.mobile = data.get("mobile");
		this.customer_email = data.get("customer_email");
		this.pii = data.get("pii");
		this.save_pii = data.get("save_pii");
		this.setting = SettingSDK.getInstance(this.context);
	}

	@Override
	protected String doInBackground(String... arg0) {
		String _url = GlobalVariable.serviceUrl;

		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		// The reference comes from VelsafenInterface when the request is sent, not when this task
		// is constructed.
		nvp.add(new BasicNameValuePair("transaction_ref", VelsafenInterface
				.getInstance().getLastTransactionRef()));
		nvp.add(new BasicNameValuePair("mid", sd.mid));
		nvp.add(new BasicNameValuePair("task", "sendPaymentNotification"));
		// Each optional field is posted only when non-empty, so absent values are omitted rather
		// than sent blank.
		if (!TextUtils.isEmpty(TSI))
			nvp.add(new BasicNameValuePair("TSI", TSI));
		if (!TextUtils.isEmpty(TC))
			nvp.add(new BasicNameValuePair("TC", TC));
		if (!TextUtils.isEmpty(TVR))
			nvp.add(new BasicNameValuePair("TVR", TVR));
		if (!TextUtils.isEmpty(IAD))
			nvp.add(new BasicNameValuePair("IAD", IAD));
		if (!TextUtils.isEmpty(ARQC))
			nvp.add(new BasicNameValuePair("ARQC", ARQC));
		if (!TextUtils.isEmpty(mobile))
			nvp.add(new BasicNameValuePair("mobile", mobile));
		if (!TextUtils.isEmpty(customer_email))
			nvp.add(new BasicNameValuePair("customer_email", customer_email));
		if (!TextUtils.isEmpty(save_pii))
			nvp.add(new BasicNameValuePair("save_pii", save_pii));
		if (!TextUtils.isEmpty(pii))
			nvp.add(new BasicNameValuePair("pii", pii));

		// A device ID of "0", compared case-insensitively, is treated as unset and is not posted.
		if (!setting.getDeviceID().equalsIgnoreCase("0")) {
			nvp.add(new BasicNameValuePair("device_id", setting.getDeviceID()));
		}

		// Uses the wpost overload without a timeout argument.
		return HttpUrlConnection.wpost(context, _url, nvp);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result == null)
			result = "";

		if (!TextUtils.isEmpty(result)) {
			HashMap<String, String> response = new HashMap<String, String>();
			result = result.trim();
			response = Helper.queryToPair(result);
			// VelsafenData is cleared only after a non-empty reply. On failure its data is kept.
			sd.clear();
			callback.onReceiveChargeSlipResult(response);
		} else {
			HashMap<String, String> pair = new HashMap<String, String>();
			pair.put("transaction_response_code", "-999");
			pair.put("transaction_message", "Charge slip sent failure");
			callback.onReceiveChargeSlipResult(pair);
		}
	}
}
