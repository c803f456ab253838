/*
 * Links a user's device to the account in the background and passes the parsed reply to a
 * LinkDeviceInterfaceListener. Both constructors merge their params into the shared VelsafenData
 * instance. doInBackground then reads mid, fgs_user_id and fgs_message from that instance and
 * posts them with task linkUserDevice through the signed HttpUrlConnection path. A non-empty reply
 * clears the shared data before the callback. A failed request produces a local map with code
 * "-999" instead.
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

class LinkDevice extends AsyncTask<String, Integer, String>
{
	private Context  			  context;	
	private Transaction           transaction; 
	private VelsafenData             data;
	private SettingSDK            setting;
	private LinkDeviceInterfaceListener 	callback;

	private final int MAX_TRIES   = 3;
	private final int DELAY_TIME  = 10000;
	
	public LinkDevice(Activity context, LinkDeviceInterfaceListener callback, HashMap<String, String> params) 
	{
	    // Params are merged into the shared VelsafenData instance, which later supplies mid,
	    // fgs_user_id and fgs_message.
	    data = VelsafenData.getInstance();      // instantiate & load parameters
        data.append(params);
        
		this.context       = context;
		this.callback      = callback;
		this.setting       = SettingSDK.getInstance(this.context);
    }
	
	/**
	 * Same as the Activity overload; the compiler picks that one when the argument's static type
	 * is Activity.
	 */
	public LinkDevice(Context  context, LinkDeviceInterfaceListener callback, HashMap<String, String> params) 
	{
        data = VelsafenData.getInstance();      // instantiate & load parameters
        data.append(params);

        this.context       = context;
        this.callback      = callback;
        this.setting       = SettingSDK.getInstance(this.context);
    }
	
	@Override
	protected String doInBackground(String... param) 
	{
		// Get Url from Global Variable
		final String serviceurl = GlobalVariable.serviceUrl;
		
		// Create Param List
		List<NameValuePair> listData = new ArrayList<NameValuePair>();
		listData.add(new BasicNameValuePair("mid"        , data.mid));
		listData.add(new BasicNameValuePair("fgs_user_id", data.fgs_user_id));
		listData.add(new BasicNameValuePair("fgs_message", data.fgs_message));
        listData.add(new BasicNameValuePair("task", "linkUserDevice"));

		// device_id is sent only when the stored id is not "0".
		if(! setting.getDeviceID().equalsIgnoreCase("0"))
		    listData.add(new BasicNameValuePair("device_id", setting.getDeviceID()));
		                               
		return HttpUrlConnection.wpost(context, serviceurl, listData);
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		super.onPostExecute(result);
	
		// Turning null into "" lets one empty check cover both failure cases.
		if(result == null) result = "";
		
		if(!TextUtils.isEmpty(result))
		{
		    // trim removes the trailing '\r' that wpost adds, so "a=1\r" is parsed as "a=1".
		    HashMap<String, String> rpHashMap = Helper.queryToPair(result.trim());
		    // The shared data is cleared only after a reply; on failure the merged params stay in
		    // VelsafenData.
		    data.clear();
		    
		    callback.onReceiveLinkDeviceResult(rpHashMap);
	    }
		else
		{
		    HashMap<String, String> rpHashMap = new HashMap<String, String>();
		    // "-999" is a local code the callback sees in place of a server response code.
		    rpHashMap.put("transaction_response_code", "-999");
            rpHashMap.put("transaction_message", "Link device failed");
		    callback.onReceiveLinkDeviceResult(rpHashMap);
		    }
		}
	}
