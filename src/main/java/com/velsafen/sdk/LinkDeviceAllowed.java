/*
 * Asks the service whether this user's device may be linked, on a background thread, and hands the
 * answer to a listener on the UI thread. Construction merges the caller's pairs into the shared
 * VelsafenData. doInBackground then reads the user id from it, adds the stored device ID, waits
 * one second and posts a form request. onPostExecute turns the reply into a map of pairs.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LinkDeviceAllowed extends AsyncTask<String, Integer, String>{

    private LinkDeviceAllowedInterfaceListener callback = null;
    private SettingSDK setting = null;
    private Context c = null;
    private VelsafenData sd = null;
    private Transaction p = null;
    private final int MAX_TRIES = 3, DELAY_TIME = 1 * 1000;

    public LinkDeviceAllowed(Activity c, LinkDeviceAllowedInterfaceListener callback, HashMap<String, String> p){
        // The caller's pairs are merged into the shared VelsafenData instance, so they stay there
        // after this task ends.
        this.sd = VelsafenData.getInstance();
        sd.append(p);

        this.c = c;
        this.callback = callback;
        this.setting = SettingSDK.getInstance(this.c);
    }

    /**
     * Same setup as the Activity constructor, for callers that hold only a Context.
     */
    public LinkDeviceAllowed(Context c, LinkDeviceAllowedInterfaceListener callback, HashMap<String, String> p){
        this.sd = VelsafenData.getInstance();
        sd.append(p);

        this.c = c;
        this.callback = callback;
        this.setting = SettingSDK.getInstance(c);
    }
   
    @Override
    protected String doInBackground(String... params) {

        String server_url = GlobalVariable.serviceUrl;

        List<NameValuePair> p = new ArrayList<NameValuePair>();
        p.add(new BasicNameValuePair("fgs_user_id", sd.fgs_user_id));
        p.add(new BasicNameValuePair("task", "isLinkUserDeviceAllowed"));
        
        // The device_id pair is sent only when the stored device ID is not "0" (compared ignoring
        // case), so a "0" value leaves it out of the request entirely.
        if(!setting.getDeviceID().equalsIgnoreCase("0"))p.add(new BasicNameValuePair("device_id", setting.getDeviceID()));

        try {
            // The request goes out only after this one-second pause; an interruption is just
            // logged and the post still happens.
            Thread.sleep(DELAY_TIME);
        } catch (Exception e) {
            Logger.d("velsafen-android","message="+e.getMessage() );
        }

        String result = HttpUrlConnection.wpost(this.c,server_url,p);

        return result;
    }
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        
        // A null reply is folded into the empty case, so both reach the fallback pairs below and
        // the listener is called in either branch.
        result = (result == null) ? "" : result;
        if (!TextUtils.isEmpty(result)) {
            
            HashMap<String, String> pairs = Helper.queryToPair(result.trim());

            callback.onReceiveLinkDeviceAllowed(pairs);

        }else{
            HashMap<String, String> pairs = new HashMap<String, String>();
            // When nothing came back, the listener still receives a response code and a message in
            // a map, so it can treat this like any other reply.
            pairs.put("transaction_response_code", "-999");
            pairs.put("transaction_message", "Link device not allowed");
            callback.onReceiveLinkDeviceAllowed(pairs);
        }
    }
}
