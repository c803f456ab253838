/*
 * Runs a user PIN change off the UI thread: the constructor copies UserId, DeviceNonce, OldPin and
 * NewPin from the map, doInBackground posts them to MobileManage.svc/ChangeUserPin as JSON plus a
 * query string through ConnectionWithToken.wpost, and onPostExecute hands the parsed code and
 * message to VelsafenController.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a user PIN change for UserId and passes ResponseCode and ResponseMessage to
 * VelsafenController.
 */
class ChangeUserPin extends AsyncTask<String, Integer, String> {
	private final String task = "ChangeUserPin";
	private Context context;
	private String userid;
	private String device_nonce;
	private String oldpin;
	private String newpin;
	
	public ChangeUserPin( Context context, HashMap<String,String> map)
	{
		this.context = context;
		userid = map.get("UserId");
		device_nonce = map.get("DeviceNonce");
		oldpin = map.get("OldPin");
		newpin = map.get("NewPin");
	}
	
	@Override
	protected String doInBackground(String... params) {

		String url = GlobalVariable.serverUrl + "MobileManage.svc";
		String url_path = "/ChangeUserPin";
		url += url_path;
		
		
		String querySingleStr = "DeviceNonce="+device_nonce;
		querySingleStr += "&NewPin="+newpin;
		querySingleStr += "&OldPin="+oldpin;
		querySingleStr += "&UserId="+userid;
		
		
		JSONObject jsonobj = new JSONObject();
		try {
			// DeviceNonce and UserId must parse as integers; a failure on either skips the puts
			// after it, so only keys put earlier are posted.
			jsonobj.put("DeviceNonce", Integer.valueOf(device_nonce));
			jsonobj.put("UserId", Integer.valueOf(userid));
			jsonobj.put("NewPin", newpin);
			jsonobj.put("OldPin", oldpin);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return ConnectionWithToken.wpost(context,url, jsonobj, querySingleStr);

	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		String responseCode = "";
		String responseMessage = "";
		JSONObject json = null;
		try {
			// There is no "-7" fallback here: a null or unparsable reply reaches the controller as
			// an empty code and message.
			json = new JSONObject(result);
			responseCode = json.getString("ResponseCode");
			
			responseMessage = json.getString("ResponseMessage");
		} catch (Exception e) {
			e.printStackTrace();
		} 

		if (json != null) {
			json.toString();
		} 
		VelsafenController.getInstance().onReturnChangeUserPin(responseCode, responseMessage);
	}
}
