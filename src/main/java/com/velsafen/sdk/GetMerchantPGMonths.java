/*
 * Fetches the instalment months for a merchant's payment gateway. The constructor captures a nonce
 * from SettingSDK, plus the gateway and merchant ID from the given MerchantSettings.
 * doInBackground posts those three values. onPostExecute passes the raw reply string, unparsed, to
 * GetMerchantSettings.onReceiveGetMerchantPGMonth.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMerchantPGMonths extends AsyncTask<String, Integer, String>{
	
	private final String task = "GetMerchantPGmonths";
	private Context c;
	private String device_nonce, payment_gateway;
	private MerchantSettings merchantSettings;
	private GetMerchantSettings callback;
	private long MerchantId;
	
	public GetMerchantPGMonths(Context context, MerchantSettings settings, GetMerchantSettings cb)
	{
		this.c = context;
		// The nonce is taken when the task is constructed, not when it runs in the background.
		this.device_nonce = String.valueOf(SettingSDK.getInstance(this.c).useNonce());
		this.callback = cb;
		this.merchantSettings = settings;
		this.payment_gateway = merchantSettings.PaymentGateway;
		this.MerchantId = merchantSettings.MerchantId;
	}

	@Override
	protected String doInBackground(String... params) {

		String url = GlobalVariable.serverUrl + "MobileManage.svc/" + task;
		
		String preValue = "DeviceNonce" + "=" + this.device_nonce;
		String elements = preValue + "&PaymentGateway" + "=" + this.payment_gateway;
		elements = elements + "&MerchantId" + "=" + this.MerchantId;
		
		JSONObject payload = new JSONObject();
		
		try {
			// The nonce must parse as an int, but MerchantId goes in as a long. A failed nonce
			// parse skips all three puts, since they share one try block.
			payload.put("DeviceNonce", Integer.valueOf(device_nonce));
			payload.put("PaymentGateway", payment_gateway);
			payload.put("MerchantId", MerchantId);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return ConnectionWithToken.wpost(c, url, payload, elements);
	}
	
	@Override
    protected void onPostExecute(String responseFromServer) {
		super.onPostExecute(responseFromServer);
		// Runs on the UI thread; all parsing, including a null reply, is left to the callback.
		callback.onReceiveGetMerchantPGMonth(responseFromServer);	
		
	}
}
