/*
 * Sends a transaction acknowledgement to the service URL on a background thread and hands the
 * parsed reply to a listener. The constructor copies the fields out of a map and fetches the
 * shared settings. doInBackground builds form pairs, leaving out empty values, and posts them.
 * onPostExecute then turns the reply into a map for the callback on the UI thread.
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

class SendAcknowledgement extends AsyncTask<String, Integer, String> {
	
	String mid;
	String transaction_ref;
	String signature;
	String TSI;
	String TC;
	String isSignatureMatch;
	
	private Context c;
	private SendAcknowledgementListener callback;
	private SettingSDK setting;
	
	public SendAcknowledgement(Context c, SendAcknowledgementListener callback, HashMap<String, String> m){
		this.c=c;
		this.callback=callback;
		mid = m.get("mid");
		transaction_ref = m.get("transaction_ref");
		signature = m.get("signature");
		TSI = m.get("TSI");
		TC = m.get("TC");
		isSignatureMatch = m.get("isSignatureMatch");
		
		setting = SettingSDK.getInstance(c);
	}

	@Override
	protected String doInBackground(String... params) {
		
		String serverAddress = GlobalVariable.serviceUrl;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("task", "SendAcknowledgement"));
		
		if (!TextUtils.isEmpty(mid)){
			pairs.add(new BasicNameValuePair("mid", mid));
		}
		
		if (!TextUtils.isEmpty(transaction_ref)){
			pairs.add(new BasicNameValuePair("transaction_ref", transaction_ref));
		}
		else{
			// This sentinel is matched in onPostExecute, so a missing reference reaches the
			// listener as the generic connection error and no request is sent.
			return "No Transaction Ref";
		}
		
		if (!TextUtils.isEmpty(signature)){
			pairs.add(new BasicNameValuePair("signature", signature));
		}
		if (!TextUtils.isEmpty(TSI)){
			pairs.add(new BasicNameValuePair("TSI", TSI));
		}
		if (!TextUtils.isEmpty(TC)){
			pairs.add(new BasicNameValuePair("TC", TC));
		}
		// "0" is the device ID stored when none has been assigned, so in that case the field is
		// left out of the request.
		if (!setting.getDeviceID().equalsIgnoreCase("0")){
			pairs.add(new BasicNameValuePair("device_id", setting.getDeviceID()));
		}
		if (!TextUtils.isEmpty(isSignatureMatch)){
			pairs.add(new BasicNameValuePair("isSignatureMatch", isSignatureMatch));
		}
		
		// A fresh random_no is added on every call, so two otherwise identical acknowledgements
		// still differ.
		pairs.add(new BasicNameValuePair("random_no", String.valueOf(Helper.randomBox())));
		
		return HttpUrlConnection.wpost(c, serverAddress, pairs);
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null reply is folded into the empty case so that it takes the error branch below.
		if (result == null)
			result="";
		if (TextUtils.isEmpty(result) || 
				result.equalsIgnoreCase("Unexpected Error") || 
				result.equalsIgnoreCase("No Transaction Ref")){
			HashMap<String,String> errorMap = new HashMap<String,String>();
			// The response code is a single space, not an empty string; listeners that test for
			// emptiness will not see it as empty.
			errorMap.put("transaction_response_code", " ");
			errorMap.put("transaction_message", "Unable to connect to the server");
			callback.onReceiveSendAcknowledgementResult(errorMap);
		}
		else{
			result = result.trim();
			HashMap<String,String> resultMap = Helper.queryToPair(result);
			// Added after parsing, so it overrides any transaction_ref key the server sent.
			resultMap.put("transaction_ref", transaction_ref);
			callback.onReceiveSendAcknowledgementResult(resultMap);
		}
	}
	
}
