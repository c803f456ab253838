/*
 * Sends a logout request carrying the device nonce on a background thread and logs the parsed
 * reply. The nonce is read from SettingSDK once, in the constructor. It is posted as JSON through
 * ConnectionWithToken, and onPostExecute only parses and logs the response; no caller is notified.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class LogOut extends AsyncTask<String, Integer, String> {
    //task name is only for logging purpose, to distinguish request
    private final String task = "Logout";
    private Context c = null;
    private SettingSDK setting = null;
    private String device_nonce = "";
    private final int MAX_TRIES = 3, DELAY_TIME = 1 * 1000;

    public LogOut(Context c){
        this.c = c;
        this.setting = SettingSDK.getInstance(c);
        // The nonce is captured when the task is built, not when it runs, and kept as text so it
        // can be logged before being parsed back to a number.
        this.device_nonce = String.valueOf(setting.useNonce()) ;
    }
   
    @Override
    protected String doInBackground(String... params) {

        String server_url = GlobalVariable.serverUrl + "MobileManage.svc/Logout";

        //compute the parameters representation string
        String obj = "DeviceNonce=" + device_nonce ;
        Logger.d("velsafen-api-call", server_url + "?" + obj);

        JSONObject postObject = new JSONObject();
        try {
            // If the nonce text is not an integer, the exception is printed and the body goes out
            // without DeviceNonce; the request is still sent.
            postObject.put("DeviceNonce", Integer.valueOf(device_nonce));
        }catch (NumberFormatException e){
            e.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }

        // obj holds the same nonce in query form and is passed alongside the JSON body.
        return ConnectionWithToken.wpost(c, server_url, postObject, obj);

    }
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        
        JSONObject json = null;
        result = (result == null) ? "" : result;
        if (!TextUtils.isEmpty(result)) {
            try {
                // json is assigned before the keys are read, so a reply that parses but lacks
                // ResponseCode or ResponseMessage is still logged below; one that does not parse
                // leaves json null and nothing is logged.
                json = new JSONObject(result);
                String response_code = json.getString("ResponseCode");
                String response_msg = json.getString("ResponseMessage");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //also log the result into console
        if (json != null) {
            String json_str = json.toString();
            Logger.d("result-" + task, json_str);
        }
    }
}
