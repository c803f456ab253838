/*
 * Resends a user PIN through a token-authenticated POST to GlobalVariable.serverUrl plus
 * MobileManage.svc/ResendUserPin. doInBackground builds the same three values twice: as a
 * form-style string with Reset as 1 or 0, and as a JSON object with Reset as a boolean. It passes
 * both to ConnectionWithToken.wpost. onPostExecute pulls ResponseCode and ResponseMessage out of
 * the JSON reply.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts ResendUserPin to MobileManage.svc and always reports a code and message to
 * VelsafenController.
 */
class ResendUserPin extends AsyncTask<String, Integer, String> {
	private String userid;
	private String device_nonce;
	private boolean reset;
	private Context context;

	private final String task = "ResendUserPin";

	public ResendUserPin(Context c, HashMap<String, String> data) {
		this.context = c;
		this.userid = data.get("UserId");
		this.device_nonce = data.get("DeviceNonce");
		// parseBoolean is true only for "true" in any case, so a missing or other Reset value
		// means false.
		this.reset = Boolean.parseBoolean(data.get("Reset"));
	}

	@Override
	protected String doInBackground(String... arg0) {
		String url = GlobalVariable.serverUrl + "MobileManage.svc/" + task;

		String data = "";
		data += "DeviceNonce=" + device_nonce;
		data += "&Reset=" + ((reset) ? 1 : 0);
		data += "&UserId=" + userid;

		JSONObject param = new JSONObject();

		try {
			// Puts stop at the first non-numeric or null ID. If DeviceNonce fails, neither UserId
			// nor Reset is put, but the request is still sent.
			param.put("DeviceNonce", Integer.valueOf(device_nonce));
			param.put("UserId", Integer.valueOf(userid));
			param.put("Reset", reset);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String call = ConnectionWithToken.wpost(context, url, param, data);

		return call;
	}

	@Override
	protected void onPostExecute(String data) {
		super.onPostExecute(data);

		// Both stay empty if the reply cannot be parsed. If only ResponseMessage is missing, the
		// code is kept and the message stays empty.
		String rspCode = "";
		String rspMsg = "";
		JSONObject json = null;
		try {
			json = new JSONObject(data);
			rspCode = json.getString("ResponseCode");
			rspMsg = json.getString("ResponseMessage");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (json != null) {
			json.toString();
		}

		VelsafenController.getInstance().onReturnResendUserPin(rspCode, rspMsg);
	}
}
