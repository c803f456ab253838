package com.vellero.auth.task;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import com.vellero.config.AppConstants;
import com.vellero.auth.crypto.Codec;
import com.vellero.auth.crypto.CryptoHelper;
import com.vellero.auth.crypto.HttpClient2;

/**
 * asynchronous task which sends handshake related data
 * to the url defined in AppConstants.handshakeUrl
 * and returns the response
 *
 */

public class HandshakeTask extends AsyncTask{
	
	private static String buildHandshake(String... params) {
	    int w, h;
        w = Integer.parseInt(params[1]);
        h = Integer.parseInt(params[2]);
        byte[] userdata = null;
        try 
        {
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(dataStream);
            // write the command ID
            dataOut.write(AppConstants.handshakeCommand.getBytes());
            // first 5 decoded bytes of the id
            byte[] s_fd_ID = Codec.decode(params[0]);
            dataOut.write(s_fd_ID, 0, 5);      
            dataOut.writeInt(w);
            dataOut.writeInt(h);        		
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
        bufferOut = HttpClient2.post(AppConstants.handshakeUrl, bufferIn);
        String s = null;
        if(bufferOut != null)
            s = bufferOut.toString();
        return s;
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		return buildHandshake((String[])params);
	}
}
