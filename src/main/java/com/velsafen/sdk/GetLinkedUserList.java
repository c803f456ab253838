/*
 * Two requests go out in the background: the device nonce and the device ID, both to the
 * GetUsersLinkedWithDevice endpoint. On the UI thread, the JSON reply is read for ResponseCode and
 * ResponseMessage. Only when the code is "0" are the userid values under Data.Users gathered. In
 * every case the code, the message and the list (null for any other code) are handed to the
 * VelsafenController singleton.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user IDs linked to this device and passes them to VelsafenController from the UI
 * thread.
 */
class GetLinkedUserList extends AsyncTask<String, Integer, String>
{
	private SettingSDK setting;
	private Context c;
	private String device_nonce;
	/**
	 * Appended to the MobileManage.svc base path to form the endpoint URL, so it must match the
	 * server's operation name exactly.
	 */
	private final String task = "GetUsersLinkedWithDevice";
	
	public GetLinkedUserList(Context context, String nonce)
	{
		this.c = context;
		setting = SettingSDK.getInstance(this.c);
		this.device_nonce = nonce;
	}
	
	@Override
    protected void onPostExecute(String result) {
		super.onPostExecute(result);
		String responseCode = "";
		String responseMessage = "";
		// Stays null when the reply cannot be parsed as JSON, which is how the unparsable case is
		// detected below.
		JSONObject responseFromServer = null;
		ArrayList<String> userIDArray = null;
		
		try {
			 responseFromServer = new JSONObject(result);
			 responseCode = responseFromServer.getString("ResponseCode");
			 responseMessage = responseFromServer.getString("ResponseMessage");
			 
		} catch (JSONException ex) {
			ex.printStackTrace(); 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// A reply that is not JSON at all is forced to code "-7". A reply that parsed but lacked
		// ResponseCode keeps the empty code instead, and so also gets no user list.
		if (responseFromServer == null)
			responseCode = "-7";
		
		if(responseCode.equals("0"))
			userIDArray = parse(responseFromServer);	
		
		VelsafenController.getInstance().onReturnGetLinkedUserList(responseCode, responseMessage, userIDArray);
		
	}

	@Override
	protected String doInBackground(String... params) {

		String url = GlobalVariable.serverUrl + "MobileManage.svc/" + task;
		
		// The same two values are sent twice, once as a name=value string and once as the JSON
		// payload below.
		String preValue = "DeviceNonce" + "=" + this.device_nonce;
		String elements = preValue + "&DeviceId" + "=" + setting.getDeviceID();
		
		JSONObject payload = new JSONObject();
		
		try {
			// Both puts share one try block. A non-numeric nonce therefore skips the DeviceId put
			// too, leaving an empty payload, while the name=value string still carries both.
			payload.put("DeviceNonce", Integer.valueOf(device_nonce));
			payload.put("DeviceId", Integer.valueOf(setting.getDeviceID()));		
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return ConnectionWithToken.wpost(c, url, payload, elements);
	}
	


	/**
	 * An empty Users array yields an empty list. If a JSONException occurs partway through, the
	 * IDs added before the failure are still returned.
	 */
	private ArrayList<String> parse(JSONObject input)
	{
		ArrayList<String> userList = new ArrayList<String> ();
		
		try {
			JSONArray userArray = input.getJSONObject("Data").getJSONArray("Users");
			for(int i=0; i<userArray.length(); i++)
				userList.add(new UserInfo(userArray.getJSONObject(i)).userid);	
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return userList;
	}
}
