/*
 * Loads merchant settings through up to three chained requests, all reporting to one
 * InitializeDeveloperInterfaceListener. The first request posts the nonce and device ID. On code
 * "0" it builds MerchantSettings from Data, stores the location option and the pre-auth void flag
 * in SettingSDK, and starts GPS updates unless the option is OFF. If instalments are supported, it
 * then starts GetMerchantPGMonths with itself as callback instead of replying. The months reply
 * fills the month array and, if plans are supported, starts GetMerchantPGPlans the same way; the
 * plans reply fills the plan array. The step that ends the chain passes the shared
 * merchantSettings to the listener.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

class GetMerchantSettings extends AsyncTask<String, Integer, String>
{
	private SettingSDK setting;
	private Context c;
	private String device_nonce;
	private final String task = "GetMerchantSettings";
	/**
	 * Null until a code "0" reply is parsed. The later steps mutate this same object, so the
	 * listener sees the month and plan arrays on it.
	 */
	private MerchantSettings merchantSettings;
	private InitializeDeveloperInterfaceListener callback;
	
	public GetMerchantSettings(Context context, String nonce, InitializeDeveloperInterfaceListener cb)
	{
		this.c = context;
		setting = SettingSDK.getInstance(this.c);
		this.device_nonce = nonce;
		this.callback = cb;
	}
	
	@Override
    protected void onPostExecute(String result) {
		super.onPostExecute(result);
		String responseCode = "";
		String responseMessage = "";
		JSONObject responseFromServer = null;
		
		try {
			 responseFromServer = new JSONObject(result);
			 responseCode = responseFromServer.getString("ResponseCode");
			 responseMessage = responseFromServer.getString("ResponseMessage");
			 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Any other code, or an unparsable reply, falls through to the callback with
		// merchantSettings still null. For example, {"ResponseCode":"5","ResponseMessage":"x"}
		// gives ("5", "x", null).
		if(responseCode.equals("0"))
		{
			try {
				merchantSettings = new MerchantSettings(responseFromServer.getJSONObject("Data"));
				
				SettingSDK.getInstance(c).saveLocation(merchantSettings.useLocation.ordinal());
				SettingSDK.getInstance(c).setPreAuthVoidCardPresent(merchantSettings.PreAuthVoidCardPresent);
				
				// The option is read back from SettingSDK, so it reflects what saveLocation just
				// stored.
				if(SettingSDK.getInstance(c).getLocationOption() != MerchantSettings.OPTION.OFF)
					registerLocationUpdates();
				
				if(merchantSettings.InstallmentSupported)
				{
					Helper.executeTask(new GetMerchantPGMonths(c, merchantSettings, this));
					// The return hands off reporting to onReceiveGetMerchantPGMonth; the listener
					// is not called here in this branch.
					return;
				}
			} catch (Exception e) {
				// An exception after the object is built still reaches the callback below with a
				// non-null but partly applied merchantSettings.
				e.printStackTrace();
			}
		}	
		
		callback.onReceiveGetMerchantSettings(responseCode, responseMessage, merchantSettings);
	}

	@Override
	protected String doInBackground(String... params) {

		String url = GlobalVariable.serverUrl + "MobileManage.svc/" + task;
		
		String preValue = "DeviceNonce" + "=" + this.device_nonce;
		String elements = preValue + "&DeviceId" + "=" + setting.getDeviceID();
		
		JSONObject payload = new JSONObject();
		
		try {
			payload.put("DeviceNonce", Integer.valueOf(device_nonce));
			payload.put("DeviceId", Integer.valueOf(setting.getDeviceID()));		
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return ConnectionWithToken.wpost(c, url, payload, elements);
	}
	
	private void registerLocationUpdates()
	{
		GPSTracker gps = new GPSTracker(c);
		gps.getLocationUpdates();
	}
	
	/**
	 * Called from GetMerchantPGMonths.onPostExecute on the UI thread. A null or non-JSON reply is
	 * caught by the generic handler and leaves the code empty.
	 */
	public void onReceiveGetMerchantPGMonth(String responseFromServer) {
		
        String responseCode = "";
		String responseMessage = "";
		JSONObject responseServer = null;
		
		try {
			responseServer = new JSONObject(responseFromServer);
			responseCode = responseServer.getString("ResponseCode");
			responseMessage = responseServer.getString("ResponseMessage");
			 
		} catch (JSONException ex) {
			ex.printStackTrace(); 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Any code other than "0" reports the settings from the first step, with the month array
		// not set.
		if(responseCode.equals("0"))
		{
			try {
				merchantSettings.setInstalmentMonthArray(responseServer.getJSONObject("Data").getJSONArray("MerchantMonths"));
				if(merchantSettings.PlanSupported)
				{
					Helper.executeTask(new GetMerchantPGPlans(c, merchantSettings, this));
					return;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		callback.onReceiveGetMerchantSettings(responseCode, responseMessage, merchantSettings);
        	
	}
	
	
	/**
	 * Final link of the chain, reached only when both instalments and plans are supported.
	 */
	public void onReceiveGetMerchantPGPlans(String responseFromServer){
		String responseCode = "";
		String responseMessage = "";
		JSONObject responseServer = null;
		try {
			responseServer = new JSONObject(responseFromServer);
			responseCode = responseServer.getString("ResponseCode");
			responseMessage = responseServer.getString("ResponseMessage");
			 
		} catch (JSONException ex) {
			ex.printStackTrace(); 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if(responseCode.equals("0"))
		{
			try {
				// The plan array is stored before the callback, so the listener receives both
				// months and plans on the same object.
				merchantSettings.setInstalmentPlanArray(responseServer.getJSONObject("Data").getJSONArray("MerchantPlan"));
				callback.onReceiveGetMerchantSettings(responseCode, responseMessage, merchantSettings);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			callback.onReceiveGetMerchantSettings(responseCode, responseMessage, merchantSettings);
	}

}
