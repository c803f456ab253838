/*
 * Holds a user's names, id and contact details, read from a JSON object in one of two shapes. With
 * a Detail object, most fields come from inside it, while ID and FgsUserID come from the outer
 * object. Without it, only FirstName, LastName and ID are read.
 */
package com.velsafen.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** The UserInfo class contains user information.
  */

public class UserInfo {
	public String firstname;
	public String lastname;
	public String email;
	public String terminalsubid;
	public String userid;
	public String fgsid;
	public String sms;
	public String sendInfoVia;
	public boolean isblock;
	
	public UserInfo(JSONObject jsonObject) {
		try {
			JSONObject Detial;
			if (jsonObject.has("Detail")) {
				Detial = jsonObject.getJSONObject("Detail");
				email=Detial.getString("Email");
				firstname=Detial.getString("FirstName");
				isblock=Detial.getBoolean("IsBlocked");
				lastname=Detial.getString("LastName");
				sms=Detial.getString("MobileNumber");
				sendInfoVia=Detial.getString("SendInfoVia");
				terminalsubid=Detial.getString("TerminalSubId");
				userid=jsonObject.getString("ID");
				fgsid=jsonObject.getString("FgsUserID");
				
			}else {
				firstname=jsonObject.getString("FirstName");
				lastname=jsonObject.getString("LastName");
				userid=jsonObject.getString("ID");
			}
		} catch (JSONException e) {
			// A missing key stops the reads at that point and leaves the later fields null, or
			// isblock false, with no error reaching the caller.
			e.printStackTrace();
		}
	}
}
