package com.velsafen.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

class Connection {

	// Set the timeout in milliseconds until a connection is established.
	private static final int timeoutConnection = 5000;
	private static final int timeoutSocket = 30000;

	/**
	 * Call to server without sending any parameters.
	 * 
	 * @param c
	 *            : Context
	 * @param url
	 *            : url to connect to server
	 * @return String data from server
	 */
	public static String wget(Context c, String url) {
		// Check network connection
		if (!isConnected(c))
			return null;

		String data = "";
		try {
			HttpGet httpget = new HttpGet(url);

			// Set the timeout in milliseconds until a connection is
			// established.
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);

			InputStream is = response.getEntity().getContent();
			int cnt = (int) response.getEntity().getContentLength();
			byte[] buffer = new byte[cnt];
			int pos = 0;

			while (pos < cnt) {
				pos += is.read(buffer, pos, cnt - pos);
			}

			data = new String(buffer);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

	public static String wget(Context c, String url, int timeout) {
		// Check network connection
		if (!isConnected(c))
			return null;

		String data = "";
		try {
			HttpGet httpget = new HttpGet(url);

			// Set the timeout in milliseconds until a connection is
			// established.
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);

			InputStream is = response.getEntity().getContent();
			int cnt = (int) response.getEntity().getContentLength();
			byte[] buffer = new byte[cnt];
			int pos = 0;

			while (pos < cnt) {
				pos += is.read(buffer, pos, cnt - pos);
			}

			data = new String(buffer);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

	/**
	 * Post to server with set timeout.
	 * 
	 * @param c
	 *            : Context
	 * @param url
	 *            : server url
	 * @param nameValuePairs
	 *            : data to send to server
	 * @param timeout
	 * @return String data from server
	 */
	public static String wpost(Context c, String url,
			List<NameValuePair> nameValuePairs, int timeout) {
		// Check network connection
		if (!isConnected(c))
			return null;

		String data = "";
		try {
			// Set the timeout in milliseconds until a connection is
			// established.
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(post);

			InputStream is = response.getEntity().getContent();
			int cnt = (int) response.getEntity().getContentLength();
			byte[] buffer = cnt < 0 ? readAll(is) : new byte[cnt];
			int pos = 0;

			while (pos < cnt) {
				int n = is.read(buffer, pos, cnt - pos);
				if (n < 0)
					throw new IOException("Unexpected end of stream");
				pos += n;
			}

			data = new String(buffer);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

	/**
	 * Post method with default timeout value.
	 * 
	 * @param c
	 *            : Context
	 * @param url
	 *            : server url
	 * @param nameValuePairs
	 *            : data to send to server
	 * @return String data from server
	 */
	public static String wpost(Context c, String url,
			List<NameValuePair> nameValuePairs) {
		// Check network connection
		if (!isConnected(c))
			return null;

		String data = "";
		try {
			// Set the timeout in milliseconds until a connection is
			// established.
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(post);

			InputStream is = response.getEntity().getContent();
			int cnt = (int) response.getEntity().getContentLength();
			byte[] buffer = cnt < 0 ? readAll(is) : new byte[cnt];
			int pos = 0;

			while (pos < cnt) {
				int n = is.read(buffer, pos, cnt - pos);
				if (n < 0)
					throw new IOException("Unexpected end of stream");
				pos += n;
			}

			data = new String(buffer);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

	/**
	 * Call to server without sending any parameters.
	 * 
	 * @param c
	 * @param url
	 *            : url to connect to server.
	 * @return byte[] data from server.
	 */
	public static byte[] wgetByte(Context c, String url) {
		// Check network connection
		if (!isConnected(c))
			return null;

		try {
			// Set the timeout in milliseconds until a connection is
			// established.
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpGet httpget = new HttpGet(url);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			return EntityUtils.toByteArray(entity);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Check if mobile is connected to internet.
	 */
	public static boolean isConnected(Context context) {
		if (context == null)
			return true;

		boolean isConnected = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			isConnected = ni.isConnected();
		} catch (Exception e) {
			String msg = e.getMessage();
			isConnected = false;
		}
		return isConnected;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = is.read(chunk)) != -1)
			out.write(chunk, 0, n);
		return out.toByteArray();
	}

	private static HttpClient createHttpClient()
	{
	    BasicHttpParams params = new BasicHttpParams();
	 
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
	    HttpProtocolParams.setUseExpectContinue(params, true);
	 
	    SchemeRegistry schReg = new SchemeRegistry();
	    schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	 
	    ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);
	 
	    return new DefaultHttpClient(conMgr, params);
	}
}
