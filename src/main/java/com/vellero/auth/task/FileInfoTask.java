package com.vellero.auth.task;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import com.vellero.config.AppConstants;
import com.vellero.auth.crypto.HttpClient2;

/**
 * asynchronous task which sends the file path and device as JSON
 * to the url defined in AppConstants.fileInfoUrl
 * and returns the response, or null if it is 7 characters or shorter
 *
 */

public class FileInfoTask extends AsyncTask{
	
	private static String fetchFileInfo(String... params)
	{
        String jsonstring = null;
        
        String url = AppConstants.fileInfoUrl;
        ByteArrayInputStream bufferIn;
        ByteArrayOutputStream bufferOut;
        
        try
        {        
            String fname = params[0] + params[1];
            String deviceID = params[2];

	        JSONObject json = new JSONObject();
	        json.put("filepath", fname);
	        json.put("device", deviceID);        
	        jsonstring = json.toString();

	        bufferIn = new ByteArrayInputStream(jsonstring.getBytes());
	        bufferOut = HttpClient2.post(url, bufferIn);    
	
	        if(bufferOut != null)
	        	jsonstring = bufferOut.toString();
	        else
	        	jsonstring = null;
	
	        if(jsonstring == null || jsonstring.length() <= 7)
	        	jsonstring = null;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	return null;
        }
		return jsonstring;
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		return fetchFileInfo((String[])params);
	}
}
