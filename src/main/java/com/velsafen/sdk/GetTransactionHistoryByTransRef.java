/*
 * Sends one background request for the transaction statuses recorded after a given transaction
 * reference, and passes the parsed list to a TransactionStatusListener. doInBackground builds a
 * form string and a JSON body from the constructor fields and hands both to
 * ConnectionWithToken.wpost. onPostExecute then runs on the main thread and reduces the reply to a
 * response code, a message and a list. The nonce and device id must be numeric strings for the
 * JSON body to carry them.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTransactionHistoryByTransRef extends AsyncTask<String, Integer, String> {
	private final String task = "GetTransactionHistoryByTransRef";
	private Context c;
	private TransactionStatusListener callback;
	private String device_nonce;
	private String mid;
	private String device_id;
	private String last_transaction_ref;
	
	public GetTransactionHistoryByTransRef(Context c, String device_nonce, TransactionStatusListener callback, String mid, String device_id, String last_transaction_ref) {
		this.c = c;
		this.device_nonce = device_nonce;
		this.callback = callback;
		this.mid = mid;
		this.device_id = device_id;
		this.last_transaction_ref = last_transaction_ref;
	}
	
	@Override
	protected String doInBackground(String... data) {
		// The endpoint is the server base plus the service path plus the task name, so the task
		// field alone selects the remote operation.
		String surl = GlobalVariable.serverUrl + GlobalVariable.mobileManagement + task;

		String post = "DeviceNonce=" + device_nonce
				+ "&VelsafenMid=" + mid
				+ "&DeviceId=" + device_id
				+ "&TransactionRef=" + last_transaction_ref;
		
		JSONObject jobj = new JSONObject();
		// If device_nonce is not numeric, Integer.valueOf throws before any later put, so the JSON
		// body is left empty while the form string still has all four fields. wpost is called
		// either way.
		try {
			jobj.put("DeviceNonce", Integer.valueOf(device_nonce));
			jobj.put("VelsafenMid", mid);
			jobj.put("DeviceId", Integer.valueOf(device_id));
			jobj.put("TransactionRef", last_transaction_ref);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ConnectionWithToken.wpost(c, surl, jobj, post);
	}	
	
	
	@Override
    protected void onPostExecute(String response) {
		super.onPostExecute(response);
		// A null reply is treated like an empty one, so a failed connection reaches the listener
		// with code " ", a connection message and a null list.
		if (response == null) response = "";
		String response_code = "";
		String response_message = "";
		JSONObject jres = null;
		ArrayList<TransactionStatus> result = null;
	
		if (TextUtils.isEmpty(response)) {
			callback.onReceiveGetTransactionHistoryByTransRef(" ", "Unable to connect to the server", null);
			return;
		}
		
		// If the reply is not JSON or lacks either key, response_code stays "" and the listener
		// receives "" with a null list.
		try {
			jres = new JSONObject(response);
			response_code = jres.getString("ResponseCode");
			
			response_message = jres.getString("ResponseMessage");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only code "0" is parsed. Any other code passes the server's code and message through
		// with a null result.
		if (response_code.equals("0")) {
			try {
				result = parse(jres);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		callback.onReceiveGetTransactionHistoryByTransRef(response_code, response_message, result);
    }
	
	/**
	 * Returns an empty list when Data or TransactionStatusElementList is missing. If one element
	 * fails partway, the entries already added are kept; for example, a failure on the third
	 * element returns two.
	 */
	private ArrayList<TransactionStatus> parse(JSONObject jres) {
		ArrayList<TransactionStatus> data = new ArrayList<TransactionStatus>();
		try {
			JSONObject jdata = jres.getJSONObject("Data");
			JSONArray jobj = jdata.getJSONArray("TransactionStatusElementList");
			
			if (jobj.length() > 0) {
				for (int i=0; i<jobj.length(); i++) {
					data.add(new TransactionStatus(jobj.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return data;
	}
}
