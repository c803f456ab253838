/*
 * Posts JSON bodies over HTTPS with a custom TLS socket factory and returns the reply text. The
 * five-argument wpost adds a hashed session token to both the query string and the body, and signs
 * the query. It writes the body only after Helper accepts the server certificate. The
 * four-argument wpost instead records the server fingerprint in GlobalVariable. The shorter
 * overloads fix the read timeout at 30000 ms.
 */
package com.velsafen.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ConnectionWithToken {

	// Set the timeout in milliseconds until a connection is established.
	private static final int timeoutConnection = 5000;
	private static final int timeoutSocket = 30000;
	
	/**
	 * Returns the reply lines joined with carriage returns, -6 when certificate verification
	 * fails, or null on any exception; the query is used only to compute the Signature field.
	 */
	public static String wpost(Context c, String url, JSONObject objJson, int timeout, String query){
		// Turns off HTTP keep-alive for the whole process, not just this connection.
		System.setProperty("http.keepAlive", "false");
		
		// The token depends on GlobalVariable.sessionKey and bankFingerPrint, so both must be set
		// before any signed call.
		String token_value = Helper.Bytes2HexString(Helper.createHashToken(GlobalVariable.sessionKey, GlobalVariable.bankFingerPrint));
		// The token is appended before signing, so the signature covers it as the last field.
		query += "&Token=" + token_value;
		try {
			objJson.put("Token", token_value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			objJson.put("Signature", Helper.createHashKey(query));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		HttpsURLConnection conn = null;
		DataOutputStream wr = null;
		StringBuffer response = null;
		String data = "";
		
		try
		{
			URL urlserver = new URL(url); 
			
			conn = (HttpsURLConnection) urlserver.openConnection();
			
			conn.setSSLSocketFactory(new TLSSocketFactory());
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-US");
			conn.setRequestProperty("lang_code", Locale.getDefault().getLanguage());
			// setRequestProperty replaces the earlier Content-Type, so the request is sent as
			// application/json.
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setConnectTimeout(timeoutConnection);
			conn.setReadTimeout(timeout);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			conn.connect(); 
			
			// The check runs after connect and before any bytes are written, so a rejected
			// certificate sends no body.
			if(Helper.verifyServerCertificate(conn))
			{	
				wr = new DataOutputStream(conn.getOutputStream());
	  			wr.write(objJson.toString().getBytes("UTF-8"));
	  			wr.flush();
	  			wr.close();
	  			
	  			InputStream is = conn.getInputStream();
	  			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	  			response = new StringBuffer();
	  			String line = "";
	  			// Each line gets '\r' in place of its original terminator, so the returned text
	  			// always ends with a carriage return when non-empty.
	  			while ((line = rd.readLine()) != null) {
	  				response.append(line);
	  				response.append('\r');
	  			}
	  			rd.close();
	  			data = response.toString();
			}
			else
			{
				return "-6";
			}
	  			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		
		return data;		
	}
	
	/**
	 * Post to server with set timeout.
	 * 
	 * @param c: Context
	 * @param url: server url
	 * @param objJson: data to send to server
	 * @param timeout
	 * @return String data from server
	 */
	public static String wpost(Context c, String url, JSONObject objJson, int timeout){
		
		System.setProperty("http.keepAlive", "false");
		
		HttpsURLConnection conn = null;
		DataOutputStream wr = null;
		StringBuffer response = null;
		String data = "";
		
		try
		{
			URL urlserver = new URL(url); 
			
			conn = (HttpsURLConnection) urlserver.openConnection();
			
			conn.setSSLSocketFactory(new TLSSocketFactory());
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-US");
			conn.setRequestProperty("lang_code", Locale.getDefault().getLanguage());
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setConnectTimeout(timeoutConnection);
			conn.setReadTimeout(timeout);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			conn.connect(); 
			// Stores the server's fingerprint in GlobalVariable.fingerprintTemp instead of
			// checking it, unlike the signed overload.
			GlobalVariable.fingerprintTemp = Helper.getServerFingerprint(conn);	
			
			wr = new DataOutputStream(conn.getOutputStream());
  			wr.write(objJson.toString().getBytes("UTF-8"));
  			wr.flush();
  			wr.close();
  			
  			InputStream is = conn.getInputStream();
  			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

  			response = new StringBuffer();
  			String line = "";
  			while ((line = rd.readLine()) != null) {
  				response.append(line);
  				response.append('\r');
  			}
  			rd.close();
  			data = response.toString();
	  			
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			// Network and HTTP I/O failures give -7 while other exceptions give null, so callers
			// can tell the two apart.
			return "-7";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		
		return data;		
	}
	
	/**
	 * Signed variant with a 30000 ms read timeout.
	 */
	public static String wpost(Context c, String url, JSONObject json, String query){
		return wpost(c, url, json, 30000, query);		
	}
	
	public static String wpost(Context c, String url, JSONObject json){
		return wpost(c, url, json, 30000);		
	}
}
