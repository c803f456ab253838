/*
 * Registers a device on the server in the background and passes the response code and message to
 * the controller. The constructor parses the capitalized map keys. doInBackground sends the fields
 * both as a signed query string and as JSON, with the device details nested under DeviceDetail.
 * onPostExecute then parses the reply on the main thread.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class CreateDevice extends AsyncTask<String, Integer, String>{

	private Context c;
	
	private final String task = "CreateDevice";	
	
	private String device_nonce;
	private boolean enablessms;
	private boolean isblock;
	private String name;
	private String sendinfovia;
	private String terminalsubid;
	private String MobileOs;
	private String userid;
	
	public CreateDevice(Context c, HashMap<String, String> data){
		this.c = c;
		
		device_nonce = data.get("DeviceNonce");
		// parseBoolean is true only for true in any letter case; null or other text gives false.
		enablessms = Boolean.parseBoolean(data.get("EnableSms"));
		isblock = Boolean.parseBoolean(data.get("IsBlocked"));
		name = data.get("Name");
		sendinfovia = data.get("SendInfoVia");
		terminalsubid = data.get("TerminalSubId");
		MobileOs = data.get("MobileOs");
		userid = data.get("UserId");
	}
	
	/**
	 * Maps 1 to none, 2 to sms and 3 to email, and any other number also gives none; null or
	 * non-numeric text throws NumberFormatException.
	 */
	private String convertSendInfoViaToString(final String sendinfovia){
		String result = "none";
		switch (Integer.valueOf(sendinfovia)) {
		case 1:
			result = "none";
			break;
		case 2:
			result = "sms";
			break;
		case 3:
			result = "email";
			break;
		default:
			break;
		}
		
		return result;
	}
	
	@Override
	protected String doInBackground(String... params) {	
		String request_url = GlobalVariable.serverUrl + "MobileManage.svc/CreateDevice";
		
		String query = "";
		query = "DeviceNonce=" + device_nonce;
		// Booleans go into the signed query as 1 or 0, while the JSON body holds true or false.
		query += "&EnableSms=" + (enablessms ? 1 : 0);
		query += "&IsBlocked=" + (isblock ? 1 : 0);
		query += "&Name=" + name;
		query += "&SendInfoVia=" + sendinfovia;
		query += "&TerminalSubId=" + terminalsubid;	
		query += "&MobileOs=" + MobileOs;
		query += "&UserId=" + userid;
		
		JSONObject json = new JSONObject();
		JSONObject dinfo = new JSONObject();
	    try {
	    	dinfo.put("EnableSms", enablessms);
	    	dinfo.put("IsBlocked", isblock);
	    	dinfo.put("Name", name);
	    	dinfo.put("SendInfoVia", Integer.valueOf(sendinfovia));
	    	dinfo.put("TerminalSubId", terminalsubid);
	    	
	    	json.put("DeviceNonce", Integer.valueOf(device_nonce));
	    	json.put("MobileOs", Integer.valueOf(MobileOs));
	    	json.put("UserId", Integer.valueOf(userid));
	    	json.put("DeviceDetail", dinfo);
	    	
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// A null or non-numeric id stops here before posting; the null result reaches
			// onPostExecute and is reported with an empty code.
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		String data = ConnectionWithToken.wpost(this.c, request_url, json, query);
		return data;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		String response_code = "";
		String response_message = "";
		JSONObject jObject = null;
		
		// Unlike CheckMerchantPin, a failed parse here reports an empty response code rather than
		// -7.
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
		if (jObject != null)
			JObject = jObject.toString();
		
		VelsafenController contactVelsafenController = VelsafenController.getInstance();
		contactVelsafenController.onReturnCreateDevice(response_code, response_message);
		
	}
}
