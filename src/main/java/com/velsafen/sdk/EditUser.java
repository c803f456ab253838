/*
 * Copies the edit fields out of a string map in the constructor and encodes them twice.
 * doInBackground builds a query string and a JSON body, with the user fields nested under
 * UserDetail, and hands both to ConnectionWithToken.wpost. onPostExecute then runs on the main
 * thread and reads the two reply fields from the returned text.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that posts a user edit to the EditUser endpoint and reports the response code
 * and message to VelsafenController.
 */
class EditUser extends AsyncTask<String, Integer, String> {
	private final String task = "EditUser";
	private Context context;
	
	private String device_nonce; //Nonce
	private String email; //UserDetail
	private String firstname; //UserDetail
	private boolean isblock; //UserDetail
	private String lastname; //UserDetail
	private String mobilenumber; //UserDetail
	private String sendinfovia; //UserDetail
	private String terminalsubid; //UserDetail
	private String userid;
	
	public EditUser(Context context, HashMap<String, String> hashMap) {
		this.context = context;
		device_nonce = hashMap.get("DeviceNonce");
		email = hashMap.get("Email"); //UserDetail
		firstname = hashMap.get("FirstName"); //UserDetail
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing key (null)
		// or "1" gives false.
		isblock = Boolean.parseBoolean(hashMap.get("IsBlocked")); //UserDetail
		lastname = hashMap.get("LastName"); //UserDetail
		mobilenumber = hashMap.get("MobileNumber"); //UserDetail
		sendinfovia = hashMap.get("SendInfoVia"); //UserDetail
		terminalsubid = hashMap.get("TerminalSubId"); //UserDetail
		userid = hashMap.get("UserId");
	}

	@Override
	protected String doInBackground(String... params) {
		String strurl = GlobalVariable.serverUrl + "MobileManage.svc/EditUser";
		String param1 = "DeviceNonce=" + device_nonce;
		String param2 = param1 + "&Email=" + email;
		String param3 = param2 + "&FirstName=" + firstname;
		// The query string carries the flag as 1 or 0, while the JSON body below carries it as a
		// JSON boolean.
		String param4 = param3 + "&IsBlocked=" + (isblock == true ? 1 : 0);
		String param5 = param4 + "&LastName=" + lastname;
		String param6 = param5 + "&MobileNumber=" + mobilenumber;
		String param7 = param6 + "&SendInfoVia=" + sendinfovia;
		String param8 = param7 + "&TerminalSubId=" + terminalsubid;
		String param9 = param8 + "&UserId=" + userid;
		
		JSONObject postData = new JSONObject();
		JSONObject userdetail = new JSONObject();
		
		//Parse into JSONObject
		try {
			userdetail.put("Email", email);
			userdetail.put("FirstName", firstname);
			userdetail.put("IsBlocked", isblock);
			userdetail.put("LastName", lastname);
			userdetail.put("MobileNumber", mobilenumber);
			// Integer.valueOf throws NumberFormatException for null or non-numeric text. If
			// SendInfoVia is "abc", TerminalSubId and every postData entry are skipped, so wpost
			// receives an empty JSON object.
			userdetail.put("SendInfoVia", Integer.valueOf(sendinfovia));
			userdetail.put("TerminalSubId", terminalsubid);
			
			postData.put("DeviceNonce", Integer.valueOf(device_nonce));
			postData.put("UserDetail", userdetail);
			postData.put("UserId", userid);
		} catch(NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ConnectionWithToken.wpost(context, strurl, postData, param9);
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
		
		VelsafenController.getInstance().onReturnEditUser(responsecode, responsemsg);
	}

}
