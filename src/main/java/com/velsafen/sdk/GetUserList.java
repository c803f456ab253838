/*
 * Posts the device nonce to the user-list endpoint and parses the Users array of the reply into
 * UserInfo objects. The parsed list goes to the same controller method that
 * GetUsersLinkedWithDevice reports to.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the user list for a nonce and reports it through VelsafenController.onReturnGetUserList.
 */
class GetUserList extends AsyncTask<String, Integer, String> {
	private final String task = "GetUsersList";
	private Context c;
	private String device_nonce;
	private SettingSDK setting;
	
	public GetUserList(Context c, String device_nonce) {
		this.c = c;
		setting = SettingSDK.getInstance(c);
		this.device_nonce = device_nonce;
	}

	@Override
	protected String doInBackground(String... data) {
		String surl = GlobalVariable.serverUrl + GlobalVariable.mobileManagement + task;
		String post = "DeviceNonce=" + device_nonce;
		
		JSONObject jobj = new JSONObject();
		try {
			// A non-numeric nonce leaves the JSON body empty, while the form string still carries
			// it.
			jobj.put("DeviceNonce", Integer.valueOf(device_nonce));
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
		
		// A null or unparsable result leaves response_code "", so the controller receives "" and a
		// null list.
		try {
			jres = new JSONObject(result);
			response_code = jres.getString("ResponseCode");
			response_message = jres.getString("ResponseMessage");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (response_code.equals("0")) {
			userList = parse(jres);
		}
		VelsafenController.getInstance().onReturnGetUserList(response_code, response_message, userList);
    }
	
	/**
	 * With code "0" this always returns a non-null list. A missing Data or Users gives an empty
	 * list, and a failing element keeps the entries before it.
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
