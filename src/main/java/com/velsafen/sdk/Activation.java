/*
 * Screens an activation code off the UI thread. doInBackground posts the code with task
 * "is4gscode" and the provider name, reads an integer reply and branches on it. A reply of 0
 * records a merchant code and continues through VelsafenController.afterFirstVerification(false),
 * and 1 passes the code to Vellero.checkFgsActivation. A reply of 2 flags a blocked device and -1
 * flags no answer. onPostExecute reports only those two flags to the listener; the other paths
 * continue through the controller or Vellero instead.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

class Activation extends AsyncTask<String, Integer, HashMap<String, String>> {
	private Activity activity;
	private ActivationInterfaceListener callback;
	private ProgressDialog dialog;
	private SettingSDK setting;
	private boolean isDeviceBlock;
	private boolean noAnswer;

	public Activation(Activity activity, ActivationInterfaceListener callback) {
		this.callback = callback;
		this.activity = activity;
		setting = SettingSDK.getInstance(this.activity);
		isDeviceBlock = false;
	}

	protected void onPreExecute() {

	}

	@Override
	protected HashMap<String, String> doInBackground(String... params) {
		if (params == null)
			return null;

		String verifyCode = params[0];

		// A code of any length other than 8 sends no request and gets no callback from this task.
		if (verifyCode.length() == 8) {
			int isFgsCode = isFgsActivationCode(verifyCode);
			// check vellero activation code
			boolean is4gsAct = false;
			// A reply outside 0, 1, 2 and -1 matches no case and is handled like 0.
			switch (isFgsCode) {
			case 0:// not 4GS
				is4gsAct = false;
				break;
			case 1:// 4GS
				is4gsAct = true;
				break;
			case 2: // Device is blocked
				isDeviceBlock = true;
				return null;
			case -1: // No usable answer from the server
				noAnswer = true;
				return null;
			}

			// Stores true for a code that is not 4GS and false for a 4GS one.
			setting.saveIsMerchantCode(!is4gsAct);

			if (is4gsAct == false) {
				VelsafenController.getInstance().afterFirstVerification(false);
			} else {

				try {
					// Exceptions from this call are swallowed, so a failure here produces no
					// callback from this task.
					Vellero.getInstance().checkFgsActivation(verifyCode);

				} catch (Exception e) {

				}

			}

		}

		return null;
	}

	@Override
	protected void onPostExecute(HashMap<String, String> param) {
		// isDeviceBlock and noAnswer are written in doInBackground and read here; param is always
		// null because every path of doInBackground returns null.
		if (isDeviceBlock){
			callback.onReceiveDeviceBlock(1);
		} else if (noAnswer) {
			callback.onReceiveActivationResponse(null);
		}
	}

	private int isFgsActivationCode(String verifyCode) {
		String response;
		String serviceURL = GlobalVariable.serviceUrl;
		String url = Helper.urlencode(serviceURL);
		List data;
		int result;

		data = new ArrayList<BasicNameValuePair>();
		data.add(new BasicNameValuePair("task", "is4gscode"));
		data.add(new BasicNameValuePair("code", verifyCode));
		data.add(new BasicNameValuePair("provider_name", VelsafenInterface
				.getInstance().getProviderName()));

		try {

			response = HttpUrlConnection.wpost(activity, url, data, false);

			// Network or parse failure yields -1, so nothing is saved or verified.
			result = Integer.parseInt(response.trim());
		} catch (Exception e) {
			result = -1;
		}

		return result;
	}

	private String getNameOfApp() {
		String name = "(unknown)";
		final PackageManager pm = activity.getApplicationContext()
				.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(activity.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		if (ai != null) {
			name = (String) pm.getApplicationLabel(ai);
		}
		return name;
	}

	private int getAppVersion() {
		int version = 0;

		try {
			version = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			version = 0;
		}

		return version;
	}

	private String getAppName() {
		String processName = "";

		ActivityManager manager = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Returns the label of the first running process whose process name resolves as an
		// installed package, or "" when none does; failed lookups are skipped.
		for (ActivityManager.RunningAppProcessInfo process : manager
				.getRunningAppProcesses()) {
			try {

				PackageManager packageManager = activity.getPackageManager();
				ApplicationInfo applicationInfo = packageManager
						.getApplicationInfo(process.processName,
								PackageManager.GET_META_DATA);
				processName = packageManager
						.getApplicationLabel(applicationInfo).toString();
				return processName;
			} catch (Exception ex) {
				processName = "";
			}
		}
		return processName;
	}
}
