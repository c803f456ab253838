/*
 * Changes a user PIN through MobileManage.svc/ChangeUserPinWithoutSession. The constructor copies
 * UserId, DeviceNonce, OldPin and NewPin from the map, doInBackground posts them as JSON plus a
 * query string via ConnectionWithToken.wpost, and onPostExecute reports ResponseCode and
 * ResponseMessage through the controller's onReturnChangeUserPin, the same callback ChangeUserPin
 * uses. createHashKey turns a query string into an HMAC input.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserPinWithoutSession extends AsyncTask<String, Integer, String> {
	private final String task = "ChangeUserPinWithoutSession";
	private Context context;
	private String userid;
	private String device_nonce;
	private String oldpin;
	private String newpin;
	
	public ChangeUserPinWithoutSession( Context context, HashMap<String,String> map)
	{
		this.context = context;
		userid = map.get("UserId");
		device_nonce = map.get("DeviceNonce");
		oldpin = map.get("OldPin");
		newpin = map.get("NewPin");
	}
	
	/**
	 * Splits on '&', sorts the segments ignoring case, and joins each name directly to its value
	 * before computing the HMAC, so "b=2&A=1" becomes "A1b2"; segments without '=' are dropped.
	 */
	private String createHashKey(String key) {
		
		String[] splitData = key.split("&");
    	Arrays.sort(splitData, new Comparator<String>() {
    		public int compare(String s1, String s2)
    		{
    			return s1.compareToIgnoreCase(s2);
    		}
    	});
    		
    	key = "";
    		
    	for(int i2 = 0; i2 < splitData.length; i2++)
    	{
    		int len = splitData[i2].indexOf("=");
    		
	    	if(len != -1)
	    	{
		    	key += splitData[i2].substring(0,len);
		    	
		    	//If value is present, append value
		    	if(splitData[i2].length()>len)
		    		key += splitData[i2].substring((len+1));
	    	}
    	}
		
		return Helper.createHmacMessage("<HMAC_SECRET_KEY>", key);
	}

	@Override
	protected String doInBackground(String... params) {

		String url = GlobalVariable.serverUrl + "MobileManage.svc";
		String url_path = "/ChangeUserPinWithoutSession";
		url += url_path;
		
		
		String querySingleStr = "DeviceNonce="+device_nonce;
		querySingleStr += "&NewPin="+newpin;
		querySingleStr += "&OldPin="+oldpin;
		querySingleStr += "&UserId="+userid;
		
		
		JSONObject jsonobj = new JSONObject();
		try {
			// Both numbers must parse; a failure skips the puts after it, leaving a partial JSON
			// object.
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
			// A null or non-JSON reply gives code "-7"; valid JSON lacking ResponseCode gives an
			// empty code.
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
		
		
		if (json != null) {
			json.toString();
		}
		VelsafenController.getInstance().onReturnChangeUserPin(responseCode, responseMessage);
	}

}
