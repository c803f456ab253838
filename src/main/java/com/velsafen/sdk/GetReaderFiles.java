/*
 * Requests reader files from the service URL for a BTReaderController. It always sends task and
 * reader_type, plus file_purpose and file_name when they are non-empty, passing 75000 as an extra
 * argument. A non-null, non-empty reply is split into a map by Helper.queryToPair and handed to
 * onReceiveServerData; otherwise onReceiveError is called. It also holds helpers that hex-encode
 * named files from a fixed folder on external storage into a name=value string.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetReaderFiles extends AsyncTask<String, Integer, String>
{
  /**
   * Keys callers use in the params map; doInBackground looks them up by the same literal strings.
   */
  public static final String TASK = "task";
  public static final String FILE_NAME = "file_name";
  public static final String READER_TYPE = "reader_type";
  public static final String FILE_PURPOSE = "file_purpose";
  public static final String FILE_VERSION = "file_version";
  private BTReaderController callback;
  private HashMap<String, String> PARAMS;
  private final String TASKNAME = "getReaderFiles";
  private Context c;
  
  public GetReaderFiles(Context context, BTReaderController cb, HashMap<String, String> params)
  {
    this.callback = cb;
    this.c = context;
    this.PARAMS = params;
  }
  
  protected String doInBackground(String... arg0)
  {
    String url = GlobalVariable.serviceUrl;
    List<NameValuePair> keyValues = new ArrayList();
    
    keyValues.add(new BasicNameValuePair("task", "getReaderFiles"));
    // Sent without an emptiness check, so a missing reader_type still adds the pair, with a null
    // value.
    keyValues.add(new BasicNameValuePair("reader_type", 
      this.PARAMS.get("reader_type")));
    // TextUtils.isEmpty is true for null as well as "". For example, {reader_type:"A",
    // file_purpose:""} sends only task and reader_type.
    if (!TextUtils.isEmpty((CharSequence)this.PARAMS.get("file_purpose"))) {
      keyValues.add(new BasicNameValuePair("file_purpose", 
        this.PARAMS.get("file_purpose")));
    }
    if (!TextUtils.isEmpty((CharSequence)this.PARAMS.get("file_name"))) {
      keyValues.add(new BasicNameValuePair("file_name", 
        this.PARAMS.get("file_name")));
    }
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
  
  /**
   * Joins three fixed file names as name=hex pairs separated by "&", with no trailing "&" after
   * the last one.
   */
  private String fillupFile()
  {
    String s = "";
    s = s + "M000-TESTMPI-Vx-x-INST-V3.tar.gz=" + 
      getBinaryData("M000-TESTMPI-Vx-x-INST-V3.tar.gz") + "&";
    
    s = s + "emv.cfg=" + getBinaryData("emv.cfg") + "&";
    
    s = s + "MPI-Dynamic.cfg=" + getBinaryData("MPI-Dynamic.cfg");
    return s;
  }
  
  private String getBinaryData(String name)
  {
    File file = new File(
      Environment.getExternalStorageDirectory()
      .getAbsolutePath() + "/Miura/", name);
    
    // The buffer is sized from file.length(). A missing file has length 0, so the open fails, the
    // IOException is printed, and an empty hex string results.
    byte[] data = new byte[(int)file.length()];
    try
    {
      DataInputStream in = new DataInputStream(new FileInputStream(file));
      
      in.readFully(data);
      in.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // If reading fails after the buffer is allocated, the zero-filled array of the file's length
    // is what gets encoded.
    return Helper.Bytes2HexString(data);
  }
  
  protected void onPostExecute(String result)
  {
    super.onPostExecute(result);
    
    // Only null and "" count as errors here. The reply is trimmed only after this check, so a
    // whitespace-only reply goes to queryToPair.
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
}
