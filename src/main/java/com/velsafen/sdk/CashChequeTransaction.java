/*
 * Builds a cash or cheque request from the shared VelsafenData singleton and reports the reply as
 * a map. The constructor merges the caller's rawData into that singleton; doInBackground reads it
 * on a worker thread to build form parameters and posts them; onPostExecute, on the UI thread,
 * parses the reply, adds device time and card fields, calls the listener once and then clears the
 * singleton. Every step reads and writes that one instance, so its state at each step decides what
 * is sent and what is echoed back.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a cash or cheque pay, refund or void to GlobalVariable.serverUrl and passes the parsed
 * reply to the listener. The shared VelsafenData is cleared afterwards.
 */
public class CashChequeTransaction extends AsyncTask<String, Integer, String>{
	private SettingSDK setting;
	private Context context;
	private CashChequeTransactionInterfaceListener callback;
	/**
	 * The process-wide VelsafenData instance, cleared at the end of onPostExecute whatever the
	 * outcome.
	 */
	private VelsafenData velsafenData;
	private String device_nonce;
	private String mode;
	private int reversal_timeout = 10000;
	private final String task = "CashAndChequePayment";
	private final int MAX_TRIES = 3;
	private final int DELAY_TIME = 1000;
	
	/**
	 * The callback is stored and invoked exactly once in onPostExecute, so it must be non-null.
	 */
	public CashChequeTransaction( Context context, CashChequeTransactionInterfaceListener callback, HashMap<String, String> rawData )
	{
		// rawData is merged into the shared singleton, and every later field is read from
		// VelsafenData.
		velsafenData = VelsafenData.getInstance();
		velsafenData.append(rawData);
		rawData.toString();
		this.context = context;
		this.callback = callback;
		setting = SettingSDK.getInstance(context);
		device_nonce = String.valueOf(setting.useNonce());
		String query_transaction_ref = velsafenData.query_transaction_ref;
	}
	
