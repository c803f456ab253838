/*
 * Asks the service URL for a merchant PIN, sending mid, the caller's random_no and the device ID
 * as form fields after a one-second pause. Either constructor first merges the caller's params
 * into the shared VelsafenData, so construction must come before execution. Any non-blank reply is
 * parsed as a query string and counts as success, even when it has no pin field. If a pin is
 * present it is saved through SettingSDK, VelsafenData is cleared, and the listener gets true. A
 * null or blank reply gives false.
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

class GetMerchantPin
  extends AsyncTask<String, Integer, String>
{
  private final int MAX_TRIES = 3;
  private final int DELAY_TIME = 1000;
  /**
   * Process-wide singleton, so values appended by one instance stay visible to later readers until
   * clear is called.
   */
  private VelsafenData sd = VelsafenData.getInstance();
  private String random_no;
  private Context c;
  private SettingSDK setting;
  private GetMerchantPinInterfaceListener callback;
  
  public GetMerchantPin(Activity context, GetMerchantPinInterfaceListener cb, HashMap<String, String> params)
  {
    // Params are merged into the shared VelsafenData; the mid sent in doInBackground is read from
    // there, not from params.
    this.sd.append(params);
    this.c = context;
    this.callback = cb;
    this.setting = SettingSDK.getInstance(this.c);
    
    // Read straight from params, so it is null if the caller omitted random_no.
    this.random_no = ((String)params.get("random_no"));
  }
  
  /**
   * Same setup as the Activity overload; either kind of Context ends up in the same field.
   */
  public GetMerchantPin(Context context, GetMerchantPinInterfaceListener cb, HashMap<String, String> params)
  {
    this.sd.append(params);
    this.c = context;
    this.callback = cb;
    this.setting = SettingSDK.getInstance(this.c);
    
    this.random_no = ((String)params.get("random_no"));
  }
  
  protected String doInBackground(String... params)
  {
    String url = GlobalVariable.serviceUrl;
    List<NameValuePair> keyValues = new ArrayList<NameValuePair>();
    keyValues.add(new BasicNameValuePair("mid", this.sd.mid));
    keyValues.add(new BasicNameValuePair("task", "getMerchantPin"));
    keyValues.add(new BasicNameValuePair("random_no", this.random_no));
    keyValues.add(new BasicNameValuePair("device_id", SettingSDK.getInstance(this.c).getDeviceID()));
    try
    {
      // Waits DELAY_TIME (1000 ms) on the background thread before posting. An interruption is
      // swallowed and the request still goes out.
      Thread.sleep(DELAY_TIME);
    }
    catch (Exception e)
    {
      e.getMessage();
    }
    return HttpUrlConnection.wpost(this.c, url, keyValues);
  }
  
  protected void onPostExecute(String response)
  {
    super.onPostExecute(response);
    
    // Trimming means a whitespace-only reply, such as "  \n", is treated as a failure, the same as
    // null.
    String trimedResponse = response == null ? "" : response.trim();
    if (!TextUtils.isEmpty(trimedResponse))
    {
      HashMap<String, String> result = Helper.queryToPair(trimedResponse);
      String pin = (String)result.get("pin");
      if (!TextUtils.isEmpty(pin))
      {
        this.setting.savePin(result.get("pin"));
        result.remove("pin");
      }
      // Shared VelsafenData is cleared only on success; after a failure it still holds the appended
      // params.
      this.sd.clear();
      this.callback.onReceivePinResult(true);
    }
    else
    {
      HashMap<String, String> result = new HashMap();
      result.put("transaction_response_code", "-999");
      result.put("transaction_message", "Get Pin failure");
      
      this.callback.onReceivePinResult(false);
    }
  }
}
