/*
 * Sends an ST100_RKI request to GlobalVariable.serviceUrl on a background thread, with the
 * product, terminal and temp values from the caller's map and a random number. The reply is
 * trimmed, parsed with Helper.queryToPair and given to BTReaderController.onReceiveServerData on
 * the UI thread. A null or empty reply is replaced by a map with code -999 and message Error.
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

class RemoteRKIST100 extends AsyncTask<String, Integer, String> {
	private BTReaderController callback;
	private Context context;
	private String product;
	private String terminal;
	private String temp;
	private String device_info;

	public RemoteRKIST100(Context ctx, BTReaderController cb,
			HashMap<String, String> data) {
		this.callback = cb;
		this.context = ctx;

		data.toString();
		// A missing or empty value leaves its field null, and that null is still added to the
		// request as the pair's value.
		if (!TextUtils.isEmpty(data.get("product"))) {
			this.product = data.get("product");
		}
		if (!TextUtils.isEmpty(data.get("terminal"))) {
			this.terminal = data.get("terminal");
		}
		if (!TextUtils.isEmpty(data.get("temp"))) {
			this.temp = data.get("temp");
		}
		if (!TextUtils.isEmpty(data.get("device_info"))) {
			this.device_info = data.get("device_info");
		} 
	}

	@Override
	protected String doInBackground(String... arg0) {
		String _url = GlobalVariable.serviceUrl;
		String random_no = String.valueOf(Helper.randomBox());
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();

		// device_info is read in the constructor but is not part of this request.
		nvp.add(new BasicNameValuePair("task", "ST100_RKI"));
		nvp.add(new BasicNameValuePair("product", product));
		nvp.add(new BasicNameValuePair("terminal", terminal));
		nvp.add(new BasicNameValuePair("temp", temp));
		nvp.add(new BasicNameValuePair("random_no", random_no));

		return HttpUrlConnection.wpost(context, _url, nvp, 75000);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Null is mapped to empty so a single emptiness check handles both a failed call and a
		// blank reply.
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
