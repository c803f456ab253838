/*
 * Sends a MIURA_RKI request to GlobalVariable.serviceUrl on a background thread, carrying four hex
 * values from the caller's map and a random number. The reply is trimmed, parsed into key/value
 * pairs with Helper.queryToPair and passed to BTReaderController.onReceiveServerData on the UI
 * thread. A null or empty reply is replaced by a map with code -999 and message Error.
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

class RemoteRKIMiura extends AsyncTask<String, Integer, String> {
	private BTReaderController callback;
	private Context context;
	private String suggestedIKsn_hex;
	private String prodSign_hex;
	private String terminal_hex;
	private String tempKeyLoad_hex;
	private final int MAX_TRIES = 3;
	private final int DELAY_TIME = 60000;

	public RemoteRKIMiura(Context ctx, BTReaderController cb,
			HashMap<String, String> data) {
		this.callback = cb;
		this.context = ctx;

		data.toString();
		// Only non-empty map values are copied. A missing or empty key leaves its field null, and
		// null is still added to the request as that pair's value.
		if (!TextUtils.isEmpty(data.get("suggestedIKsn"))) {
			this.suggestedIKsn_hex = data.get("suggestedIKsn");
		}
		if (!TextUtils.isEmpty(data.get("prodSign"))) {
			this.prodSign_hex = data.get("prodSign");
		}
		if (!TextUtils.isEmpty(data.get("terminal"))) {
			this.terminal_hex = data.get("terminal");
		}
		if (!TextUtils.isEmpty(data.get("tempKeyLoad"))) {
			this.tempKeyLoad_hex = data.get("tempKeyLoad");
		}
	}

	@Override
	protected String doInBackground(String... arg0) {
		String _url = GlobalVariable.serviceUrl;
		String random_no = String.valueOf(Helper.randomBox());

		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("task", "MIURA_RKI"));
		// Map keys and posted names differ: suggestedIKsn is sent as suggestedIKSN_hex, and
		// tempKeyLoad is sent as tmpKeyLoad_hex.
		nvp.add(new BasicNameValuePair("suggestedIKSN_hex", suggestedIKsn_hex));
		nvp.add(new BasicNameValuePair("prodSign_hex", prodSign_hex));
		nvp.add(new BasicNameValuePair("terminal_hex", terminal_hex));
		nvp.add(new BasicNameValuePair("tmpKeyLoad_hex", tempKeyLoad_hex));
		nvp.add(new BasicNameValuePair("random_no", random_no));

		// Uses the overload that takes an explicit 75000 value, not the default one that
		// RequestChargeSlip calls.
		return HttpUrlConnection.wpost(context, _url, nvp, 75000);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Null becomes empty, so one isEmpty test covers both a failed call and a blank reply.
		if (result == null)
			result = "";

		if (!TextUtils.isEmpty(result)) {
			HashMap<String, String> response = new HashMap<String, String>();
			result = result.trim();
			response = Helper.queryToPair(result);
			callback.onReceiveServerData(response);
		} else {
			HashMap<String, String> pair = new HashMap<String, String>();
			pair.put("transaction_response_code", "-999");
			pair.put("transaction_message", "Error");
			callback.onReceiveServerData(pair);
		}
	}
}
