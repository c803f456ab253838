/*
 * Submits a merchant self-registration form and reports success or failure to the caller's
 * listener. The caller's map is posted as form fields with task=SelfRegist and an 80000 ms
 * timeout, and the reply is parsed as name=value pairs. A response_code of 0 records the merchant
 * as created in SettingSDK before the success callback runs.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Create new merchant.
 */
public class CreateMerchant extends AsyncTask<String, Integer, String> {

	Context c;
	CreateMerchantInterfaceListener callback;
	HashMap<String, String> params;

	public CreateMerchant(Context c, CreateMerchantInterfaceListener callback,
			HashMap<String, String> params) {
		this.c = c;
		this.callback = callback;
		this.params = params;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... args) {
		String server = GlobalVariable.serviceUrl;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// Entries follow HashMap order; a caller key named task is sent alongside the added one,
		// not replaced.
		for (Map.Entry<String, String> mentry : params.entrySet()) {
			nameValuePairs.add(new BasicNameValuePair(mentry.getKey(),
					mentry.getValue()));

		}

		nameValuePairs.add(new BasicNameValuePair("task", "SelfRegist"));

		return HttpUrlConnection.wpost(c, server, nameValuePairs, 80000);

	}

	@Override
	protected void onPostExecute(String result) {
		// Null or empty replies, and replies without response_code, share the same generic failure
		// message.
		if (TextUtils.isEmpty(result)) {
			callback.onReceiveFailResult("Fail to create merchant");
		} else if (result.contains("response_code")) {
			HashMap<String, String> ret = Helper.queryToPair(result);

			String response_code = ret.get("response_code").toString().trim();
			if (response_code.equals("0")) {
				// Save merchant created status.
				SettingSDK velsafenSettingData = SettingSDK.getInstance(c);
				// Saving happens before the callback, so the listener already sees the created
				// status.
				velsafenSettingData.saveMerchantCreated();
				callback.onReceiveSuccessResult("Success");
			} else {
				callback.onReceiveFailResult(ret.get("response_message")
						.toString().trim());
			}

		} else
			callback.onReceiveFailResult("Fail to create merchant");
	}
}
