/*
 * Runs the developer login in the background and passes a result code to the callback on the UI
 * thread. The parameter list is posted through the signed HttpUrlConnection path to services.aspx
 * under the given server url. processResult first maps the certificate and connection error
 * strings to codes. It then saves the decoded response in SettingSDK and copies the parsed pairs
 * into GlobalVariable before the developer check chooses between 0 and -5. skip is set before this
 * run saves its response and is read in onPostExecute, so a success is not reported when an
 * earlier run had already saved a response.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task that posts the developer data to the server's services.aspx,
 * saves the response, updates the global variables from it and, when the
 * developer id matches, initializes the FGS sdk.
 */
class InitializeDeveloper extends AsyncTask<String, Integer, Integer>
{
    private List<NameValuePair> listData;
    private Context             context; 
    private String              digested;
    private InitializeDeveloperInterfaceListener callback;
    private final String        FILENAME   = "swconfig";
    private ProgressDialog      dialog;
    private boolean             skip;
    private String url, developer_id, provider_name, authurl ;
    /**
     * Keeps the response before URL-decoding; the pairs are parsed from this copy, while the
     * checks and the saved login use the decoded text.
     */
    private String              encodedResponse;
    
    /**
     * Overridden constructor
     * @param context Application Context reference
     * @param listData List of name value pair data to send to the server
     * @param digested Expected developer id
     * @param callback Velsafen callback interface
     * @param serverurl server url
     * @param developerid developer id
     * @param providername provider name
     * @param bankurl url passed to the FGS initialization
     */
    public InitializeDeveloper(Context context, List<NameValuePair> listData, String digested, InitializeDeveloperInterfaceListener callback, String serverurl, String developerid, String providername, String bankurl)
    {
        this.listData  = listData;
        this.context   = context;
        this.digested  = digested;
        this.callback  = callback;
        this.url = serverurl;
        this.developer_id = developerid;
        this.provider_name = providername;
        this.authurl = bankurl;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params)
    {
        // This is read before processResult saves this run's response, so it only reflects earlier
        // runs.
        skip = !TextUtils.isEmpty(SettingSDK.getInstance(context).getLoginResponse());    // a login response was already saved
        
        try
        {
            // The three-argument wpost takes the signed path with the default 70 s read timeout. A
            // failed certificate check comes back as the text "-6", which processResult maps to a
            // code.
            String rawData = HttpUrlConnection.wpost(context, url + "services.aspx", listData);
            encodedResponse = rawData;
            // The checks and the saved copy use the URL-decoded response; the pairs are split from the encoded one. A null response
            // makes decode throw; that is caught below and reported as a connection error.
            return processResult(URLDecoder.decode(rawData));
        }
        catch (Exception e){
            String demo = "login result = " + e.getMessage();
            }
        // Reached only when an exception was caught; any normal path returns inside the try.
        return HttpUrlConnection.connectionError;
    }

