/*
 * Fetches one user's record by posting the user_id and device_nonce from the supplied map, as both
 * a form string and a JSON body. onPostExecute builds a UserInfo from Data when the code is "0"
 * and hands code, message and user to the VelsafenController singleton.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one user's details and reports them to VelsafenController rather than to a listener.
 */
class GetUserDetail extends AsyncTask<String, Integer, String> {
	private final String task = "GetUser";
	private Context context;
	private String userid;
	private String device_nonce;

	/**
	 * The map should hold "user_id" and "device_nonce". A missing key yields null, which the form
	 * string renders as "null" and Integer.valueOf rejects.
	 */
	public GetUserDetail(Context c, HashMap<String, String> userDetail) {
		context = c;
		userid = userDetail.get("user_id");
		device_nonce = userDetail.get("device_nonce");
	}

	@Override
	protected String doInBackground(String... data) {
		String surl = GlobalVariable.serverUrl + GlobalVariable.mobileManagement + task;

		String post = "DeviceNonce=" + device_nonce
				+ "&UserId=" + userid;
		
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("DeviceNonce", Integer.valueOf(device_nonce));
			jobj.put("UserId", Integer.valueOf(userid));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ConnectionWithToken.wpost(context, surl, jobj, post);
	}
	
	@Override
    protected void onPostExecute(String result) {
		super.onPostExecute(result);
		String response_code = "", response_msg = "";
		JSONObject jres = null;
		UserInfo response = null;
	
		// There is no empty-reply check here, so a null or unparsable result is caught below,
		// leaving response_code "" and a null user for the controller.
		try {
			jres = new JSONObject(result);
			response_code = jres.getString("ResponseCode");
			response_msg = jres.getString("ResponseMessage");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (response_code.equals("0")) {
			try {
				// If Data is absent, the controller still gets code "0" but a null user.
				response = new UserInfo(jres.getJSONObject("Data"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		VelsafenController.getInstance().onReturnGetUserDetail( response_code, response_msg,  response);
    }
}
