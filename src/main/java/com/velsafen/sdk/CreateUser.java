/*
 * Sends a create-user request from a background thread and hands the server's reply back to
 * VelsafenController. The constructor copies every value out of the caller's map into fields,
 * since doInBackground runs later on another thread and reads only those fields. doInBackground
 * builds both a query string and a JSON body from the same fields and posts them through
 * ConnectionWithToken.wpost. The returned string is what onPostExecute receives; it pulls out the
 * response code, the message and the two ids before calling onReturnCreateUser.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that sends one create-user request and passes the parsed reply to
 * VelsafenController on the main thread.
 */
class CreateUser extends AsyncTask<String, Integer, String> {

    private final String task = "CreateUser";
    private Context context;
    private String device_nonce;
    private String email;
    private String firstname;
    private boolean isblock;
    private String lastname;
    private String mobilenumber;
    private String sendinfovia;
    private String terminalsubid;
    private String userpin = "";

    public CreateUser(Context context, HashMap<String, String> params) {
        this.context = context;
        this.device_nonce = params.get("DeviceNonce");
        this.email = params.get("Email");
        this.firstname = params.get("FirstName");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key or
        // "1" leaves isblock false.
        this.isblock = Boolean.parseBoolean(params.get("IsBlocked"));
        this.lastname = params.get("LastName");
        this.mobilenumber = params.get("MobileNumber");

        this.sendinfovia = params.get("SendInfoVia");
        this.terminalsubid = params.get("TerminalSubId");

        // A missing or empty PIN leaves userpin as "", so both the query and the body always carry
        // a PIN entry.
        if (!TextUtils.isEmpty(params.get("PIN"))) {
            this.userpin = params.get("PIN");
        }

    }

    /**
     * Maps the numeric channel to a label: "2" gives "sms", "3" gives "email", and "1" or any
     * other integer gives "none". Text that is not an integer throws NumberFormatException from
     * Integer.valueOf.
     */
    private String convertSendInfoViaToString(String sendInfoVia) {

        String channel;
        switch (Integer.valueOf(sendInfoVia)) {
            case 1:

                channel = "none";
                break;

            case 2:

                channel = "sms";
                break;
            case 3:
                channel = "email";
                break;
            default:
                channel = "none";
                break;
        }
        return channel;

    }

    @Override
    protected String doInBackground(String... params) {

        String url = GlobalVariable.serverUrl + "MobileManage.svc/CreateUser";
        String withNonce = "DeviceNonce=" + this.device_nonce;
        String withEmail = withNonce + "&Email=" + this.email;
        String withFirstName = withEmail + "&FirstName=" + this.firstname;
        // The query encodes the flag as 1 or 0, while the JSON body below stores it as a boolean.
        String withBlocked = withFirstName + "&IsBlocked=" + (this.isblock ? 1 : 0);
        String withLastName = withBlocked + "&LastName=" + this.lastname;
        String withMobile = withLastName + "&MobileNumber=" + this.mobilenumber;
        String withSendInfo = withMobile + "&SendInfoVia=" + this.sendinfovia;
        String withPin = withSendInfo + "&PIN=" + this.userpin;
        // For example, with only DeviceNonce=5 and Email=a@b set, the query starts
        // "DeviceNonce=5&Email=a@b&FirstName=null", because string concatenation turns missing
        // values into the text "null".
        String query = withPin + "&TerminalSubId=" + this.terminalsubid;

        String fullUrl = url + "?" + query;

        JSONObject request = new JSONObject();
        try {
            JSONObject userDetail = new JSONObject();

            userDetail.put("Email", this.email);
            userDetail.put("FirstName", this.firstname);
            // Unlike the query, the body holds a real boolean here and a number for SendInfoVia.
            userDetail.put("IsBlocked", this.isblock);
            userDetail.put("LastName", this.lastname);
            userDetail.put("MobileNumber", this.mobilenumber);
            // A NumberFormatException here is caught below, and UserDetail is then never attached.
            // If DeviceNonce fails to parse, PIN and UserDetail are both missing, and no request
            // is posted.
            userDetail.put("SendInfoVia", Integer.valueOf(Integer.parseInt(this.sendinfovia)));
            userDetail.put("TerminalSubId", this.terminalsubid);


            // The nonce must parse as an int, so text outside the int range fails in the same way
            // as non-numeric text.
            request.put("DeviceNonce", Integer.valueOf(Integer.parseInt(this.device_nonce)));
            request.put("PIN", this.userpin);
            request.put("UserDetail", userDetail);

        } catch (NumberFormatException e) {
            e.printStackTrace();
            // A null result makes onPostExecute report empty strings for all four values.
            return null;
        } catch (JSONException e) {
            // After a JSONException the method does not return, so whatever keys were already put
            // are still posted.
            e.printStackTrace();
        }

        // wpost receives the base URL without the query, plus the JSON body and the query string
        // separately; its return value becomes the result passed to onPostExecute.
        return ConnectionWithToken.wpost(this.context, url, request, query);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        String fgsUserId = "";
        String responseCode = "";
        String responseMessage = "";
        String userId = "";
        JSONObject response = null;
        try {
            // Each value starts as "" and is replaced only if parsing gets that far. A null or
            // non-JSON result leaves all four empty, and a reply without Data still keeps its code
            // and message.
            response = new JSONObject(result);
            responseCode = response.getString("ResponseCode");
            responseMessage = response.getString("ResponseMessage");
            fgsUserId = response.getJSONObject("Data").getString("FgsUserID");
            userId = response.getJSONObject("Data").getString("UserId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null) {
            response.toString();
        }
        // This runs exactly once per task, even when parsing failed, so the controller always
        // receives a callback.
        VelsafenController.getInstance().onReturnCreateUser(responseCode, responseMessage, fgsUserId, userId);
    }

}
