/*
 * Takes user_id and device_nonce from the map, and doInBackground posts them to
 * GetDevicesLinkedWithUser through ConnectionWithToken.wpost. onPostExecute turns the device array
 * into DeviceInfo objects only when the reply reports success. The map keys here are lowercase
 * with underscores, unlike those EditUser reads.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a GetDevicesLinkedWithUser request and reports the device list to VelsafenController.
 */
class GetDeviceList extends AsyncTask<String, Integer, String> {
	private final String task = "GetDevicesLinkedWithUser";
	private Context context;
	
	private String userid; //ITEM
	private String device_nonce; //Nonce
	
	public GetDeviceList(Context context, HashMap<String, String> hashMap) {
		this.context = context;
		userid = hashMap.get("user_id");
		device_nonce = hashMap.get("device_nonce");
	}

	@Override
	protected String doInBackground(String... params) {
		String strurl = GlobalVariable.serverUrl + "MobileManage.svc/GetDevicesLinkedWithUser";
		String param1 = "DeviceNonce=" + device_nonce;
		String param2 = param1 + "&UserId=" + userid;
		
		JSONObject postData = new JSONObject();
		
		//Parse into JSONObject
		try {
			// A non-numeric device_nonce skips the UserId entry too, leaving the JSON body empty.
			postData.put("DeviceNonce", Integer.valueOf(device_nonce));
			postData.put("UserId", Integer.valueOf(userid));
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
		
        ArrayList<DeviceInfo> info = null;
        // Only a ResponseCode of "0" is parsed. Any other code, or an unreadable reply where the
        // code stays "", sends a null list to the controller.
        if(responsecode.equals("0")) {
        	info = parse(myJson);
        }
        
		VelsafenController.getInstance().onReturnGetDeviceList(responsecode, responsemsg, info);
	}

	/**
	 * Reads Data.Devices into DeviceInfo objects in array order. A JSONException, such as one from
	 * a missing Devices array, ends parsing and returns the devices added so far, possibly none.
	 */
	private ArrayList<DeviceInfo> parse(JSONObject body) {
		ArrayList<DeviceInfo> ret = new ArrayList<DeviceInfo>();
		try{
			JSONArray data = body.getJSONObject("Data").getJSONArray("Devices");

            for(int i = 0; i < data.length(); i++){
                ret.add(new DeviceInfo(data.getJSONObject(i)));
            }
		} catch(JSONException e){
            e.printStackTrace();
        }
		return ret;
	}
}
