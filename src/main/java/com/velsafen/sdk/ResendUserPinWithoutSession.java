/*
 * Resends a user PIN without a session through a token-authenticated POST to
 * GlobalVariable.serverUrl plus MobileManage.svc/ResendUserPinWithoutSession. The request is the
 * same three values sent twice, as a form-style string and as JSON. The result is reported through
 * the same VelsafenController.onReturnResendUserPin callback as ResendUserPin. Unlike that class,
 * an unparsable reply is reported with code -7.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendUserPinWithoutSession extends
		AsyncTask<String, Integer, String> {
	private String userid;
	private String device_nonce;
	private boolean reset;
	private Context context;

	private final String task = "ResendUserPinWithoutSession";

	public ResendUserPinWithoutSession(Context c, HashMap<String, String> data) {
		this.context = c;
		this.userid = data.get("UserId");
		this.device_nonce = data.get("DeviceNonce");
		// Only "true" in any case sets reset. A missing or other value gives false, which is sent
		// as 0 in the string.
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
			// A null or non-numeric DeviceNonce throws before UserId and Reset are added, so the
			// JSON sent then has none of the three keys.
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

		String rspCode = "";
		String rspMsg = "";
		JSONObject json = null;

		try {
			// If the reply parses but lacks a key, json is non-null and -7 is not used. For
			// example, {"ResponseCode":"5"} gives code "5" and an empty message.
			json = new JSONObject(data);
			rspCode = json.getString("ResponseCode");
			rspMsg = json.getString("ResponseMessage");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (json != null) {
			json.toString();
		} else {
			// no parsable response
			rspCode = "-7";
		}

		VelsafenController.getInstance().onReturnResendUserPin(rspCode, rspMsg);
	}
}