	@Override
	protected void onPreExecute() {
	}
	/**
	 * Returns the raw server reply, or null when wpost throws; null reaches the listener as a
	 * connection timeout.
	 */
	@Override
	protected String doInBackground(String... params)
	{
		String querySingleStr = "";
		
		String url = GlobalVariable.serverUrl;
		URL urlObj = null;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
		// The multi-argument URI constructor quotes characters that are illegal in each component,
		// so characters such as spaces in serverUrl's path or query are escaped before posting.
		URI uri = null;
		try {
			uri = new URI(urlObj.getProtocol(), urlObj.getUserInfo(), urlObj.getHost(), urlObj.getPort(), urlObj.getPath(), urlObj.getQuery(), urlObj.getRef());
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		try {
			url = uri.toURL().toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		querySingleStr += "mid=" + velsafenData.mid;
		querySingleStr += "&amount=" + velsafenData.amount;
		querySingleStr += "&currency=" + velsafenData.currency_code;
		// For "pay", order_info is regenerated from mid, device id and current millis, replacing
		// any supplied value. It stays in VelsafenData so the result can echo it.
		if (velsafenData.command.equals("pay")) {
			String newOrderInfo = velsafenData.mid + VelsafenInterface.getInstance().getDeviceId(context) + System.currentTimeMillis();
			velsafenData.order_info = newOrderInfo;
		}
		querySingleStr += "&order_info=" + velsafenData.order_info;
		if(velsafenData.tip != null && !TextUtils.isEmpty(velsafenData.tip)) querySingleStr += "&tip=" + velsafenData.tip;
		if(!TextUtils.isEmpty(velsafenData.ref1)) querySingleStr += "&ref_1=" + Uri.encode(velsafenData.ref1, " ");
		if(!TextUtils.isEmpty(velsafenData.ref2)) querySingleStr += "&ref_2=" + Uri.encode(velsafenData.ref2, " ");
		if(!TextUtils.isEmpty(velsafenData.ref3)) querySingleStr += "&ref_3=" + Uri.encode(velsafenData.ref3, " ");
		if(!TextUtils.isEmpty(velsafenData.ref4)) querySingleStr += "&ref_4=" + Uri.encode(velsafenData.ref4, " ");
		if (!setting.getDeviceID().equalsIgnoreCase("0")) querySingleStr += "&device_id="+setting.getDeviceID();
		if(!TextUtils.isEmpty(velsafenData.geo_info)) querySingleStr += "&geo_info=" + velsafenData.geo_info;

		querySingleStr += "&mode=" + velsafenData.mode;
		querySingleStr += "&command=" + velsafenData.command;
		if (velsafenData.command.equals("refund") || velsafenData.command.equals("void")) {
			querySingleStr += "&query_transaction_number=" + velsafenData.transaction_num;
			querySingleStr += "&query_transaction_ref=" + velsafenData.query_transaction_ref;
		}
		
		
		
		// These pairs are what wpost sends: mid, amount, currency, order_info, mode and command
		// always; tip, the refs and geo_info only when non-empty.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", velsafenData.mid));
		nameValuePairs.add(new BasicNameValuePair("amount", velsafenData.amount));
		nameValuePairs.add(new BasicNameValuePair("currency", velsafenData.currency_code));
		// For "pay" this is the value generated above, not the caller's.
		nameValuePairs.add(new BasicNameValuePair("order_info", velsafenData.order_info));
		if(velsafenData.tip != null && !TextUtils.isEmpty(velsafenData.tip)) nameValuePairs.add(new BasicNameValuePair("tip", velsafenData.tip));
		if(!TextUtils.isEmpty(velsafenData.ref1)) nameValuePairs.add(new BasicNameValuePair("ref_1", velsafenData.ref1));
		if(!TextUtils.isEmpty(velsafenData.ref2)) nameValuePairs.add(new BasicNameValuePair("ref_2", velsafenData.ref2));
		if(!TextUtils.isEmpty(velsafenData.ref3)) nameValuePairs.add(new BasicNameValuePair("ref_3", velsafenData.ref3));
		if(!TextUtils.isEmpty(velsafenData.ref4)) nameValuePairs.add(new BasicNameValuePair("ref_4", velsafenData.ref4));
		// device_id is sent only when the stored id is not "0".
		if (!setting.getDeviceID().equalsIgnoreCase("0")) nameValuePairs.add(new BasicNameValuePair("device_id",setting.getDeviceID()));
		if(!TextUtils.isEmpty(velsafenData.geo_info)) nameValuePairs.add(new BasicNameValuePair("geo_info", velsafenData.geo_info));
		nameValuePairs.add(new BasicNameValuePair("mode", velsafenData.mode));
		nameValuePairs.add(new BasicNameValuePair("command", velsafenData.command));
		// A refund or void carries the original transaction number and ref.
		if (velsafenData.command.equals("refund") || velsafenData.command.equals("void")) {
			nameValuePairs.add(new BasicNameValuePair("query_transaction_number", velsafenData.transaction_num));
			nameValuePairs.add(new BasicNameValuePair("query_transaction_ref",velsafenData.query_transaction_ref));
		}
		
		nameValuePairs.toString();
		
		try {
			return HttpUrlConnection.wpost(context, url, nameValuePairs);
		} catch (Exception e) {
			e.getMessage();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		// A null reply is folded into "" so both take the timeout branch.
		if(result == null)
			result = "";
		
		if(!TextUtils.isEmpty(result))
		{
			String response = result.trim();
			
			// The trimmed reply is parsed into key/value pairs by Helper.queryToPair, and local
			// extras are added to that same map.
			HashMap<String,String> map = Helper.queryToPair(response);
			Date date = new Date();
        	// Local time as yyyy-MM-dd HH:mm:ss; the Date getters count years from 1900 and months
        	// from 0, hence the +1900 and +1.
        	String device_time = date.getYear()+1900+"-"+String.format("%02d", date.getMonth()+1)+"-"+String.format("%02d", date.getDate());
        	device_time += " "+String.format("%02d", date.getHours())+":"+String.format("%02d", date.getMinutes())+":"+String.format("%02d", date.getSeconds());
        	map.put("device_time", device_time);
        	
        	Date dt1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"),Locale.getDefault()).getTime();
    		// transaction_time uses the same layout plus a trailing numeric zone offset, formatted
    		// with Locale.US.
    		SimpleDateFormat simpledateformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            String device_time_gmt = simpledateformat1.format(dt1);
        	// Card name and masked number come from VelsafenData on every reply, whatever the
        	// response code.
        	map.put("cc_name", velsafenData.ccname);
        	map.put("cc_number", velsafenData.ccnum_masked);
        	map.put("transaction_time", device_time_gmt);
        	// When the response code is anything but "0", including absent, the request values are
        	// echoed so the listener still sees what was attempted.
        	if(!"0".equals(map.get("transaction_response_code")))
        	{
        		map.put("order_info", velsafenData.order_info);
            	map.put("mode", velsafenData.mode);
            	map.put("amount", velsafenData.amount);
            	map.put("tip", velsafenData.tip);
            	map.put("currency", velsafenData.currency_code);
        	}
			
        	// For this exact reply text, compared without case, transaction_message is
        	// overwritten.
        	if(response.equalsIgnoreCase("Unable to connect to the web service"))
        	{
        		map.put("transaction_message", "Unable to connect to the server");
        	}
			callback.onReceiveCashChequeTransactionResult(map);
		}
		else
		{
			// Empty reply: a fixed timeout map with the request values echoed back and no server
			// fields.
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("transaction_message", "Connection Timeout.");
			map.put("transaction_response_code", "Connection Timeout");
			map.put("order_info", velsafenData.order_info);
        	map.put("mode", velsafenData.mode);
        	map.put("amount", velsafenData.amount);
        	map.put("tip", velsafenData.tip);
        	map.put("currency", velsafenData.currency_code);
			callback.onReceiveCashChequeTransactionResult(map);
		}
		// Clearing comes after the callback, so the listener can still read VelsafenData during it.
		velsafenData.clear();
	}
	

}
