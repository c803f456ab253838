/*
 * Sends an activation code along with device and app details, then turns the server's reply into
 * saved settings and a map. checkActivation runs on the background thread and writes mid,
 * device_id and the SMS flag into GlobalVariable and several values into SettingSDK. It returns
 * the map that onPostExecute forwards. A reply of -6 or -7 becomes a map holding only an "error"
 * entry, and an empty or failed reply becomes null. Any other reply is parsed by
 * Helper.queryToPair.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the activation request and hands the parsed map, or null, to VelsafenController on the UI
 * thread.
 */
class AfterVerifyActivation extends
		AsyncTask<String, Integer, HashMap<String, String>> {
	private Activity activity;
	private String activation_code;
	private boolean result;
	private SettingSDK setting;

	/**
	 * is_4GSActivation decides whether the request carries is_4gs=1.
	 */
	public AfterVerifyActivation(Activity activity, String verifyCode,
			boolean is_4GSActivation) {
		this.activation_code = verifyCode;
		this.result = is_4GSActivation;
		this.activity = activity;
		setting = SettingSDK.getInstance(this.activity);
	}

	@Override
	protected HashMap<String, String> doInBackground(String... params) {
		return checkActivation(activation_code, result);
	}

	@Override
	protected void onPostExecute(HashMap<String, String> res) {
		VelsafenController.getInstance().receiveActivationResponse(res);
	}

	private HashMap<String, String> checkActivation(String activation_code,
			boolean is4gsActivation) {
		String response = "";
		String serviceURL = GlobalVariable.serviceUrl;
		String url = Helper.urlencode(serviceURL);

		String post = "task=activate" + "&code=" + activation_code
				+ "&device_udid="
				+ Settings.Secure.getString(this.activity.getContentResolver(), "android_id")
				+ "&device_name=" + "Android" + "&device_model="
				+ Build.DEVICE + "_" + Build.MODEL + "&device_version="
				+ android.os.Build.VERSION.SDK + "&os_type=" + "Android"
				+ "&os_version=" + android.os.Build.VERSION.RELEASE
				+ "&app_name=" + getNameOfApp() + "&app_version="
				+ getAppVersion() + "&provider_name="
				+ VelsafenInterface.getInstance().getProviderName();

		if (is4gsActivation) {
			post += "&is_4gs=1";
		}


		// These pairs are the body passed to HttpUrlConnection.wpost; app_name comes from
		// getAppName, the label of this process's app.
		List data = new ArrayList<BasicNameValuePair>();
		data.add(new BasicNameValuePair("task", "activate"));
		data.add(new BasicNameValuePair("code", activation_code));
		data.add(new BasicNameValuePair("device_udid", Settings.Secure.getString(
				this.activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
		data.add(new BasicNameValuePair("device_name", "Android"));
		data.add(new BasicNameValuePair("device_model", Build.DEVICE + "_"
				+ Build.MODEL));
		data.add(new BasicNameValuePair("device_version", Build.VERSION.SDK));
		data.add(new BasicNameValuePair("os_type", "Android"));
		data.add(new BasicNameValuePair("os_version",
				android.os.Build.VERSION.RELEASE));
		data.add(new BasicNameValuePair("app_name", getAppName()));
		data.add(new BasicNameValuePair("app_version", getAppVersion() + ""));
		data.add(new BasicNameValuePair("provider_name", VelsafenInterface
				.getInstance().getProviderName()));

		if (is4gsActivation) {
			data.add(new BasicNameValuePair("is_4gs", "1"));
		}

		try {
			// trim strips surrounding whitespace so the "-6" and "-7" checks and the parse see
			// bare text. Any exception leaves the reply empty, which leads to a null result.
			response = HttpUrlConnection.wpost(this.activity, url, data, false)
					.trim();

		} catch (Exception e) {

			response = "";
		}

		HashMap<String, String> hashmaps = new HashMap<String, String>();
		if (!TextUtils.isEmpty(response)) {

			if (response.equals("-6")) {
				hashmaps.put("error", "Certificate Error");
				return hashmaps;
			}// if
			if (response.equals("-7")) {
				hashmaps.put("error", "Connection Error");
				return hashmaps;
			}// if

			// Serialize the query to hash map
			hashmaps = Helper.queryToPair(response);

			// Set from every parsed reply; a missing key makes the global null.
			GlobalVariable.mid = hashmaps.get("mid");
			GlobalVariable.device_id = hashmaps.get("device_id");

			// device_id has already been copied to GlobalVariable above before it is removed here.
			// The pin and device_id go to SettingSDK, and they are dropped from the returned map,
			// only when a pin is present.
			if (TextUtils.isEmpty(hashmaps.get("pin")) == false) {
				setting.savePinAndDeviceID(hashmaps.get("pin"),
						hashmaps.get("device_id"));

				hashmaps.remove("pin");
				hashmaps.remove("device_id");
			}// if

			if (TextUtils.isEmpty(hashmaps.get("sms_enable")) == false) {
				// Only "1" sets the flag; other values leave it as it was rather than clearing it.
				if (hashmaps.get("sms_enable").equals("1")) {
					GlobalVariable.isMobileEnabled = true;
				}// if
			}// if

			// Each of ref1 to ref4 is saved, with its name and value, only when its use flag is
			// exactly "1".
			if (TextUtils.isEmpty(hashmaps.get("use_ref1")) != true) {
				if (hashmaps.get("use_ref1").equals("1") == true) {

					setting.saveUseRef1();
					setting.saveRef1(hashmaps.get("ref1_name"),
							hashmaps.get("ref1_value"));
				}
			}

			if (TextUtils.isEmpty(hashmaps.get("use_ref2")) != true) {
				if (hashmaps.get("use_ref2").equals("1") == true) {
					setting.saveUseRef2();
					setting.saveRef2(hashmaps.get("ref2_name"),
							hashmaps.get("ref2_value"));
				}
			}

			if (TextUtils.isEmpty(hashmaps.get("use_ref3")) != true) {
				if (hashmaps.get("use_ref3").equals("1") == true) {
					setting.saveUseRef3();
					setting.saveRef3(hashmaps.get("ref3_name"),
							hashmaps.get("ref3_value"));
				}
			}

			if (TextUtils.isEmpty(hashmaps.get("use_ref4")) != true) {
				if (hashmaps.get("use_ref4").equals("1") == true) {
					setting.saveUseRef4();
					setting.saveRef4(hashmaps.get("ref4_name"),
							hashmaps.get("ref4_value"));
				}
			}

			if (TextUtils.isEmpty(hashmaps.get("name")) != true) {
				String merchant = hashmaps.get("name");
				setting.setMerchantName(merchant);
			}

			// add share preferences here
			if (TextUtils.isEmpty(hashmaps.get("AvailablePartners")) != true) {
				saveAvailablePartnerList(hashmaps.get("AvailablePartners"));
				hashmaps.toString();

			}

			hashmaps.toString();

		}// if
		else {

			// An empty reply gives null, which onPostExecute still forwards to the controller.
			hashmaps = null;
		}
		return hashmaps;

	}

	private void saveAvailablePartnerList(String result) {
		// invert the mapping: each value becomes a key pointing to its original key
		JSONObject jsonObj = new JSONObject();
		// {"A":"x","B":"y"} is saved as {"x":"A","y":"B"}, and when two keys share a value the key
		// read last wins. On a parse error the saved object holds only the pairs added before the
		// failure, so text that is not JSON saves "{}".
		try {
			final JSONObject jsonObject;
			jsonObject = new JSONObject(result);

			Iterator<?> keys = jsonObject.keys();

			while (keys.hasNext()) {
				final String key = (String) keys.next();
				final String value = jsonObject.getString(key);
				jsonObj.put(value, key);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		SettingSDK setting = SettingSDK.getInstance(activity);
		setting.saveMerchantPartnerList(jsonObj.toString());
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

	private String getAppName() {

		String processName = "";

		ActivityManager manager = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningAppProcessInfo process : manager
				.getRunningAppProcesses()) {
			// Only this app's own process is considered, so the label is this app's. If its
			// process name is not a package name, the lookup fails and "" is returned.
			if (process.pid != android.os.Process.myPid()) {
				continue;
			}
			try {
				PackageManager packageManager = activity
						.getPackageManager();
				ApplicationInfo applicationInfo = packageManager
						.getApplicationInfo(process.processName,
								PackageManager.GET_META_DATA);
				processName = packageManager.getApplicationLabel(
						applicationInfo).toString();
				return processName;
			} catch (Exception e) {
				processName = "";
			}
		}// for

		return processName;

	}

}
