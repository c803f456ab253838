/*
 * Posts form-encoded parameter lists over HTTPS and returns the response body as one string, or
 * null on failure. The three-argument and int-timeout wpost overloads both lead to the Transaction
 * overload. That overload adds device_nonce, token and a hash signature, checks the server
 * certificate before sending anything, and returns "-6" when the check fails. The boolean overload
 * sends the list as given, with no certificate check. Every request turns off keep-alive for the
 * whole JVM, uses a 5 s connect timeout, and rebuilds the body with '\r' after each line.
 * isConnected is a separate connectivity probe.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
class HttpUrlConnection 
{
	/**
	 * Read timeout in ms (70 s), used by the three-argument wpost and the boolean overload; the
	 * connect timeout is set separately.
	 */
	private static final int timeoutSocket   = 70000;
	private static final int timeoutConnection   = 5000;
	
	/**
	 * Callers compare response strings against String.valueOf of these codes; for example, a
	 * certificate failure comes back as the text "-6".
	 */
	public static int apiNotFoundError       = -5;
	public static int certificateError       = -6;
	public static int connectionError        = -7;
	
	public static String wpost(Context context, String url, List<NameValuePair> listData)
	{
	    // timeoutSocket is an int, so this call resolves to the int overload below, which is the
	    // signed path with the certificate check, not the boolean overload.
	    return wpost(context, url, listData, timeoutSocket);
	}
	
	public static String wpost(Context context, String url, List<NameValuePair> listData, boolean test)
    {
        // Disable persistent http connections
        System.setProperty("http.keepAlive", "false");
        String       result     = null;
        HttpsURLConnection httpConn    = null;

        try
        {
            URL url1 = new URL(url);
            // A plain http URL gives a non-HTTPS connection, so this cast throws; that exception,
            // like a malformed URL, is caught below and turned into null.
            httpConn = (HttpsURLConnection) url1.openConnection();
            httpConn.setSSLSocketFactory(new TLSSocketFactory());
            
            httpConn.setRequestMethod("POST");     
            httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");        
            httpConn.setRequestProperty("Content-Language", "en-US");
            // Sends the device's default language code, such as "en", as a custom header.
            httpConn.setRequestProperty("lang_code", Locale.getDefault().getLanguage());
            
            httpConn.setConnectTimeout(timeoutConnection);  //set timeout to 5 seconds
            httpConn.setReadTimeout(timeoutSocket);
            
            httpConn.setUseCaches (false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            
            //Send request
            DataOutputStream wr = new DataOutputStream (httpConn.getOutputStream ());
            wr.writeBytes (getQuery(listData));
            wr.flush ();
            wr.close ();
            
            // HttpURLConnection throws IOException here for an HTTP error status (4xx/5xx), so
            // those responses return null instead of a body.
            InputStream is = httpConn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer(); 
            while((line = rd.readLine()) != null) {
                response.append(line);
                // Line breaks come back as '\r'; a one-line body "a=1" is returned as "a=1\r", so
                // an exact string comparison on the result must allow for it.
                response.append('\r');
            }
            rd.close();
            result = response.toString();
            } 
        catch (final Exception e) 
        {
            e.printStackTrace();
            return null;
        } 
        finally 
        {
            // Runs on every exit, including the early returns from the catch blocks.
            if (httpConn != null) 
            {
                httpConn.disconnect();
            }
        }

        return result;
    }
	
	public static String wpost(final Transaction transaction, Context context, String url, List<NameValuePair> listData, int socketTimeout)
    { 
	    // Disable persistent http connections
	    System.setProperty("http.keepAlive", "false");
	    
	    String       result     = null;
	    HttpsURLConnection httpConn    = null;
	    // Copying leaves the caller's list unchanged while the secure pairs are added.
	    List<NameValuePair> listSecure = new ArrayList<NameValuePair>(listData);
	    // Create Secure Parameters
	    String token  = Helper.Bytes2HexString(Helper.createHashToken(GlobalVariable.sessionKey, GlobalVariable.bankFingerPrint));
	    // The nonce from SettingSDK is sent as text and is also part of the signed string built
	    // next.
	    listSecure.add(new BasicNameValuePair("device_nonce", "" + SettingSDK.getInstance(context).useNonce()));
	    listSecure.add(new BasicNameValuePair("token", token));
	    // Create Signature
	    String sig = "";
	    // The signed string takes all pairs in order, joined by '&', with each value passed
	    // through Uri.encode with space allowed; for example mid=12 and note="a b" give
	    // "mid=12&note=a b&device_nonce=…&token=…".
	    for (int i = 0; i < listSecure.size(); i++) 
	    {
	        if (i != 0) sig += "&";
	        sig += listSecure.get(i).getName() + "=" + Uri.encode(listSecure.get(i).getValue(), " ");
	    }
	    // sig is added after the loop, so the hash never covers itself. The body encodes the same
	    // pairs with URLEncoder, where a space becomes '+', so the body bytes can differ from the
	    // signed string.
	    listSecure.add(new BasicNameValuePair("sig", Helper.createHashKey(sig)));
	    
	    try
	    {
	        URL url1 = new URL(url);
	        httpConn = (HttpsURLConnection) url1.openConnection();
	        httpConn.setSSLSocketFactory(new TLSSocketFactory());
	        
	        httpConn.setRequestMethod("POST");     
	        httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");        
	        httpConn.setRequestProperty("Content-Language", "en-US");
	        httpConn.setRequestProperty("lang_code", Locale.getDefault().getLanguage());
	        
	        httpConn.setConnectTimeout(timeoutConnection);
	        httpConn.setReadTimeout(socketTimeout);
	        
	        
	        httpConn.setUseCaches (false);
	        httpConn.setDoInput(true);
	        httpConn.setDoOutput(true);
	        
	        // Connecting first completes the TLS handshake, so the server certificate can be
	        // checked before any body is written; HttpsURLConnection refuses certificate queries
	        // before it is connected.
	        httpConn.connect();
	        boolean result_compiled = Helper.verifyServerCertificate(httpConn);
	        if ( !result_compiled ){
	            // Returns the code as the text "-6" rather than null; the finally block still
	            // disconnects.
	            return String.valueOf(HttpUrlConnection.certificateError);
	        }
	        //Send request
	        DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
	        wr.writeBytes(getQuery(listSecure));
	        wr.flush();
	        wr.close();
	        
	        // Progress is reported after the body is sent and before the reply is read; it is
	        // skipped when transaction is null, as it is for the int overload.
	        if (transaction != null)
	        	transaction.callback.onProgressUpdate(TransactionInterfaceListener.TRANXPROGRESS.receiving);
	        	
	        InputStream is = httpConn.getInputStream();
	        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	        String line;
	        StringBuffer response = new StringBuffer(); 
	        while((line = rd.readLine()) != null) {
	            response.append(line);
	            response.append('\r');
	        }
	        rd.close();
	        result = response.toString();
	    }
	    catch (SocketTimeoutException e)
	    {
	        e.printStackTrace();
	        return null;
	    }
	    catch (final UnknownHostException e)
	    {
	        try
	        {
	            // An unresolvable host blocks the calling thread for 10 s before returning null;
	            // an interrupt ends the wait early.
	            Thread.sleep(10000);
	        }
	        catch (InterruptedException e1)
	        {
	            e1.printStackTrace();
	        }
	        return null;
	    }
	    catch (final Exception e) 
	    {
	        e.printStackTrace();
	        return null;
	    } 
	    finally 
	    {
	        if (httpConn != null)
	            httpConn.disconnect();
	    }

	    return result;
	}
	
	public static String wpost(Context context, String url, List<NameValuePair> listData, int timeout)
	{
	    // With a null transaction, no progress callbacks are made.
	    return wpost(null, context, url, listData, timeout);
	}
	
	/**
	 * Form-encodes the pairs as UTF-8; for example [(a,"x y"),(b,"1&2")] gives "a=x+y&b=1%262",
	 * and an empty list gives "".
	 */
	private static String getQuery(List<NameValuePair> params) 
    {
	       // URLEncoder.encode declares the checked UnsupportedEncodingException even though UTF-8
	       // is always supported, so rethrow passes any throwable on without a throws clause.
	       try
	       {
	       StringBuilder result = new StringBuilder();
	       boolean first = true;

	       for (NameValuePair pair : params)
	       {
	           if (first)
	               first = false;
	           else
	               result.append("&");

	           result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	           result.append("=");
	           result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	       }

	       return result.toString();
	       }catch (Throwable e){throw rethrow(e);}
	}
	
	public static boolean isConnected(final Context context)
	{    
	    // A null context is treated as connected.
	    if(context == null) return true;
	    
	    try 
	    {
    		final ConnectivityManager conMgr = (ConnectivityManager)
    							 	 context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		// getActiveNetworkInfo returns null when no network is active; the resulting
    		// NullPointerException is caught below and gives false.
    		return conMgr.getActiveNetworkInfo().isConnected();
	    }
	    catch (Exception e)
	    {
	    	String demo    = e.getMessage();
	        return false;
	    }
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
	    // T is inferred as RuntimeException at the call site, so this unchecked cast throws the
	    // original throwable unchanged; the RuntimeException return type only lets callers write
	    // "throw rethrow(e)".
	    throw (T) thrown;
	}
}
