/*
 * Asks GlobalVariable.serviceUrl whether auto settlement is enabled. The constructor takes mid and
 * random_no from rawData; doInBackground waits DELAY_TIME, then posts them with the task name and
 * device id; onPostExecute passes the trimmed reply to the listener, or "-999" when the reply is
 * null or empty.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class CheckAutoSettlement extends AsyncTask<String, Integer, String> {
	private SettingSDK setting;
	private Context context;
	private CheckAutoSettlementInterfaceListener callback;
	private final String task = "isAutoSettlementEnabled";
	private String mid;
	private String random_no;
	private final int MAX_TRIES = 3;
	private final int DELAY_TIME = 1000;
	
	public CheckAutoSettlement( Context context, CheckAutoSettlementInterfaceListener callback, HashMap<String, String> rawData )
	{
		this.context = context;
		setting = SettingSDK.getInstance(context);
		this.callback = callback;
		mid = rawData.get("mid");
		random_no = rawData.get("random_no");
	}
	@Override
	protected String doInBackground(String... params)
	{
		String url = GlobalVariable.serviceUrl;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", mid));
		nameValuePairs.add(new BasicNameValuePair("task", task));
		// The device id is sent as stored, even when it is "0".
		nameValuePairs.add(new BasicNameValuePair("device_id", setting.getDeviceID()));
		nameValuePairs.add(new BasicNameValuePair("random_no", random_no));

		try {
		    // Sleeps DELAY_TIME (1000 ms) on the worker thread, so the UI thread is not blocked.
		    Thread.sleep(DELAY_TIME); 
		} catch (Exception e) {
			e.getMessage();
		}
		return HttpUrlConnection.wpost(context, url, nameValuePairs);
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result == null)
			result = "";
		
		if(!TextUtils.isEmpty(result))
		{
			String response = result.trim();
			callback.onReceiveCheckAutoSettlement(response);
		}
		else
		{
			callback.onReceiveCheckAutoSettlement("-999");
		}
	}

}
