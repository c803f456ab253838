/*
 * Uploads the customer signature for the last transaction. The constructor merges the caller's map
 * into the shared VelsafenData and keeps the EMV and contact fields. The background step posts
 * them with the merchant ID, signature and device ID to GlobalVariable.serviceUrl. On the UI
 * thread, History records for the same transaction reference whether the signature still needs
 * sending, and the listener gets the parsed reply or a map whose transaction_response_code is
 * "-999".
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

class sendSignature extends AsyncTask<String, Integer, String> {
  private Context context; // Context
  private sendSignatureInterfaceListener callback; // Interface Call Back Results
  private final int MAX_TRIES = 3;
  private final int DELAY_TIME = 1000;
  /**
   * Copied from the constructor map; missing or empty values are left out of the request.
   */
  private String TSI;
  private String TC;
  private String TVR;
  private String IAD;
  private String ARQC;
  private String mobile;
  private String customer_email;
  private String pii;
  private String save_pii;
  private Transaction transaction;
  private VelsafenData velsafenData;

  // Other Class
  private SettingSDK setting;

  /**
   * The map must contain every field the request needs, because the signature and mid are read
   * from VelsafenData after the merge.
   */
  public sendSignature(Context con, sendSignatureInterfaceListener callback, HashMap<String ,String> map) {

    // Reference Data
    this.velsafenData = VelsafenData.getInstance();
    // The whole map is merged into the shared VelsafenData, which is cleared only after a non-empty
    // server reply.
    this.velsafenData.append(map);

    // Reference
    this.context = con;
    this.callback = callback;
    this.TSI = map.get("TSI");
    this.TC = map.get("TC");
    this.TVR = map.get("TVR");
    this.IAD = map.get("IAD");
    this.ARQC = map.get("ARQC");
    this.mobile = map.get("mobile");
    this.customer_email = map.get("customer_email");
    this.pii = map.get("pii");
    this.save_pii =  map.get("save_pii");


    this.setting = SettingSDK.getInstance(this.context);

  }

  @Override
  protected String doInBackground(String... params) {

    //Reference
    String service_url = GlobalVariable.serviceUrl;
    // The 2 is only an initial capacity; the list grows to hold every field that is added.
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);                                               // Parameter for type Name Value Pair
    // The same transaction reference is read again in onPostExecute, so the History writes go to
    // the transaction it had when they run.
    nameValuePairs.add(new BasicNameValuePair("transaction_ref", VelsafenInterface.getInstance().getLastTransactionRef())); // Parameter transaction ref
    nameValuePairs.add(new BasicNameValuePair("mid", this.velsafenData.mid));                                              // Parameter Merchant ID
    nameValuePairs.add(new BasicNameValuePair("task", "sendCustomerSignature"));                                        // Parameter task
    nameValuePairs.add(new BasicNameValuePair("signature", velsafenData.signature));                                       // Parameter Signature
    if (!TextUtils.isEmpty(TSI)   )
      nameValuePairs.add(new BasicNameValuePair("TSI",TSI));
    if (!TextUtils.isEmpty(TC)   )
      nameValuePairs.add(new BasicNameValuePair("TC",TC));
    if (!TextUtils.isEmpty(TVR)   )
      nameValuePairs.add(new BasicNameValuePair("TVR",TVR));
    if (!TextUtils.isEmpty(IAD)   )
      nameValuePairs.add(new BasicNameValuePair("IAD",IAD));
    if (!TextUtils.isEmpty(ARQC)   )
      nameValuePairs.add(new BasicNameValuePair("ARQC",ARQC));
    if (!TextUtils.isEmpty(mobile)   )
      nameValuePairs.add(new BasicNameValuePair("mobile",mobile));
    if (!TextUtils.isEmpty(customer_email)   )
      nameValuePairs.add(new BasicNameValuePair("customer_email",customer_email));
    if (!TextUtils.isEmpty(save_pii)   )
      nameValuePairs.add(new BasicNameValuePair("save_pii",save_pii));
    if (!TextUtils.isEmpty(pii)   )
      nameValuePairs.add(new BasicNameValuePair("pii",pii));
    // A device ID of "0" is left out of the request.
    if (!this.setting.getDeviceID().equalsIgnoreCase("0") )
      nameValuePairs.add(new BasicNameValuePair("device_id",this.setting.getDeviceID()));                               // Parameter Device ID
    // Returns the response body; a null result is handled in onPostExecute.
    return HttpUrlConnection.wpost(this.context, service_url, nameValuePairs);

  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);

    // Null is turned into "" so that one empty check covers both cases.
    if(result == null){
      result = "";
    }

    if (!TextUtils.isEmpty(result)) {

      //Reference
      HashMap<String, String> w_result ;
      // The trimmed reply is parsed as query-string pairs into a map.
      w_result = Helper.queryToPair(result.trim());

      // Only a "0" code clears the stored signature and marks it as no longer required.
      if (w_result.containsKey("transaction_response_code") && w_result.get("transaction_response_code").equals("0")){
        History.saveSignature( DBModel.getInstance(context).getDatabase(true), VelsafenInterface.getInstance().getLastTransactionRef(), "");
        History.saveReqSignature( DBModel.getInstance(context).getDatabase(true), VelsafenInterface.getInstance().getLastTransactionRef(), false);
      }else{
        // Any other code, or a missing one, stores the signature and marks it as still required.
        History.saveSignature( DBModel.getInstance(context).getDatabase(true), VelsafenInterface.getInstance().getLastTransactionRef(), velsafenData.signature);
        History.saveReqSignature( DBModel.getInstance(context).getDatabase(true), VelsafenInterface.getInstance().getLastTransactionRef(), true);
      }

      // Clearing must follow the history writes, which still read velsafenData.signature.
      velsafenData.clear();
      this.callback.onReceiveSendSignatureResult(w_result);
    } else {
      // An empty reply is recorded like a failure, leaves VelsafenData uncleared, and reports a
      // made-up code.
      History.saveSignature( DBModel.getInstance(context).getDatabase(true), VelsafenInterface.getInstance().getLastTransactionRef(), velsafenData.signature);
      History.saveReqSignature( DBModel.getInstance(context).getDatabase(true), VelsafenInterface.getInstance().getLastTransactionRef(), true);
      HashMap<String, String> aValue = new HashMap<String, String>();
      // "-999" marks a reply that never arrived, as distinct from codes returned by the server.
      aValue.put("transaction_response_code", "-999");
      this.callback.onReceiveSendSignatureResult(aValue);
    }
  }


}
