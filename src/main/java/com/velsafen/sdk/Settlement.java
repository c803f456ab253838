/*
 * Sends a settlement request for the merchant held in the shared VelsafenData and passes the
 * parsed reply to a SettlementInterfaceListener. The constructor resets that shared singleton and
 * loads the caller's parameters into it. doInBackground posts mid, task and device ID, adding the
 * FGS message unless a merchant code is in use, and keeps the raw reply in a field. onPostExecute
 * clears the shared data again, parses the reply into key-value pairs and fills in a default
 * response code and message before calling the listener.
 */
package com.velsafen.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class Settlement extends AsyncTask<String, Integer, String> {
	private  ProgressDialog dialog;
	private SettlementInterfaceListener settlementListener;
	private VelsafenData velsafenData;
	private String settlementResult;
	private SettingSDK setting;
	private Context context;

	public Settlement(Context c, SettlementInterfaceListener SettlementCallBack, HashMap<String,String> params) {
		super();
		this.context = c;
		this.settlementListener = SettlementCallBack;
		velsafenData = VelsafenData.getInstance();
		// Clearing first stops fields left in the singleton by an earlier request from leaking
		// into this one.
		velsafenData.clear();
		velsafenData.append(params);
		setting = SettingSDK.getInstance(context);
	}
	@Override
	protected String doInBackground(String... message) {
		String url = GlobalVariable.serviceUrl;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", velsafenData.mid));
		nameValuePairs.add(new BasicNameValuePair("task", "settlement"));
		nameValuePairs.add(new BasicNameValuePair("device_id", setting.getDeviceID()));
		VelsafenInterface velsafenInterface= VelsafenInterface.getInstance();
		if(!velsafenInterface.isMerchantCode(context))
		{
			nameValuePairs.add(new BasicNameValuePair("fgs_message", velsafenData.fgs_message));
		}
		try {
			// The reply is kept in settlementResult rather than returned; any exception is
			// swallowed and leaves the field unchanged.
			settlementResult = HttpUrlConnection.wpost(context, url, nameValuePairs); //set the response string to the return of wpost()
			settlementResult = settlementResult.trim(); 
		}
		catch (Exception e) {
		}
		// onPostExecute reads settlementResult, so the null it receives as result is never used.
		return null;
	}
	protected void onPreExecute() {
	}
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		HashMap<String, String> params;
		velsafenData.clear();
		
		params =  Helper.queryToPair(settlementResult);
		if (params != null) { // transaction server response is valid
		
			// Both keys must be present; if either is missing, both are set to a blank code and a
			// connection-failure message.
			if (params.containsKey("transaction_response_code") && params.containsKey("transaction_message")) {
				String response_code = params.get("transaction_response_code");
				String response_message = params.get("transaction_message");
				
			}
			else {
				params.put("transaction_response_code", " ");
				params.put("transaction_message", "Unable to connect to the server");
			}
			settlementListener.onReceiveSettlementResponse(params);
		}
		else {
			params = new HashMap<String, String>();
			params.put("transaction_response_code", " ");
			params.put("transaction_message", "Unable to connect to the server");
			settlementListener.onReceiveSettlementResponse(params);
		}
		
}
	
	
}
