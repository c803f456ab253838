/*
 * Runs in the background to send the device's Android release to the server's UpdateOSVersion
 * endpoint. It hands the reply's ResponseCode and ResponseMessage to an
 * InitializeDeveloperInterfaceListener. The constructor takes the nonce from the param map and the
 * device id from SettingSDK. doInBackground builds the JSON body and posts it through
 * ConnectionWithToken.wpost, and onPostExecute parses the reply on the main thread.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateOSVersion extends AsyncTask<String, Integer, String> {
	private final String task = "UpdateOSVersion";
	private InitializeDeveloperInterfaceListener callback;
	private Context context;
	private SettingSDK setting;
	private String device_nonce;
	
	private final int MAX_TRIES=3;
	private final int DELAY_TIME=1000;
	
	public UpdateOSVersion(Context context, HashMap<String, String> param, InitializeDeveloperInterfaceListener callback) {
		this.context = context;
		setting=SettingSDK.getInstance(context);
		this.device_nonce=param.get("device_nonce");
		this.callback=callback;
	}

	@Override
	protected String doInBackground(String... params) {
		String action = "UpdateOSVersion";
		String urlString = GlobalVariable.serverUrl+"MobileManage.svc/"+action;
		// The same three values are also built as form-style text in content, which wpost receives
		// alongside the JSON body.
		String content = "DeviceNonce="+device_nonce;
		content+="&DeviceId="+setting.getDeviceID();
		content+="&OsVersion="+Build.VERSION.RELEASE;
		
		@SuppressWarnings("unused")
		String url = urlString + "?" + content;
		JSONObject jsonObject = new JSONObject();
		try {
			// Nonce and ID go as JSON numbers. A non-numeric value throws, and then no request is
			// sent.
			jsonObject.put("DeviceNonce", Integer.valueOf(device_nonce));
			jsonObject.put("DeviceId", Integer.valueOf(setting.getDeviceID()));
			jsonObject.put("OsVersion", Build.VERSION.RELEASE);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Installing a new CookieManager as the process-wide default replaces any handler set
		// earlier, for this request and every later one that consults the default.
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
 
		String response = ConnectionWithToken.wpost(context,urlString, jsonObject, content);
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		JSONObject json;
		String ResponseCode="",ResponseMessage="";
		json = null;
		try {
			// A null or non-JSON result throws here and is caught, including the null returned
			// after a non-numeric nonce or device id. If ResponseCode is present but
			// ResponseMessage is missing, the code is kept and the message stays empty.
			json = new JSONObject(result);
			ResponseCode = json.getString("ResponseCode");
			ResponseMessage = json.getString("ResponseMessage");
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		if(json!=null)json.toString();
		// Called once per run whatever happened, so an empty code tells the listener the reply
		// could not be read.
		callback.onReceiveUpdateOSVersionResult(ResponseCode, ResponseMessage);
	}
}
