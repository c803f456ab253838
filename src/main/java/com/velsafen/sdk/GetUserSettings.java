/*
 * Loads the user's settings, stores the available partner list in SettingSDK and reports the
 * stored map or an error to a GetUserSettingListener. The nonce comes from SettingSDK.useNonce
 * when the task is constructed, not when it runs. The device id and FgsMessage are read on the
 * background thread. onPostExecute saves the partners before reading them back for the callback,
 * so the order of those two steps matters.
 */
package com.velsafen.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserSettings extends AsyncTask<String, Integer, String> {
	private ProgressDialog dialog;
	private final String task = "GetUserSettings";
	private GetUserSettingListener callback;
	private Context context;
	private SettingSDK setting;
	int deviceNonce ;
	
	public GetUserSettings(Context c, GetUserSettingListener callback) {
		this.callback = callback;
		context = c;

		setting = SettingSDK.getInstance(c);
		deviceNonce = setting.useNonce();
	}

	@Override
	protected String doInBackground(String... data) {
		String surl = GlobalVariable.serverUrl + GlobalVariable.mobileManagement + task;
		
		// FgsMessage is read from the VelsafenData singleton when the request runs, not when the
		// task is built.
		String post = "DeviceNonce=" + deviceNonce
				+ "&DeviceId=" + setting.getDeviceID()
				+ "&FgsMessage=" + VelsafenData.getInstance().fgs_message;
		
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("DeviceNonce", deviceNonce);
			// A non-numeric device id throws after DeviceNonce is added, so FgsMessage is left out
			// of the JSON body.
			jobj.put("DeviceId", Integer.valueOf(setting.getDeviceID()));
			jobj.put("FgsMessage", VelsafenData.getInstance().fgs_message);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ConnectionWithToken.wpost(context, surl, jobj, post);
	}	
	
	@Override
    protected void onPreExecute() {
    }
	
	@Override
    protected void onPostExecute(String response) {
		super.onPostExecute(response);
		// Starting from "-7" means a null or unparsable reply is reported as error -7 with an
		// empty message.
		String response_code = "-7";
		String response_message = "";
		JSONObject jres = null;
		
		try {
			jres = new JSONObject(response);
			response_code = jres.getString("ResponseCode");
			response_message = jres.getString("ResponseMessage");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response_code.equals("0")) {

			try {
				JSONArray jdata = jres.getJSONObject("Data").getJSONArray("AvailablePartners");
				saveAvailablePartnerList(jdata);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// The success callback reads the map back from SettingSDK rather than using the parsed
		// array, and does so even if reading Data failed above.
		if (response_code.equals("0")) {
			callback.onReceiveUserSettings(SettingSDK.getInstance(context).getMerchantPartnerList());
		}
		else {
			// The code must be numeric text; "-7" becomes -7. A non-numeric code throws
			// NumberFormatException here, and nothing catches it.
			callback.onReceiveUserSettingsError(Integer.valueOf(response_code), response_message);
		}

    }
	
	/**
	 * Swaps each pair so Value becomes the key and Key becomes the value;
	 * {"Key":"K1","Value":"V1"} is stored as {"V1":"K1"}. A duplicate Value keeps the last Key,
	 * and a malformed element is skipped.
	 */
	private void saveAvailablePartnerList(JSONArray jdata) {
		JSONObject backend_list = new JSONObject();
		for (int i=0; i<jdata.length(); i++) {
			try {
				backend_list.put(jdata.getJSONObject(i).getString("Value"),jdata.getJSONObject(i).getString("Key"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		SettingSDK.getInstance(context).saveMerchantPartnerList(backend_list.toString());
	}
}
