package com.vellero.auth.task;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.vellero.config.AppConstants;
import com.vellero.auth.crypto.Codec;
import com.vellero.auth.crypto.CryptoHelper;
import com.vellero.auth.crypto.HttpClient2;

/**
 * asynchronous task which sends the token request
 * to the url defined in AppConstants.tokenUrl
 * and returns the response
 *
 */

public class TokenTask extends AsyncTask{

	// buildToken()
	private static String buildToken(String... params)
	{
        // compile the complete inner payload 
        byte[] userdata = null;
        try 
        {
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            // write the command ID
            dataStream.write(AppConstants.tokenCommand.getBytes());
            // write the key
            dataStream.write(params[0].getBytes());
            // write a fresh random code: the device's session key, shared with the server
            CryptoHelper h = CryptoHelper.getInstance();
            AppConstants.aesKey = h.randomCode(16);
            dataStream.write(AppConstants.aesKey.getBytes());

            // encrypt with the RSA public key
            userdata = CryptoHelper.getInstance().rsaEncrypt(AppConstants.rsaPublicKey, dataStream.toByteArray());
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        byte[] postdata = null;
        try 
        {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            // write the prefix
            msg.write(AppConstants.requestPrefix.getBytes());
            // encode and append the encrypted data
            String encodedData = Codec.encode(userdata);
            msg.write(encodedData.getBytes());
        	
            postdata = msg.toByteArray();
            msg.close();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        // send the auth data 
        ByteArrayInputStream bufferIn = new ByteArrayInputStream(postdata);
        ByteArrayOutputStream bufferOut = null;
        bufferOut = HttpClient2.post(AppConstants.tokenUrl, bufferIn);
        String s = null;
        if(bufferOut != null)
            s = bufferOut.toString();
        return s;		
	}

	@Override
    protected Object doInBackground(Object... params) {
		
		return buildToken((String[])params);
		
	}

}
