/*
 * Performs a key exchange with the bank server before developer initialization. The constructor
 * builds a random hex session key. The background step encrypts that key with the supplied RSA
 * modulus and posts it as JSON to the KeyExchange endpoint. The reply is parsed on the UI thread:
 * the returned token is decrypted with the same modulus and compared with a hash of the session
 * key and GlobalVariable.fingerprintTemp. A match hands control to
 * VelsafenController.initializeWithDeveloperID; every failure reports a negative code to the
 * VerifyServerInterfaceListener instead.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.json.JSONException;
import org.json.JSONObject;

class VerifyServer extends AsyncTask<String, Integer, String> {
	private Context context;
	private VerifyServerInterfaceListener callback;
	private String url;
	private String authurl;
	/**
	 * Hex string made of one adjusted lead byte plus random key material; it is encrypted for the
	 * server, later stored in GlobalVariable and hashed to check the server's token.
	 */
	private String sessionKey;
	/**
	 * Hex RSA modulus passed in as modulus; it is used both to encrypt the session key and to
	 * decrypt the returned token.
	 */
	private String publicKey;
	private String developer_id;
	private String secret;
	private String provider_name;
	private InitializeDeveloperInterfaceListener initializeCallback;
	private final String task = "KeyExchange";
	// Other Variable
	private String pin;
	// Other Class
	private GetMerchantPin merchantPinTask;
	private Settlement settlementTask;
	private MakeEmvTransactionTask makeEmvTask;
	private MakeTransactionTask makeTransactionTask;
	private VelsafenInterfaceListener velsafenListener;
	private HashMap<String, String> actionData;
	private Activity activity;
	private SettlementInterfaceListener settleCallback;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public VerifyServer(Context con, VerifyServerInterfaceListener callback,
			String developer_id, String secret, String provider_name,
			InitializeDeveloperInterfaceListener initializeCallback,
			String bankurl, String authurl, String modulus, int keysize) {
		this.context = con;
		this.url = bankurl;

		// The lead piece comes from generateRandomKey(1), so the rest is requested with keysize -
		// 1 to make both add up to keysize in generateRandomKey's units.
		int modulusSize = keysize - 1;
		String tokenUp;
		String tokenDown;
		tokenDown = Helper.generateRandomKey(modulusSize);
		tokenUp = Helper.generateRandomKey(1);
		byte[] tokenUp1 = Helper.hexStringToByteArray(tokenUp);
		int tokenUpInt = tokenUp1[0];
		// keep the leading byte of the session key positive
		if (tokenUp1[0] < 0) {
			// Adding 0x80 to a negative byte clears its top bit: 0xC3 reads as -61, and -61 + 128
			// = 67, which is 0x43; 0x80 (-128) becomes 0x00.
			tokenUpInt = tokenUpInt + 0x80;
			tokenUp1[0] = (byte) tokenUpInt;
			tokenUp = Helper.Byte2HexString(tokenUp1[0]);
		}
		// Rebuilt from tokenUpInt in both branches, so the lead is the adjusted byte when it was
		// negative and the original byte otherwise.
		tokenUp = Helper.Byte2HexString((byte) tokenUpInt);
		this.sessionKey = tokenUp + tokenDown;
		this.publicKey = modulus;
		this.callback = callback;
		this.developer_id = developer_id;
		this.secret = secret;
		this.provider_name = provider_name;
		this.initializeCallback = initializeCallback;
		this.authurl = authurl;
	}

	@Override
	protected String doInBackground(String... params) {
		String http_url;
		String data1;
		String data2;

		// The path is appended directly, so bankurl must already end with its separator.
		http_url = url + "MobileManage.svc/KeyExchange?";

		data1 = this.sessionKey;
		// Mode 1 with exponent 65537; if the call throws, encryptSessionKey returns null instead.
		byte[] dataArray = encryptSessionKey(this.publicKey, data1);

		data2 = Helper.Bytes2HexString(dataArray);

		JSONObject obj = new JSONObject();
		try {
			obj.put("CipherText", data2);
		} catch (NumberFormatException e1) {

			e1.printStackTrace();
		} catch (JSONException e1) {

			e1.printStackTrace();
		}
		// The raw reply goes to onPostExecute, where the value "-7" is treated separately from
		// JSON replies.
		String result = ConnectionWithToken.wpost(this.context, http_url, obj);
		return result;

	}

	@Override
	protected void onPostExecute(String result) {
		String response_code;
		String response_message;
		String data;
		String token;
		String expiredin = "";
		JSONObject json;
		JSONObject dataobj;
		super.onPostExecute(result);

		// A "-7" reply is reported as -8 and stops before any parsing.
		if (!TextUtils.isEmpty(result)) {
			if (result.equals("-7")) {
				this.callback.onReceiveVerifyServerResponse(-8);
				return;
			}
		}

		// Data holds a second JSON document as a string, so it is parsed again; a missing field or
		// any other exception here reports -11.
		try {
			json = new JSONObject(result);
			response_code = json.getString("ResponseCode");
			response_message = json.getString("ResponseMessage");
			data = json.getString("Data");
			dataobj = new JSONObject(data);
			token = dataobj.getString("EncryptedToken");
			expiredin = dataobj.getString("ExpiredIn");
			json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			this.callback.onReceiveVerifyServerResponse(-11);
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			this.callback.onReceiveVerifyServerResponse(-11);
			return;
		}

		if (response_code.equalsIgnoreCase("0")) {

			// The token is decrypted in mode 2 with the same modulus, and only its last 64 hex
			// characters (the trailing 32 bytes) are compared with the hash.
			String decryptData = Helper.Bytes2HexString(RSAEncryptDecrypt
					.RSAPublicCrypto(Helper.hexStringToByteArray(publicKey),
							65537, Helper.hexStringToByteArray(token), 2));
			String hextoken = decryptData;
			hextoken = decryptData.substring(decryptData.length() - 64);
			// These globals are written before the hash check, so they keep the new values even
			// when -9 is reported.
			GlobalVariable.serverUrl = this.url;
			GlobalVariable.modulus = this.publicKey;
			GlobalVariable.sessionKey = this.sessionKey;

			GlobalVariable.expiryTime = tokenExpiryTime(expiredin);
			// now compare the hash value
			String hashToken = Helper.Bytes2HexString(Helper.createHashToken(
					sessionKey, GlobalVariable.fingerprintTemp));

			// On a match, VerifyServer's own callback is not called; initialization continues and
			// reports through initializeCallback.
			if (hashToken.equalsIgnoreCase(hextoken)) {
				GlobalVariable.bankFingerPrint = GlobalVariable.fingerprintTemp;
				VelsafenController.getInstance().initializeWithDeveloperID(
						context, developer_id, secret, provider_name,
						initializeCallback, url, authurl);
			} else
				callback.onReceiveVerifyServerResponse(-9);
		} else
			callback.onReceiveVerifyServerResponse(-11);
	}

	/**
	 * Adds an ISO 8601 period to the current time: "PT30M" adds 1,800,000 ms. Joda throws on text
	 * it cannot parse and on periods with years or months, which have no standard duration.
	 */
	private static long tokenExpiryTime(String expiredIn) {
		long currentTime = System.currentTimeMillis();
		Period period = ISOPeriodFormat.standard().parsePeriod(expiredIn);
		currentTime += period.toStandardDuration().getMillis();

		return currentTime;
	}

	/**
	 * Public-key operation in mode 1 on the hex session key; any exception is swallowed and leaves
	 * the result null.
	 */
	private byte[] encryptSessionKey(String modulus, String sessionKey) {
		int exponent = 65537;
		byte[] encoded_data = null;

		try {
			encoded_data = RSAEncryptDecrypt.RSAPublicCrypto(
					Helper.hexStringToByteArray(modulus), exponent,
					Helper.hexStringToByteArray(sessionKey), 1);

		} catch (Exception e) {
		}

		return encoded_data;

	}

	/**
	 * Splits on "&", sorts pairs case-insensitively and joins each key and value without
	 * separators before the HMAC: "b=2&A=1&x" gives "A1b2", because a piece without "=" is
	 * dropped.
	 */
	private String createHashKey(String param) {
		String[] data_array = param.split("&");

		Arrays.sort(data_array, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareToIgnoreCase(s2);
			}
		});

		param = "";
		for (int i = 0; i < data_array.length; i++) {
			String d = data_array[i];

			int pos = d.indexOf("=");
			if (pos != -1) {
				param += d.substring(0, pos);

				if (d.length() > pos) {
					param += d.substring(pos + 1);
				}
			}
		}

		String HashhmacMsg = "HMAC_KEY_PLACEHOLDER";

		return Helper.createHmacMessage(HashhmacMsg, param);
	}
}
