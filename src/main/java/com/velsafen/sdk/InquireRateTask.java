/*
 * Requests a rate inquiry in the background and passes the outcome to a
 * TransactionInterfaceListener. It maps the caller's params map to request field names (amount
 * becomes txn_amt, currency_code becomes txn_curr_alpha). It then adds the EMV tags and cipher
 * fields from the shared VelsafenData when present, and posts through the signed HttpUrlConnection
 * path to GlobalVariable.serviceUrl. onPostExecute turns a null or empty reply into -7 and the
 * certificate text "-6" into -6. Anything else is parsed into pairs and passed on as a response
 * code, a message and a DCCDetails built from the same map.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class InquireRateTask extends AsyncTask<String, Integer, String>
{
	HashMap<String, String> params;
	private Context  			context;
    private TransactionInterfaceListener callback;
    private String task  = "rateInquire";
    private SettingSDK setting;
    
	public InquireRateTask(Context context, TransactionInterfaceListener callback, HashMap<String, String> params) 
	{
		this.context  = context;
		this.callback = callback;
		this.params   = params;
		setting  	  = SettingSDK.getInstance(context);
    }

	@Override
	protected void onPreExecute() 
	{  	
		}
	
	@Override
	protected String doInBackground(String... param) 
	{
		// Get Url from Global Variable
		final String serviceurl = GlobalVariable.serviceUrl;
		
		// Create Param List
		List<NameValuePair> listData = new ArrayList<NameValuePair>();
		listData.add(new BasicNameValuePair("mid"         , params.get("mid")));
		listData.add(new BasicNameValuePair("reader"      , params.get("reader")));
		listData.add(new BasicNameValuePair("txn_amt"     , params.get("amount")));
        listData.add(new BasicNameValuePair("txn_curr_alpha", params.get("currency_code")));
		
		// Only when mode is given are all EMV tags from the shared VelsafenData appended, in the
		// map's iteration order.
		if(params.containsKey("mode"))
		{
			listData.add(new BasicNameValuePair("mode", params.get("mode")));
			// add the EMV tags
			
			for (Map.Entry<String, String> entry : VelsafenData.getInstance().emvTags.entrySet())
			{
				final String key = entry.getKey();
				final String value = entry.getValue();
				listData.add(new BasicNameValuePair(key, value));
		    }
		}

        // add senstive data related keys, if any
		if(params.containsKey("cipher_text") && params.containsKey("cipher_ksn"))
		{
		    // encrypted data
		    listData.add(new BasicNameValuePair("cipher_text", params.get("cipher_text")));
		    listData.add(new BasicNameValuePair("cipher_ksn",  params.get("cipher_ksn")));
		    }
		
		// transaction task
		listData.add(new BasicNameValuePair("task"        , task));
		
		// device_id and fgs_message are sent only when the stored device id is not "0"
		// (case-insensitive).
		if(! setting.getDeviceID().equalsIgnoreCase("0"))
		{
		    listData.add(new BasicNameValuePair("device_id", setting.getDeviceID()));
		    listData.add(new BasicNameValuePair("fgs_message", VelsafenData.getInstance().fgs_message));
		    }
		
		// Always sent; the split length is taken from the shared VelsafenData.
		listData.add(new BasicNameValuePair("cipher_split", "" + VelsafenData.getInstance().cipher_text_split_length));
		                               
		return HttpUrlConnection.wpost(context, serviceurl, listData);
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		super.onPostExecute(result);
	
		// Only the certificate failure yields exactly "-6"; a server body is returned with a
		// trailing '\r', so a body of "-6" would read "-6\r" and go to the parsing branch.
		if(TextUtils.isEmpty(result))
			callback.onReceiveVerifyError(-7);
		else if(result.equals("-6"))
			callback.onReceiveVerifyError(-6);
		else
		{
			String transRespCode = "";
			String transMessage  = "";
			
		    HashMap<String, String> rpHashMap = Helper.queryToPair(result);
		    
		    // When queryToPair returns null, no callback is made.
		    if(rpHashMap != null)
		    {
		    	if(rpHashMap.containsKey("transaction_response_code") && rpHashMap.containsKey("transaction_message"))
		    	{
		    		transRespCode = rpHashMap.get("transaction_response_code");
		    		transMessage  = rpHashMap.get("transaction_message");
		    	}
		    	else
		    	{
		    		// The placeholders go into the map that DCCDetails reads, while the code and
		    		// message passed to the callback stay "".
		    		rpHashMap.put("transaction_response_code", " ");
		    		rpHashMap.put("transaction_message", "Unable to connect to the server");
		    	}
		    	
				DCCDetails dccDetails = new DCCDetails(rpHashMap);
		    	callback.onReceiveRateInquiryResult(transRespCode, transMessage, dccDetails);
		    }
		}
	}
	}
