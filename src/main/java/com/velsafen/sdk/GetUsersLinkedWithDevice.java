/*
 * Requests the users tied to this device, sending the nonce and, when SettingSDK has one, the
 * device id. Data.Users is parsed into UserInfo objects and reported through
 * VelsafenController.onReturnGetUserList, the same call GetUserList uses, so that call alone does
 * not show which task answered.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUsersLinkedWithDevice extends AsyncTask<String, Integer, String> {
	private final String task = "GetUsersLinkedWithDeviceWithoutSession";
	private Context c;
	private String device_nonce;
	private SettingSDK setting;
	
	public GetUsersLinkedWithDevice(Context c, String device_nonce) {
		this.c = c;
		setting = SettingSDK.getInstance(c);
		this.device_nonce = device_nonce;
	}

	@Override
	protected String doInBackground(String... data) {
		String surl = GlobalVariable.serverUrl + GlobalVariable.mobileManagement + task;
		String post = "DeviceNonce=" + device_nonce;
		// The device id is added only when non-empty, and the form and JSON bodies each check this
		// separately.
		if (!TextUtils.isEmpty(setting.getDeviceID())) {
			post += "&DeviceId=" + setting.getDeviceID();
		}
		
		JSONObject jobj = new JSONObject();
		try {
			// A non-numeric device id throws after DeviceNonce is put, so the JSON body has only
			// the nonce while the form string has both.
			jobj.put("DeviceNonce", Integer.valueOf(device_nonce));
			if (!TextUtils.isEmpty(setting.getDeviceID())) {
				jobj.put("DeviceId", Integer.valueOf(setting.getDeviceID()));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ConnectionWithToken.wpost(c, surl, jobj, post);
	}
	
	@Override
    protected void onPostExecute(String result) {
		super.onPostExecute(result);
		String response_code = "";
		String response_message = "";
		JSONObject jres = null;
		ArrayList<UserInfo> userList = null;
		
		try {
			jres = new JSONObject(result);
			response_code = jres.getString("ResponseCode");
			response_message = jres.getString("ResponseMessage");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// no parsable response
		if (jres == null) {
			// A JSON reply without ResponseCode still leaves jres set, so it reports "" rather
			// than -7.
			response_code = "-7";
		}
		
		if (response_code.equals("0")) {
			userList = parse(jres);
		}
		VelsafenController.getInstance().onReturnGetUserList(response_code, response_message, userList);
    }
	
	/**
	 * Returns an empty list if Data or Users is missing, and keeps the entries parsed before a
	 * failing element.
	 */
	private ArrayList<UserInfo> parse(JSONObject jres) {
		ArrayList<UserInfo> data = new ArrayList<UserInfo>();
		try {
			JSONObject jdata = jres.getJSONObject("Data");
			JSONArray jobj = jdata.getJSONArray("Users");
			for (int i=0; i<jobj.length(); i++) {
				data.add(new UserInfo(jobj.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return data;
	}
}