    private int processResult(String rawData)
    {
        // An empty decoded response skips every update and falls through to -5.
        if(!TextUtils.isEmpty(rawData))
        {
            if(rawData.equals(String.valueOf(HttpUrlConnection.certificateError)))
            {
                return HttpUrlConnection.certificateError;      // got certificate error
            }
            else if(rawData.equals(String.valueOf(HttpUrlConnection.connectionError)))
            {
                return HttpUrlConnection.connectionError;      // got connection error
                }
            
            // save response
            SettingSDK.getInstance(context).saveLoginResponse(rawData);
            
            // Each '+' is rewritten as "%20" before parsing; for example "name=a+b" becomes
            // "name=a%20b".
            HashMap<String, String> result = Helper.queryToPair(encodedResponse.replace("+", "%20")); 
            GlobalVariable.fgsSdkLogin   = result.get("login_4gs");
            GlobalVariable.fgsSdkPasword = result.get("password_4gs");
            
            String REFUND=result.get("refund");
            // Changed only when the key is present: "1" after trimming gives true, any other
            // non-empty value gives false, and an absent key keeps the previous setting.
            if (!TextUtils.isEmpty(REFUND)) GlobalVariable.refund_enable=result.get("refund").trim().equals("1") ? true : false;
            
            // url is joined directly with "services.aspx", so it must carry its own trailing
            // separator.
            GlobalVariable.serverUrl = url;
            GlobalVariable.serviceUrl = url +  "services.aspx";
            
            String  kernel  = result.get("kernel");
            if (!TextUtils.isEmpty(kernel)){
                // The kernel value is split as "host:port". A value without ':' makes ks[1] throw;
                // that exception reaches doInBackground and becomes -7, after the response has
                // already been saved.
                String [] ks=kernel.split(":");
                GlobalVariable.kernelAddress =  ks[0];
                GlobalVariable.kernelPort    =  ks[1];
            }
            
            // digest comes from the constructor's developerid, not from the response, so the
            // developer check compares two constructor arguments.
            String digest = developer_id;
            
            String vp= result.get("card_present_void");
            // An absent or empty value sets "1".
            if (!TextUtils.isEmpty(vp)) GlobalVariable.card_present_void = result.get("card_present_void");
            else GlobalVariable.card_present_void = "1";    // default if not provided
            
            final String demo = "-" + GlobalVariable.card_present_void + "-";
            
            String dev= result.get("reader");
            if (!TextUtils.isEmpty(dev)) 
            {
            	// Spaces are removed before splitting, so "miura, bbpos" becomes
            	// ["miura","bbpos"]. isEmv is true if any of the four listed names appears, and an
            	// absent key leaves both the list and isEmv unchanged.
            	dev = dev.replace(" ", "");
                GlobalVariable.readerSupportList= new ArrayList<String>(Arrays.asList(dev.split(",")));
                
                final int sz = GlobalVariable.readerSupportList.size();
                for (int i=0; i<sz; i++) {
                    final String demo1 = "Reader [" + i + "]";
                    final String demo2 = GlobalVariable.readerSupportList.get(i);
                    }
                
                if(GlobalVariable.readerSupportList.contains("ibank") || GlobalVariable.readerSupportList.contains("miura") || GlobalVariable.readerSupportList.contains("bbpos") || GlobalVariable.readerSupportList.contains("st100")){
                	GlobalVariable.isEmv = true;
                }else{
                	GlobalVariable.isEmv = false;
                }
            }
            
            if (result.containsKey("BankAcctTypes")){
                setBankAccTypes(result.get("BankAcctTypes"));
            }
            
            SettingSDK setting = SettingSDK.getInstance(context);
            // save the geo-fencing settings
            if(result.containsKey("geo_fencing_country")){
                if(!TextUtils.isEmpty(result.get("geo_fencing_country"))){
                    setting.saveGeoFencing(result.get("geo_fencing_country"), true);
                }
                else{
                    setting.saveGeoFencing("", false);
                }
            }
            
            // The context is cast to Activity for FGSInitializationTask; a non-Activity context
            // throws after the globals are set, and the run then reports -7.
            if (digest.equals(this.digested)) {
                // Set global developer id
                GlobalVariable.developerId  = developer_id;
                GlobalVariable.providerName = provider_name;
                VelsafenInterface.getInstance().setProviderNameAndDeveloperId();
                
                GlobalVariable.velsafenSdkInitialized = true;   // keep this step!
                
                // Initialize FGS sdk
                Helper.executeTask(new FGSInitializationTask((Activity) context, authurl));
                return 0;
            } else {
                // -5 is the same value as HttpUrlConnection.apiNotFoundError.
                return -5;
            }
        }
        
        return -5;
    }
    
    /**
     * Reads a JSON object of names to codes and stores each code as the key and its name as the
     * value. For example {"Savings":"S","Checking":"C"} adds C→Checking and S→Savings. The map is
     * not cleared first, and malformed JSON is only logged.
     */
    private void setBankAccTypes(final String value)
    {
        try
        {
            JSONObject namesJson = new JSONObject(value);
            @SuppressWarnings("unchecked")
            Iterator<String> keys = namesJson.keys();
            ArrayList<String> nameList = new ArrayList<String>();
            while(keys.hasNext()) nameList.add(keys.next());
           
            // Sorting fixes the order of the puts, so when two names share a code, the name that
            // sorts later wins.
            Collections.sort(nameList);
            
            for(int i=0; i<nameList.size(); i++) 
            {
                GlobalVariable.bankAccountList.put(namesJson.getString(nameList.get(i)), nameList.get(i));
                }
            
            @SuppressWarnings("unused")
            String demo = GlobalVariable.bankAccountList.toString();
            }
        catch (JSONException e){ e.printStackTrace(); }
        catch (Exception e){ e.printStackTrace(); }
    }
    
    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        // Failures are always reported; only a 0 result is suppressed, and only when a login
        // response had been saved before this run.
        if(!skip || result != 0)  // already initialized
        {
            callback.onReceiveLoginServerResponse(result);
            }        
        }
    
    public boolean swConfigExists(String filename) 
    {
        // getFileStreamPath resolves the name inside the app's private files directory; the file
        // is only checked for existence, never opened.
        File path = context.getApplicationContext().getFileStreamPath(filename);
        if(path.exists()) return true;
        else              return false;
        }
    }
