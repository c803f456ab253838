/*
 * Sends a merchant PIN login request on a background thread and hands the parsed response code and
 * message to the controller singleton. doInBackground builds the same fields twice: once as a
 * query string used only for signing, and once as the JSON body. It then posts them through the
 * token-signed connection, and onPostExecute parses the raw reply on the main thread.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class CheckMerchantPin extends AsyncTask<String, Integer, String> {

	private final int MAX_TRIES = 3;
	private Context c;
	private SettingSDK setting;

	private final String task = "Login";
	private final int DELAY_TIME = 1000;

	private String device_nonce;
	private String merchant_pin;

	/**
	 * Reads the lowercase keys device_nonce and merchant_pin; a missing key leaves the field null,
	 * which shows up as the text null in the query.
	 */
	public CheckMerchantPin(Context c, HashMap<String, String> data) {
		this.c = c;
		this.setting = SettingSDK.getInstance(c);
		device_nonce = data.get("device_nonce");
		merchant_pin = data.get("merchant_pin");
	}

	@Override
	protected String doInBackground(String... params) {
		String request_url = GlobalVariable.serverUrl
				+ "MobileManage.svc/Login";

		// The query is never sent itself; ConnectionWithToken appends the token and signs it, so
		// changing field order or text changes the signature.
		String query = "";
		query = "DeviceNonce=" + device_nonce;
		query += "&DeviceId=" + setting.getDeviceID();
		query += "&FgsMessage=";
		query += "&MerchantPin=" + merchant_pin;
		
		JSONObject json = new JSONObject();
	    try {
	    	// A null or non-numeric nonce or device id throws NumberFormatException, which is only
	    	// logged, so the post still goes out with the fields put so far.
	    	json.put("DeviceNonce", Integer.valueOf(device_nonce));
	    	json.put("DeviceId", Integer.valueOf(setting.getDeviceID()));
	    	json.put("FgsMessage", "");
	    	json.put("MerchantPin", merchant_pin);
		} catch (NumberFormatException e) {
			e.printStackTrace();	
		} catch (JSONException e) {
			e.printStackTrace();
		}		

	    // Installing a fresh CookieManager replaces the process-wide default, so cookies from
	    // earlier requests are dropped before this post.
	    CookieManager cookieManager = new CookieManager();
	    CookieHandler.setDefault(cookieManager);
		String data = ConnectionWithToken.wpost(this.c, request_url, json, query);
	
		return data;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		String response_code = "";
		String response_message = "";
		JSONObject jObject = null;

		// A null reply, the -6 string or any non-object text fails here and leaves jObject null; a
		// missing key throws after jObject is set, so the code stays empty instead.
		try {
			jObject = new JSONObject(result);
			response_code = jObject.getString("ResponseCode");
			response_message = jObject.getString("ResponseMessage");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String JObject = "";
		if (jObject != null) {
			JObject = jObject.toString();
		}else
		{
			// -7 marks that no JSON object could be parsed from the reply.
			response_code = "-7";
		}

		VelsafenController contactVelsafenController = VelsafenController.getInstance();
		contactVelsafenController.onReturnCheckMerchantResult(response_code,
				response_message);

	}
}
