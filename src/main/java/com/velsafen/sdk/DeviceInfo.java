/*
 * Fills device fields from one JSON object in either of two shapes. With a Detail object, the
 * flags, name, send-via and terminal sub-ID come from Detail and ID comes from the top level;
 * without it only ID and Name are read. On a JSONException the stack trace is printed, and fields
 * not yet read keep their defaults, false or null.
 */
package com.velsafen.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
	public boolean enableSms;
	public boolean isblock;
	public String name;
	public String sendinfovia;
	public String terminalsubid;
	public String deviceid;

	public DeviceInfo(JSONObject jsonDevice) {
		try {
			if (jsonDevice.has("Detail")) {
				JSONObject jsonDetail = jsonDevice.getJSONObject("Detail");
				enableSms = jsonDetail.getBoolean("EnableSms");
				isblock = jsonDetail.getBoolean("IsBlocked");
				name = jsonDetail.getString("Name");
				sendinfovia = jsonDetail.getString("SendInfoVia");
				terminalsubid = jsonDetail.getString("TerminalSubId");
				deviceid = jsonDevice.getString("ID");
			} else {
				deviceid = jsonDevice.getString("ID");
				name = jsonDevice.getString("Name");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
