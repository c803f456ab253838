/*
 * Requests the status of a set of order infos and reports TransactionStatus results through
 * onReceiveGetTransactionStatus. doInBackground sorts the caller's list in place, then sends it
 * both as a semicolon-joined form field and as a JSON array. onPostExecute parses the reply, and
 * parse appends an error record for each requested order info the server did not return. The same
 * list object is read on the background thread and again in parse on the main thread.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTransactionStatus extends AsyncTask<String, Integer, String> {
	private final String task = "GetTransactionStatus";
	private Context c;
	private TransactionStatusListener callback;
	private String device_nonce;
	private ArrayList<String> orderInfoList;
	
	public GetTransactionStatus(Context c, String device_nonce, TransactionStatusListener callback, ArrayList<String> orderInfoList) {
		this.c = c;
		this.device_nonce = device_nonce;
		this.callback = callback;
		this.orderInfoList = orderInfoList;
	}
	
	@Override
	protected String doInBackground(String... data) {
		String surl = GlobalVariable.serverUrl + GlobalVariable.mobileManagement + task;
		// Sorting changes the caller's own list, so both bodies list ids in ascending order; for
		// example, ["B","A"] is sent as "A;B".
		if (orderInfoList != null) Collections.sort(orderInfoList);

		String post = "DeviceNonce=" + device_nonce;
		
		// With a null or empty list, only DeviceNonce is sent and OrderInfo is left out of both
		// bodies.
		if (orderInfoList != null && !orderInfoList.isEmpty()) {
			String id;
			StringBuilder encodedList = new StringBuilder();
            // The loop's local c hides the Context field inside the loop. A separator goes only
            // between items, so ["A","B","C"] becomes "A;B;C" with no trailing semicolon.
            for (int i = 0, c = orderInfoList.size(); i < c; ++i) {
                id = orderInfoList.get(i);
                encodedList.append(id);
                if (i < c-1) {
                	encodedList.append(";");
                }
            }
            post += "&OrderInfo=" + encodedList.toString();
		}
		
		JSONObject jobj = new JSONObject();
		try {
			// A non-numeric nonce throws here and skips the OrderInfo array too, leaving the JSON
			// body empty.
			jobj.put("DeviceNonce", Integer.valueOf(device_nonce));
			if (orderInfoList != null && !orderInfoList.isEmpty()) {
				JSONArray arr = new JSONArray();
				for (String o : orderInfoList) {
					arr.put(o);
				}
				jobj.put("OrderInfo", arr);
			}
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
		if (response == null) response = "";
		String response_code = "";
		String response_message = "";
		JSONObject jres = null;
		ArrayList<TransactionStatus> result = null;
	
		if (TextUtils.isEmpty(response)) {
			callback.onReceiveGetTransactionStatus(" ", "Unable to connect to the server", null);
			return;
		}
		
		try {
			jres = new JSONObject(response);
			response_code = jres.getString("ResponseCode");
			
			response_message = jres.getString("ResponseMessage");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only code "0" is parsed. Other codes, including "" from an unreadable reply, reach the
		// listener with a null list.
		if (response_code.equals("0")) {
			try {
				result = parse(jres);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		callback.onReceiveGetTransactionStatus(response_code, response_message, result);
    }
	
	/**
	 * The result holds the server's entries in reply order, followed by an error entry for each
	 * order info left unmatched.
	 */
	private ArrayList<TransactionStatus> parse(JSONObject jres) {
		ArrayList<TransactionStatus> data = new ArrayList<TransactionStatus>();
		try {
			JSONObject jdata = jres.getJSONObject("Data");
			JSONArray jobj = jdata.getJSONArray("TransactionStatusElementList");
			// This is a copy of the list, so each returned status removes its order_info from
			// the copy only; remove drops only the first equal entry.
			ArrayList<String> cloned = orderInfoList == null ? null : new ArrayList<String>(orderInfoList);
			if (jobj.length() > 0) {
				for (int i=0; i<jobj.length(); i++) {
					TransactionStatus ts = new TransactionStatus(jobj.getJSONObject(i));
					
					data.add(ts);
					if (cloned != null && cloned.size() > 0) {
						cloned.remove(ts.order_info);
					}
				}
			}
			
			// order infos the server returned nothing for are reported as errors
			if (cloned != null && cloned.size() > 0) {
				for (String o : cloned) {
					JSONObject t = new JSONObject();
					// Each filler record gets -108, command pay and STATUS_DONE_WITH_ERROR
					// whatever the real command was. For example, if A, B and C are requested and
					// A and C come back, the list is A, C, then B as an error. A requested twice
					// but returned once yields one A error.
					t.put("transaction_response_code", "-108");
					t.put("transaction_message", "No record available");
					t.put("command", "pay");
					t.put("order_info", o);
					t.put("status", GlobalVariable.STATUS_DONE_WITH_ERROR);
					TransactionStatus ts = new TransactionStatus(t);
					
					data.add(ts);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return data;
	}
}
