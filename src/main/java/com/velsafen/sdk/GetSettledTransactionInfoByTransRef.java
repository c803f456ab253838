/*
 * Looks up settled transactions by transaction reference: it posts the nonce and the reference,
 * then reports to a TransactionStatusListener. A null or empty reply is reported at once, with
 * code " ", a fixed connection message and a null list. Otherwise ResponseCode and ResponseMessage
 * are read from the JSON. Only for code "0" is Data.ElementSet turned into a list of
 * TransactionStatus objects.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSettledTransactionInfoByTransRef extends AsyncTask<String, Integer, String>{
	
	private final String task = "GetSettledTransactionInfoByTransRef";
	private Context c;
	private TransactionStatusListener callback;
	private String last_settled_tranx_ref;
	private String device_nonce;
	
	public GetSettledTransactionInfoByTransRef(Context context, String nonce, TransactionStatusListener cb, String str)
	{
		this.c = context;
		this.device_nonce = nonce;
		this.callback = cb;
		this.last_settled_tranx_ref = str;
	}

	@Override
	protected String doInBackground(String... params) {

		String url = GlobalVariable.serverUrl + "MobileManage.svc/" + task;
		
		String preValue = "DeviceNonce" + "=" + this.device_nonce;
		String elements = preValue + "&TransactionRef" + "=" + this.last_settled_tranx_ref;
		
		JSONObject payload = new JSONObject();
		
		try {
			// The nonce must parse as an int, while the reference is sent as a string. A bad nonce
			// skips both puts, but the name=value string still carries both.
			payload.put("DeviceNonce", Integer.valueOf(device_nonce));
			payload.put("TransactionRef", last_settled_tranx_ref);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return ConnectionWithToken.wpost(c, url, payload, elements);
	}
	
	@Override
    protected void onPostExecute(String result) {
		super.onPostExecute(result);
		 
		String safeResult = result == null ? "" : result;
			
		if (TextUtils.isEmpty(safeResult))
		{
			// The single-space code separates "no reply" from a reply that is not JSON; the latter
			// reaches the callback with an empty code.
			callback.onReceiveGetSettledTransactionInfoByTransRef(" ", "Unable to connect to the server", null);
			return;
		}
		
		String responseCode = "";
		String responseMessage = "";
		JSONObject responseFromServer = null;
		ArrayList<TransactionStatus> tranxStatusList = null;
		
		try {
			 responseFromServer = new JSONObject(safeResult);
			 responseCode = responseFromServer.getString("ResponseCode");
			 responseMessage = responseFromServer.getString("ResponseMessage");
			 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Any code other than "0" gives a null list. Code "0" with an empty ElementSet gives an
		// empty list.
		if(responseCode.equals("0"))
		{
			try {
				// A non-JSON exception thrown while building a TransactionStatus escapes parse, is
				// caught here, and leaves the list null.
				tranxStatusList = parse(responseFromServer);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		callback.onReceiveGetSettledTransactionInfoByTransRef(responseCode, responseMessage, tranxStatusList);
	
	}
	
	private ArrayList<TransactionStatus> parse(JSONObject input)
	{
		ArrayList<TransactionStatus> tranxList = new ArrayList<TransactionStatus> ();
		
		try {
			JSONArray tranxArray = input.getJSONObject("Data").getJSONArray("ElementSet");
			if (tranxArray.length() > 0)
			{	
				for(int i=0; i<tranxArray.length(); i++)
					tranxList.add(new TransactionStatus(tranxArray.getJSONObject(i)));	
			}
		
		} catch (JSONException e) {
			// On a JSONException midway through the array, the entries built before the failure
			// are still returned.
			e.printStackTrace();
		}
		
		return tranxList;
	}

}
