/*
 * Takes device_id and device_nonce from the map, and doInBackground posts them to GetDevice
 * through ConnectionWithToken.wpost. onPostExecute reads the code and message, turns the reply's
 * Data object into a DeviceInfo, and passes all three on.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a GetDevice request for one device and reports the code, message and parsed device to
 * VelsafenController.
 */
class GetDeviceDetail extends AsyncTask<String, Integer, String> {
	private final String task = "GetDevice";
	private Context context;
	
	private String deviceid; //ITEM
	private String device_nonce; //Nonce
	
	public GetDeviceDetail(Context context, HashMap<String, String> hashMap) {
		this.context = context;
		deviceid = hashMap.get("device_id");
		device_nonce = hashMap.get("device_nonce");
	}

	@Override
	protected String doInBackground(String... params) {
		String strurl = GlobalVariable.serverUrl + "MobileManage.svc/GetDevice";
		String param1 = "DeviceNonce=" + device_nonce;
		String param2 = param1 + "&DeviceId=" + deviceid;
		
		JSONObject postData = new JSONObject();
		
		//Parse into JSONObject
		try {
			// Both values must be numeric. If device_nonce is not, the exception skips DeviceId as
			// well and the body is sent empty.
			postData.put("DeviceNonce", Integer.valueOf(device_nonce));
			postData.put("DeviceId", Integer.valueOf(deviceid));
		} catch(NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ConnectionWithToken.wpost(context, strurl, postData, param2);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		JSONObject myJson = null;
        String responsecode = "", responsemsg = "";
        try {
            myJson = new JSONObject(result);
            responsecode = myJson.getString("ResponseCode");
            responsemsg = myJson.getString("ResponseMessage");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        DeviceInfo info = null;
        // Unlike GetDeviceList, no ResponseCode check guards this parse. An unreadable reply
        // leaves myJson null, so this call throws and info stays null, as it also does when Data
        // is absent.
        try {
			info = new DeviceInfo(myJson.getJSONObject("Data"));
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		VelsafenController.getInstance().onReturnGetDeviceDetail(responsecode, responsemsg, info);
	}

}
