/*
 * Sends an edit of one device's settings to the server's EditDevice service as an AsyncTask.
 * Values come from a string map at construction. doInBackground builds both a form-style parameter
 * string and a JSON body and posts them through ConnectionWithToken.wpost. onPostExecute reads
 * ResponseCode and ResponseMessage from the reply and passes them to the controller singleton's
 * onReturnEditDevice on the main thread.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class EditDevice extends AsyncTask<String, Integer, String> {
    private Context context;
    private String device_nonce, name, sendinfovia, terminalsubid, deviceid;
    private boolean enablessms, isblock;
    private final String task = "EditDevice";

    /**
     * Boolean.parseBoolean gives false for a missing key or for anything other than true in any
     * letter case, so absent flags are sent as 0.
     */
    public EditDevice(Context context, HashMap<String, String> map) {
        this.context = context;
        device_nonce = map.get("DeviceNonce");
        enablessms = Boolean.parseBoolean(map.get("EnableSms"));
        isblock = Boolean.parseBoolean(map.get("IsBlocked"));
        name = map.get("Name");
        sendinfovia = map.get("SendInfoVia");
        terminalsubid = map.get("TerminalSubId");
        deviceid = map.get("DeviceId");

    }

    /**
     * Maps 2 to sms, 3 to email, and everything else to none; a null or non-numeric index throws
     * NumberFormatException.
     */
    private String convertSendInfoViaToString(String index){
        String sendInfoVia;
        switch(Integer.valueOf(index))
        {
            case 1: { sendInfoVia = "none";break; }
            case 2: {  sendInfoVia = "sms"; break;}
            case 3: { sendInfoVia = "email" ; break; }
            default: {  sendInfoVia = "none";break;}
        }
        return sendInfoVia;
    }

    @Override
    protected String doInBackground(String... arg0) {
        String url = GlobalVariable.serverUrl +"MobileManage.svc/EditDevice";
        String params = "DeviceNonce=" + device_nonce;
        // Flags are sent as 1 or 0, so true and false give EnableSms=1&IsBlocked=0.
        params +=  "&EnableSms="+ (enablessms? 1 : 0 );
        params +=  "&IsBlocked=" + ( isblock ? 1 : 0 );
        params +=  "&Name=" + name;
        params +=  "&SendInfoVia=" + sendinfovia;
        params +=  "&TerminalSubId="+ terminalsubid;
        params +=  "&DeviceId="+ deviceid;
        JSONObject json = new JSONObject();
        JSONObject jsonDetail = new JSONObject();
        // Numeric fields are parsed with Integer.valueOf. A NumberFormatException stops filling at
        // that point but the post still goes out, so a non-numeric SendInfoVia leaves the
        // top-level object empty.
        try {
            jsonDetail.put("EnableSms",enablessms);
            jsonDetail.put("IsBlocked",isblock);
            jsonDetail.put("Name",name);
            jsonDetail.put("SendInfoVia",Integer.valueOf(sendinfovia));
            jsonDetail.put("TerminalSubId",terminalsubid);
            json.put("DeviceNonce",Integer.valueOf(device_nonce));
            json.put("DeviceId", Integer.valueOf(deviceid));
            json.put("DeviceDetail",jsonDetail);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ConnectionWithToken.wpost(context, url, json, params);
    }
    @Override
    protected void onPostExecute(String results) {
        super.onPostExecute(results);

        JSONObject jsonObject = null;
        String responseCode = "" ,responseMessage = "";
        // Any parse failure, including a null result, leaves both strings empty, and the
        // controller is still called with them.
        try {
            jsonObject = new JSONObject(results);
            responseCode = jsonObject.getString("ResponseCode");
            responseMessage = jsonObject.getString("ResponseMessage");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            jsonObject.toString();
        }
        VelsafenController.getInstance().onReturnEditDevice(responseCode, responseMessage);
    }
}
