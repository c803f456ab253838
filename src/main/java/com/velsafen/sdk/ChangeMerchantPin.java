/*
 * Runs the merchant PIN change off the UI thread: the constructor copies DeviceNonce, OldPin and
 * NewPin from the map, doInBackground posts them to MobileManage.svc/ChangeMerchantPin as JSON
 * plus a query string through ConnectionWithToken.wpost, and onPostExecute parses the JSON reply.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a merchant PIN change and passes ResponseCode and ResponseMessage to VelsafenController.
 */
class ChangeMerchantPin extends AsyncTask<String, Integer, String> {
	private final String task = "ChangeMerchantPin";
	private Context context;
	private String device_nonce;
	private String oldpin;
	private String newpin;
	
	public ChangeMerchantPin( Context context, HashMap<String,String> map)
	{
		this.context = context;
		device_nonce = map.get("DeviceNonce");
		oldpin = map.get("OldPin");
		newpin = map.get("NewPin");
	}
	
	@Override
	protected String doInBackground(String... params) {

		String url = GlobalVariable.serverUrl + "MobileManage.svc";
		String url_path = "/ChangeMerchantPin";
		url += url_path;
		
		
		String querySingleStr = "DeviceNonce="+device_nonce;
		querySingleStr += "&NewPin="+newpin;
		querySingleStr += "&OldPin="+oldpin;
		
		
		JSONObject jsonobj = new JSONObject();
		try {
			// DeviceNonce must parse as an integer; if it does not, the exception skips every put
			// and an empty JSON object is posted.
			jsonobj.put("DeviceNonce", Integer.valueOf(device_nonce));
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
			// A null or non-JSON reply leaves json null and the code becomes "-7"; a JSON reply
			// without ResponseCode keeps an empty code instead.
			json = new JSONObject(result);
			responseCode = json.getString("ResponseCode");
			
			responseMessage = json.getString("ResponseMessage");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (json != null) {
			json.toString();
		} else 
		{
			responseCode = "-7";
		}
		
		VelsafenController.getInstance().onReturnChangeMerchantPin(responseCode, responseMessage);
	}
}
