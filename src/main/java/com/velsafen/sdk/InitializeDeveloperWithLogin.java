package com.velsafen.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Async task that posts the login data to the login server, updates the
 * global variables from the response and, when the developer id matches,
 * initializes the FGS sdk.
 */
class InitializeDeveloperWithLogin extends AsyncTask<String, Integer, Integer>
{
    private List<NameValuePair> listData;
    private Context             context; 
    private String              digested;
    private InitializeDeveloperInterfaceListener callback;
    private final String        FILENAME   = "swconfig";
    private ProgressDialog      dialog;
    
    /**
     * Overridden constructor
     * @param context Application Context reference
     * @param listData List of name value pair data to send to the login server
     * @param digested Expected developer id
     * @param callback Velsafen callback interface
     */
    public InitializeDeveloperWithLogin(Context context, List<NameValuePair> listData, String digested, InitializeDeveloperInterfaceListener callback)
    {
        this.listData  = listData;
        this.context   = context;
        this.digested  = digested;
        this.callback  = callback;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params)
    {
        try
        {
            String rawData = Connection.wpost(context, "https://login.payments.example/logins/", listData);
            // Each response value is URL-decoded after parsing. A null response gives a
            // connection error.
            if (rawData == null) return HttpUrlConnection.connectionError;
            return processResult(rawData);
        }
        catch (Exception e){
            String demo = "login result = " + e.getMessage();
            }
        return HttpUrlConnection.connectionError;
    }

    private int processResult(String rawData)
    {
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
            
            // Initialize the SDK with the login response
            HashMap<String, String> result = Helper.queryToPair(rawData.replace("+", "%20")); 
            // These key names differ from the services.aspx reply (4gs_login here, login_4gs
            // there).
            GlobalVariable.fgsSdkLogin   = result.get("4gs_login");
            GlobalVariable.fgsSdkPasword = result.get("4gs_password");
            GlobalVariable.serverUrl     = result.get("velsafen_server");
            // The two response values are concatenated with no separator added.
            GlobalVariable.serviceUrl    = result.get("velsafen_server") + result.get("service_file_name");
            
            String  kernel  = result.get("kernel");
            if (!TextUtils.isEmpty(kernel)){
                String [] ks=kernel.split(":");
                GlobalVariable.kernelAddress =  ks[0];
                GlobalVariable.kernelPort    =  ks[1];
            }
            
            // Unlike InitializeDeveloper, the id comes from the response and is compared with the
            // expected one.
            String digest = result.get("developer_id");
            // context must be an Activity, because FGS init receives it cast to Activity.
            if (digest != null && digest.equals(this.digested)) {
                // Set global developer id
                GlobalVariable.developerId  = digest;
                GlobalVariable.providerName = result.get("provider_name");
                VelsafenInterface.getInstance().setProviderNameAndDeveloperId();
                
                GlobalVariable.velsafenSdkInitialized = true;   // keep this step!
                
                // Initialize FGS sdk
                Vellero.getInstance().init((Activity) context, null);
                return 0;
            } else {
                return -5;
            }
        }
        
        return -5;
    }
    
    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        // Always reports, unlike InitializeDeveloper, which can skip a repeated success.
        callback.onReceiveLoginServerResponse(result);
        }
    
    public boolean swConfigExists(String filename) 
    {
        File path = context.getApplicationContext().getFileStreamPath(filename);
        if(path.exists()) return true;
        else              return false;
        }
    }
