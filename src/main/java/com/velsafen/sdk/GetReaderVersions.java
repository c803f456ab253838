/*
 * Asks the service URL for reader versions, sending task, reader_type and is_test as form fields
 * with an extra argument of 75000. The BTReaderController then receives either the reply parsed by
 * Helper.queryToPair, or an onReceiveError call when the reply is null or empty. The class also
 * holds a fixed string in the same name=value&name=value format.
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

public class GetReaderVersions extends AsyncTask<String, Integer, String>
{
  /**
   * Public key names for the params map; doInBackground reads the same strings as literals.
   */
  public static final String TASK = "task";
  public static final String IS_TEST = "is_test";
  public static final String READER_TYPE = "reader_type";
  private final String TASKNAME = "getReaderVersions";
  private BTReaderController callback;
  private HashMap<String, String> PARAMS;
  private Context c;
  
  public GetReaderVersions(Context context, BTReaderController cb, HashMap<String, String> params)
  {
    this.callback = cb;
    this.c = context;
    this.PARAMS = params;
  }
  
  protected String doInBackground(String... arg0)
  {
    String url = GlobalVariable.serviceUrl;
    List<NameValuePair> keyValues = new ArrayList();
    
    keyValues.add(new BasicNameValuePair("task", "getReaderVersions"));
    keyValues.add(new BasicNameValuePair("reader_type", 
      this.PARAMS.get("reader_type")));
    // Like reader_type, is_test is added even when absent from params, unlike the optional fields
    // of GetReaderFiles.
    keyValues.add(new BasicNameValuePair("is_test", 
      this.PARAMS.get("is_test")));
    String kv = "";
    for (int i = 0; i < keyValues.size(); i++)
    {
      if (i != 0) {
        kv = kv + "&";
      }
      kv = kv + ((NameValuePair)keyValues.get(i)).getName() + "=" + 
        ((NameValuePair)keyValues.get(i)).getValue();
    }
    
    return HttpUrlConnection.wpost(this.c, url, keyValues, 75000);
  }
  
  protected void onPostExecute(String result)
  {
    super.onPostExecute(result);
    
    // The emptiness test runs before trimming, so a reply of only spaces reaches queryToPair as an
    // empty string.
    String safeResult = result == null ? "" : result;
    if (!TextUtils.isEmpty(safeResult))
    {
      HashMap<String, String> data = Helper.queryToPair(safeResult.trim());
      
      this.callback.onReceiveServerData(data);
    }
    else
    {
      this.callback.onReceiveError();
    }
  }
  
  /**
   * Returns a literal in the name=value&name=value form that queryToPair splits, matching the
   * shape of a real reply.
   */
  private String getServerData()
  {
    String servdata = 
      "emv-arc.cfg=0.1&capkeys.cfg=1.35&MPI-Production.cfg=5&P2PEDOL.CFG=1.12&acc-data-prompts.txt=1.00&lcd-std.bdf=1.2&M000-TESTOS=7.3&TRMDOL.CFG=1.12&16x30.bdf=1.0&8x16.bdf=1.0&emv.cfg=4.1&M000-MPI=1.27&MPI-Dynamic.cfg=0.4";
    
    return servdata;
  }
}
