package com.vellero.auth.task;

import android.os.AsyncTask;

import com.vellero.config.AppConstants;
import com.vellero.auth.AuthManager;
import com.vellero.auth.crypto.Codec;
import com.vellero.auth.crypto.HttpClient2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * asynchronous task which sends the payload
 * to the url defined in AppConstants.payloadUrl
 * and returns the response
 *
 */

public class PayloadTask extends AsyncTask{

	private static String buildPayload(String... params)
	{
		byte[] postdata = null;
	    
	    // build the payload bytes from the first parameter
        byte[] signedBytes = AuthManager.getInstance().buildSignedPayload(params[0]);
        
        ByteArrayOutputStream msg = null;
        try 
        {
            msg = new ByteArrayOutputStream();
            // data
            String data = Codec.encode(signedBytes);
            msg.write((AppConstants.requestPrefix + params[1] + data).getBytes());
            postdata = msg.toByteArray();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            postdata = null;
        }
        finally
        {
            if(msg != null)
            	try
            	{
            		msg.close();
            	}
            	catch (Exception e) 
            	{
            		e.printStackTrace();
            	}
        }
        // send the auth data 
        ByteArrayInputStream bufferIn = new ByteArrayInputStream(postdata);
        ByteArrayOutputStream bufferOut = HttpClient2.post(AppConstants.payloadUrl, bufferIn);            
        String s = null;
        
        if(bufferOut != null)
            s = bufferOut.toString();

        return s;
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		return buildPayload((String[])params);
	}
}
