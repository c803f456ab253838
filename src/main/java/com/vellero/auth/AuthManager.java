/*
 * Lazily created singleton that drives device activation and session storage, keeping its state in
 * the static AppConstants fields and the static activity. initialize checks its arguments and
 * derives the device id, then either starts a DataFetchTask or calls initNative directly.
 * initNative reads the native parameters and public key, then loadSession restores the encrypted
 * session file and the account list. Activation goes through requestActivationId and
 * ActivationTask, which calls back into saveFidFile and reportStatus. The OTP, AES and
 * signed-payload helpers read aesKey, token and serverSalt, so they only give usable results after
 * a session has been loaded or activated.
 */
package com.vellero.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.vellero.auth.crypto.Codec;
import com.vellero.auth.crypto.CryptoHelper;
import com.vellero.auth.crypto.HttpClient2;
import com.vellero.auth.crypto.TotpGenerator;
import com.vellero.config.AppConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class AuthManager {

	/**
	 * Receives every init and activation callback. It must be set through setListener before
	 * initialize, because initialize reports even its argument errors through it.
	 */
	FGInterfaceListener listener;
		
	private static AuthManager instance = null;	
	/**
	 * Used by the static helpers for file access, system services and dialogs. It is assigned only
	 * in initialize, so those helpers need initialize to have run first.
	 */
	static Activity activity;	
	
	private AuthManager() {}

	/**
	 * Gets the current instance of AuthManager
	 * @return an AuthManager instance
	 */
	public static AuthManager getInstance() {
		if (instance == null) {
			// Created on the first call, without any locking.
			instance = new AuthManager();
		}
		return instance;
	}

	/* SAVE FID FILE TO STORAGE */
	void saveFidFile() {

		DataOutputStream dos = null;
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE truncates any earlier session file before the new blocks are written.
			fos = activity.openFileOutput("velleroFid.dat", Context.MODE_PRIVATE);

			CryptoHelper.getInstance();
			byte[] rndKey = CryptoHelper.repeatKey(AppConstants.fid);
			// The hash of rndKey and the wrapped key are stored beside the ciphertext; loadSession
			// reads them back to recover the key for the session block.
			byte[] hash = Hasher.hash(rndKey);
			CryptoHelper.getInstance();
			byte[] dataKey = CryptoHelper.repeatKey(AppConstants.fid);
			byte[] wrappedKey = CryptoHelper.getInstance().aesEncrypt(rndKey, dataKey);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			// The field order fid, payload, aesKey must match the readUTF order in loadSession.
			// writeUTF throws on a null value, so all three must be set, or the save is abandoned
			// in the catch.
			dos.writeUTF(AppConstants.fid);
			dos.writeUTF(AppConstants.payload);
			dos.writeUTF(AppConstants.aesKey);
			byte[] crypttext = CryptoHelper.getInstance().aesEncrypt(dataKey, bos.toByteArray());

			// File layout: encrypted session data, key hash, wrapped data key
			dos = new DataOutputStream(fos);
			// Each block is length-prefixed with writeInt so that loadSession can size its
			// buffers.
			dos.writeInt(crypttext.length);
			dos.write(crypttext);
			dos.writeInt(hash.length);
			dos.write(hash);
			dos.writeInt(wrappedKey.length);
			dos.write(wrappedKey);
			fos.flush();

			// This line runs only if every write above succeeded. It appends the first account to
			// the account file.
			saveAccount(FGAccountList.getInstance().getAccountWithIndex(0));

		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					if (dos != null) dos.close();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/* Status notification hook; does nothing. */
	void reportStatus(String status) {
	}
	
	/**
	 * Appends one record in MODE_APPEND. Each record is a writeUTF string of the name, '#', the
	 * user id and a trailing space; for example, name MAIN_ACCOUNT with id - gives "MAIN_ACCOUNT#-
	 * ". It returns false only on an IOException.
	 */
	static boolean saveAccount(FGAccount account) {
		
		try {
			
	        DataOutputStream dos = new DataOutputStream(activity.openFileOutput("afgsecure.dat",Context.MODE_APPEND));
	        	        	    	        
			String accountName = account.getName() + "#" + account.getFgsUserId();
			accountName = accountName + " ";
	        dos.writeUTF(accountName);	        

			dos.close();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}	
		
		return true;

	}
	
	/**
	 * Save all accounts to the account file.
	 * @param accounts
	 * @return boolean flag that says if successful
	 */
	public static boolean saveAccounts(Vector accounts){
		
		int i = 0;
		
		try {
			
	        // MODE_PRIVATE replaces the whole file, unlike the append in saveAccount, so the
	        // vector must hold every account that should remain.
	        DataOutputStream dos = new DataOutputStream(activity.openFileOutput("afgsecure.dat",Context.MODE_PRIVATE));
		        	        	    	        
	        for (i=0; i < accounts.size(); i++) {
				// Uses the same record format as saveAccount, so loadAccounts can read either
				// file.
				String accountName = ((FGAccount) accounts.elementAt(i)).getName() + "#" +((FGAccount) accounts.elementAt(i)).getFgsUserId();
				accountName = accountName + " ";
		        dos.writeUTF(accountName);	        
	        }
	        
			dos.close();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
		
		return true;

	}
	
	/**
	 * Gets the device server token
	 * @return server token
	 */
	public static String getToken()
	{
		return AppConstants.token;
	}
	
	
	/* Converts a given byte array to its hex string */
	static String toHex(byte[] bytes) {
		String hex = "";		
		for (int i = 0; i < bytes.length; i++) {
			// The & 0xff maps negative bytes to 0..255. Adding 0x100 forces three hex digits, and
			// substring(1) drops the leading 1, so every byte gives exactly two digits: 0x0a
			// becomes "10a", then "0a".
			hex += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
		}
		return hex;
	}

	void fetchPublicPem(String data) {
		Vector results = new Vector();
		// The task receives appId joined with appSecret, a file name, and the hex of the device id
		// bytes; results is handed over empty.
		new PublicPemTask(AuthManager.this, results, data).execute(new String[]{AppConstants.appId.concat(AppConstants.appSecret), "public.pem", toHex(AppConstants.deviceId.getBytes())});
	}
	
	/**
	 * Calculates OTP with the given device pin
	 * @param pin
	 * @return
	 */
	public static String getPinOtp(String pin)
	{   
		// Only four-character pins are accepted. Any other length returns the text INCORRECT PIN
		// instead of a code, so callers must check for these sentinel strings. A null pin throws.
		if (pin.length()==4)
		{
			// Key to use is the device key concatenated with the pin.
			Vector otps = TotpGenerator.generateOtps(0, 0, AppConstants.aesKey.concat(pin).getBytes());
			// Exactly one code is expected for these arguments; any other count gives NO OTP.
			if (otps.size()!=1)
			{
				return "NO OTP";
			}
			return (String) otps.elementAt(0);
		}
		else
		{
			return "INCORRECT PIN";
		}
	}

	/**
	 * Sends the credentials RSA-encrypted under the public key loaded by initNative, as hex inside
	 * a JSON body with the provider id. On return code "0" it hex-decodes the data field,
	 * AES-decrypts it with repeatKey(username) and reads activationId. A nonzero code or any
	 * exception yields null. The post runs on the calling thread.
	 */
	private static String requestActivationId(String username, String password) {

		String postData = null;
		JSONObject postPlainJson = new JSONObject();

		try {
			JSONObject requestJson = new JSONObject();	
			
			requestJson.put("login", username);
			requestJson.put("password", password);
	
			String requestData = requestJson.toString();
						
			byte[] cipher = CryptoHelper.getInstance().rsaEncrypt(AppConstants.publicKey,requestData.getBytes());
			String cipText = toHex(cipher);
			
			postPlainJson.put("providerId", AppConstants.providerId);
			postPlainJson.put("data", cipText);
			postData = postPlainJson.toString();

		} catch (Exception e) {
			Log.e("Error :", e.toString());
			return null;
		}

		ByteArrayInputStream is = new ByteArrayInputStream(postData.getBytes());
		ByteArrayOutputStream outs = HttpClient2.post(AppConstants.loginUrl, is);
		
		String rCode = "";
		String responseData = "";
		String activationId = null;
		try {
			// A null or non-JSON response throws here and ends in the catch, which returns null.
			JSONObject jsonObj = new JSONObject(outs.toString());
			rCode = jsonObj.getString("return");
			if(rCode.compareTo("0")==0) {
				responseData = jsonObj.getString("data");
				
				CryptoHelper ch = CryptoHelper.getInstance();
				byte[] key = ch.repeatKey(username);
				byte[] rawData = hexToBytes(responseData);
							
				byte[] crypttext = CryptoHelper.getInstance().aesDecrypt(key,rawData);
				String dataString = new String(crypttext);
				JSONObject jsonPlainObj = new JSONObject(dataString);

				activationId = jsonPlainObj.getString("activationId");
			}

		} catch (Exception e)
		{
			return null;
		}
		
		return activationId;
	}
	
	/**
	 * Clear device information. User must be reactivated after this function is called
	 */
	public static void clearFid()
	{
		AuthManager.clearFidFile();
	}
	
	/**
	 * Get regular OTP
	 * @return
	 */
	public static String getOtp()
	{   
		// The device aesKey alone is the TOTP secret; getPinOtp differs only by appending the pin
		// to it.
		Vector otps=TotpGenerator.generateOtps(0, 0, AppConstants.aesKey.getBytes());
		if (otps.size()!=1)
		{
			return "NO OTP";
		}
		
		String otpOutput = (String) otps.elementAt(0);
		
		return otpOutput;
	}
	
	/**
	 * Encrypts the given string using AES.
	 * @param strToEnc
	 * @return Returns an hex representation of the encrypted data
	 */
	public static String encryptAes(String strToEnc)
	{
		byte[] encrypted = null;
		
		try {
			// The raw bytes of aesKey are used directly as the AES key, so their length must be
			// 16, 24 or 32 for init to succeed.
			SecretKeySpec skeySpec = new SecretKeySpec(AppConstants.aesKey.getBytes(), "AES");
			// ECB mode uses no IV, so equal plaintexts always produce equal hex output.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); // ALGORITHM/MODE/PADDING
			// encrypt the text
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(strToEnc.getBytes());
						
		} catch (Exception e) {
			Log.e("Error :", e.toString());
		}
		
		// If encryption failed, encrypted is still null here and toHex throws on it.
		return toHex(encrypted);
	}
	
	/**
	 * Decrypts the given string using AES.
	 * @param strToDec
	 * @return Returns a string representation of the decrypted data
	 */
	public static String decryptAes(String strToDec)
	{
		byte[] decrypted = null;

		try {
			SecretKeySpec skeySpec = new SecretKeySpec(AppConstants.aesKey.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); // ALGORITHM/MODE/PADDING
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			// Expects hex input in the form encryptAes produces.
			decrypted = cipher.doFinal(hexToBytes(strToDec));
					 
		} catch (Exception e) {			
			Log.e("Error :", e.toString());
		}

		return new String(decrypted);		
	}
	
	/**
	 * Check if network connectivity is available. This is helpful in
	 * some network operations such as connecting to register, sync, etc.
	 * @return A boolean flag that says if network is available
	 */
	public static boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Requires an active network that reports both available and connected. It uses activity,
	    // so initialize must have run.
	    return connectivityManager.getActiveNetworkInfo() != null 
	            && connectivityManager.getActiveNetworkInfo().isAvailable()
	            && connectivityManager.getActiveNetworkInfo().isConnected();
	}

	/* Shows a warning dialog with the given message */
	static void showWarning(String message) {
		// Builds the dialog on activity, so it needs initialize first and must be called on the
		// main thread, as Android dialogs require.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setPositiveButton("OK", new WarningDialogListener());
		builder.setTitle("WARNING");
		builder.setMessage(message);
		builder.show();
	}
	
	/**
	 * Check if this device is active with OTP. User must be logged in with credentials once to
	 * activate their device
	 * @return boolean flag that says if device is activated
	 */
	public static boolean isActivated(){
		return AppConstants.activated;
	}
	
	/**
	 * Checks if the OTP user is blocked
	 * @return a boolean flag that says if user is blocked.
	 */
	public static boolean isNotBlocked(){
		return (!AppConstants.blocked) ;
	}
	
	/* Converts a hex string to a byte array */
	private static byte[] hexToBytes(String data)
	{
		byte[] ciphertext = null;
		int l = data.length();
		ciphertext = new byte[l/2];
		
		// Each pair of hex digits becomes one byte: "a1" gives (10 << 4) + 1 = 0xa1. A string of
		// odd length throws on the final charAt(i + 1).
		for(int i=0;i<l;i+=2)
		{
			ciphertext[i/2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
						 + Character.digit(data.charAt(i+1), 16));
		}
		
		return ciphertext;
	}

	static void clearFidFile() {

        FileOutputStream fos = null;
        DataOutputStream dos = null;

        try {
			// MODE_PRIVATE truncates the session file to zero bytes, and loadSession skips a file
			// with nothing available. The AppConstants values already in memory are left as they
			// are.
			fos = activity.openFileOutput("velleroFid.dat", Context.MODE_PRIVATE);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			
			dos.writeUTF("");
			fos.flush();
			
		}  catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dos != null){
				try {
					dos.close();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
 
	}
	
	/* LOAD FID FILE FROM STORAGE */
	private void loadSession() {


        DataInputStream dis = null;
        FileInputStream fis = null;		
		
		try {
			// A missing file leaves fis null, and an empty one has nothing available. In both
			// cases nothing is restored and AppConstants keeps its values.
			if(activity.getFileStreamPath("velleroFid.dat").exists()==true) {
				fis = activity.openFileInput("velleroFid.dat");					
				dis = new DataInputStream(fis);
			}
			
			if(fis != null && dis.available() > 0)
			{
				
				// Reads the three length-prefixed blocks in the same order saveFidFile wrote them:
				// ciphertext, hash, wrapped key.
				int cryptLength = dis.readInt();
				byte[] crypttext = new byte[cryptLength];
				dis.read(crypttext, 0, cryptLength);
				
				int hashLength = dis.readInt();
				byte[] hash = new byte[hashLength];
				dis.read(hash, 0, hashLength);
				
				int keyLength = dis.readInt();
				byte[] key = new byte[keyLength];
				dis.read(key, 0, keyLength);
				
				dis.close();
				
				// The stored hash goes through FGNative.extractStatistics to get the key that
				// unwraps the stored key, which in turn decrypts the session block.
				byte[] extractedKey = FGNative.extractStatistics(hash);
				byte[] decryptedKey = CryptoHelper.getInstance().aesDecrypt(extractedKey, key);
				byte[] palintext = CryptoHelper.getInstance().aesDecrypt(decryptedKey,crypttext);
							
				ByteArrayInputStream bis = new ByteArrayInputStream(palintext);
				dis = new DataInputStream(bis);

				// Same field order as saveFidFile: fid, payload, aesKey.
				AppConstants.fid = dis.readUTF();
				AppConstants.payload = dis.readUTF();
				AppConstants.aesKey = dis.readUTF();			
				dis.close();
				fis.close();

				// An empty payload still restores fid and aesKey but no token, so initNative will
				// not mark the device activated.
				if (!(AppConstants.payload==null || AppConstants.payload.length()==0))
				{
							
				    byte[] paylaod = Codec.decode(AppConstants.payload);			
					Vector pload = CryptoHelper.getInstance().splitPayload(AppConstants.fid, paylaod);
					
					// Uses the same four-part check and provider match as ActivationTask; on any
					// mismatch, token and salt stay unset.
					if(pload.size() == 4) {
						String providerId = new String((byte[])pload.elementAt(0));
						
						if(providerId.equals(AppConstants.providerId)){
							AppConstants.token = new String((byte[])pload.elementAt(1));
							AppConstants.serverSalt = new String((byte[])pload.elementAt(2));
							
							Vector accounts = loadAccounts();
							
							if(accounts != null && accounts.size() > 0)
							{
								FGAccount act = null;
								for(int i=0;i<accounts.size(); i++)
								{
									act = (FGAccount) accounts.elementAt(i);
									
									// Every stored account is re-added to AccountManager. The one
									// whose user id is "-" (the main account made at activation)
									// is selected, and if several match, the last one wins.
									AccountManager.getInstance().addAccount(act);
									
									if (act.getFgsUserId().compareTo("-")==0)
									{
										FGAccountList.getInstance().setSelectedAccountIndex(i);										
									}
								}
							}
							
						}
					}
					
				}
			}
			
		}catch(Exception e){
		 // Any failure, including decryption, is only logged. Fields assigned before the failure
		 // keep their new values.
		 Log.e("Error :", Log.getStackTraceString(e));
		} finally {
			if(dis != null){
				try {
					dis.close();
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/* LOAD ACCOUNTS FROM STORAGE */
	private static Vector loadAccounts() {
	
		String line;
		Vector accounts = new Vector();
        DataInputStream dis = null;
						
		try {
				
			// Returns an empty vector when the file is missing. Records are read until available()
			// reports nothing left.
			if (activity.getFileStreamPath("afgsecure.dat").exists() == true){
				dis = new DataInputStream(activity.openFileInput("afgsecure.dat"));
			}
			
			if (dis != null){				
								
				while (dis.available() > 0){					
					
					line = dis.readUTF();
							
					if (line== null)
						break;
										
					StringTokenizer stk = new StringTokenizer(line,"#");
					String name = null;
					String uid = null;
							
					// A record needs two non-empty parts around a '#'. Splitting at the last '#'
					// lets names contain '#', and trim removes the trailing space saveAccount
					// writes.
					if (stk.countTokens()>=2) {
						name = line.substring(0, line.lastIndexOf('#'));
						uid = line.substring(line.lastIndexOf('#') + 1);
					}
					
					FGAccount act = new FGAccount(name, uid.trim());
					accounts.addElement(act);
				}
				
				dis.close();
			}
			
		} catch (IOException exception) {			
			// An IOException partway through stops reading but keeps the accounts read so far.
			Log.i("Data Input Sample", "End of file reached");  
		    exception.printStackTrace();			
		}
				
		return accounts;    	
	}
	
	/* INITIALIZE FGS SECURE */
	final void initNative() {

		try {
			
		    // The native init must return INIT_SUCCESS, otherwise initFailed is sent and neither
		    // the parameters nor the session are loaded.
		    int nInitResult = FGNative.init(AppConstants.appId, AppConstants.appSecret);			
			String TestResult = ""+FGNative.TestHash(0);
			
			if (nInitResult != AppConstants.INIT_SUCCESS) {
				listener.initFailed(AppConstants.MSG_INIT_FAILED);
				return;
			}			
			
			/* GET APPLICATION PARAMETERS */
			try {
				FGNative.getList();

				AppConstants.serverId = FGNative.getWithKey("ServerId");
				
				AppConstants.providerId = FGNative.getWithKey("ProviderId");
				
				AppConstants.activateUrl = FGNative.getWithKey("ActivateURLFormat");
				// Each URL format is filled in two passes: the first replaceFirst puts the server
				// id into the first %@, and the second pass below puts the server version into the
				// next one.
				AppConstants.activateUrl = AppConstants.activateUrl.replaceFirst("%@", AppConstants.serverId);
				
				AppConstants.addAccountUrl = FGNative.getWithKey("AddAcctURLFormat");
				AppConstants.addAccountUrl = AppConstants.addAccountUrl.replaceFirst("%@", AppConstants.serverId);								
				
				AppConstants.qrVerifyUrl = FGNative.getWithKey("QRVerifyURLFormat");
				AppConstants.qrVerifyUrl = AppConstants.qrVerifyUrl.replaceFirst("%@", AppConstants.serverId);								

				String serverVersion = FGNative.getWithKey("ServerVersion");
				
				AppConstants.activateUrl = AppConstants.activateUrl.replaceFirst("%@", serverVersion);
				AppConstants.addAccountUrl = AppConstants.addAccountUrl.replaceFirst("%@", serverVersion);								
				AppConstants.qrVerifyUrl = AppConstants.qrVerifyUrl.replaceFirst("%@", serverVersion);								

				// The login URL and ApplicationId are optional; when they are absent, the earlier
				// values stay.
				if (FGNative.getWithKey("LoginURLFormat") != null) {
					AppConstants.loginUrl = FGNative.getWithKey("LoginURLFormat");
					AppConstants.loginUrl = AppConstants.loginUrl.replaceFirst("%@", AppConstants.serverId);
					AppConstants.loginUrl = AppConstants.loginUrl.replaceFirst("%@", serverVersion);	
				}

				if (FGNative.getWithKey("ApplicationId") != null) {
					AppConstants.applicationId = FGNative.getWithKey("ApplicationId");
				}

			} catch (Exception e) {
				// A failure here is only logged, so init can still succeed with some URLs or ids
				// unset.
				Log.e("PARAM ERROR", e.toString());
			}
			
			
			/* ReadPublic key */
			byte[] pemBtyes = FGNative.ReadPublicPem();
			// The public key is decoded before loadSession; if that decoding throws,
			// MSG_INIT_EXCEPTION is reported and no session is loaded.
			AppConstants.publicPem = new String(pemBtyes);			
			AppConstants.publicKey = CryptoHelper.getInstance().decodePublicKey(AppConstants.publicPem);
			
			loadSession();
			
			// Activation state is derived: any non-empty restored token counts as activated.
			if (AppConstants.token !=null && AppConstants.token.length() > 0) {
				AppConstants.activated = true;
			}
			String ledbool = ""+ AppConstants.activated;
			
			listener.initSucceeded();

		} catch (Exception error) {			
			listener.initFailed(AppConstants.MSG_INIT_EXCEPTION);
	
		}

	}
	
	/************ PUBLIC FUNCTIONS IMPLEMENTATION*********/
	/**
	 * Starts remote operations with the server
	 * @param context - Application context
	 * @param appId - Device application id
	 * @param appSecret - Device application secret
	 * @param regKey - Registration key
	 */
	public final void initialize(Activity context, String appId, String appSecret, String regKey) {
		
		// These checks run before activity is stored and report through listener, so setListener
		// must have been called first.
		if (context == null) {
			listener.initFailed(AppConstants.ERR_NO_ACTIVITY);
			return;
		}
		
		if (appId == null || appId.equalsIgnoreCase("")) {			
			listener.initFailed(AppConstants.ERR_MISSING_ID);
			return;
		}
		
		if (appSecret == null || appSecret.equalsIgnoreCase("")) {
			listener.initFailed(AppConstants.ERR_MISSING_SECRET);
			return;
		}		
		
		activity = context;

		/* GET Registration Key */
		if (regKey != null && HttpClient2.isValid(regKey.trim())) {
			// The key is stored trimmed only when HttpClient2.isValid accepts it; otherwise any
			// earlier value is kept.
			AppConstants.registrationKey = regKey.trim();
		}
		
		AppConstants.appId = appId;
		AppConstants.appSecret = appSecret;
				
		FGNative.Initpath(context.getPackageName());
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		AppConstants.deviceId = telephonyManager.getDeviceId();
		if (AppConstants.deviceId==null)
		{
			// Fall back to ANDROID_ID.
		    AppConstants.deviceId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID); 
		}
		
		// The raw id is passed through FGNative.generateId first; DataFetchTask, PublicPemTask and
		// buildSignedPayload all use this derived value.
		AppConstants.deviceId = FGNative.generateId(AppConstants.deviceId, 4, (char) 0);

		/* GET DATA FROM SERVER */		
		if (isNetworkAvailable() && HttpClient2.isValid(AppConstants.registrationKey)){
			try{							
				
				new DataFetchTask(AuthManager.this).
				execute(new String[]{AppConstants.appId.concat(AppConstants.appSecret), "g4s_data.txt", toHex(AppConstants.deviceId.getBytes())});
				
			} catch (Exception e) {
				listener.initFailed(AppConstants.ERR_INIT_EXCEPTION);			
			}
		} else {
			initNative();
		}
				

	}	
	
	/**
	 * Set the listener for asynchronous calls callback.
	 * @param listener
	 */
	public final void setListener(FGInterfaceListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Activates a device using the activation code given
	 * @param activationCode
	 */
	public final void activate(String activationCode) {
		// The activation code is also the user id that ActivationTask stores as fid once the
		// server accepts it.
		new ActivationTask(AuthManager.this, activationCode).execute(new String[]{activationCode});
	}
	
	public final void activateWithLogin(String username, String password) {
		// Waits for the login post on the calling thread. A null id, from any failure, is reported
		// as -1.
		String activationId = requestActivationId(username, password);
		if (activationId != null)
		{
			activate(activationId);
		}
		else
		{
			listener.activateFailed(-1);
		}
	}
	
	/**
	 * Register a new account based on credentials obtained from the server
	 * @param password
	 * @param name
	 * @param fgsUserId
	 */
	public final void registerAccount(String password, String name, String fgsUserId, String verificationCode) {		
		// Password and name go to the task's constructor, while name, user id and verification
		// code are passed as execute arguments.
		new RegisterTask(AuthManager.this, password, name).execute(new String[]{name, fgsUserId, verificationCode});
	}
	
	/**
	 * Synchronize an account
	 * @param fgsUserId
	 * @param password
	 */
	public final void syncAccount(String fgsUserId, String password) {		
		new AccountSyncTask(AuthManager.this).execute(new String[]{fgsUserId, password});
	}
	
	/**
	 * Build signed payload to be sent with login, etc.
	 * @param counter - A counter
	 * @return Returns the counter embedded in a signed payload
	 */
	public final byte[] buildSignedPayload(String counter) {
		// The layout before RSA is: device id bytes, a 4-byte counter, server salt bytes, the
		// first 5 bytes of the decoded user id, then an 8-byte time.
		int cnt;
		try {
			// A non-numeric counter throws NumberFormatException, which ends in the catch and
			// returns null.
			cnt = Integer.parseInt(counter);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.write(AppConstants.deviceId.getBytes());
			dos.writeInt(cnt);
			dos.write(AppConstants.serverSalt.getBytes());
			
			byte[] userHex;
			
			// The default account "-" has no user id of its own, so the decoded activation token
			// is used instead.
			if (FGAccountList.getInstance().getSelectedAccountUid().compareTo("-")==0)
			{
				userHex = Codec.decode(AppConstants.token);
			}
			else
			{
				userHex = Codec.decode(FGAccountList.getInstance().getSelectedAccountUid());
			}
			
			// write with length 5 throws when the decoded id is shorter than 5 bytes, and the
			// method then returns null.
			dos.write(userHex, 0, 5);
			dos.writeLong(CryptoHelper.currentTime());
			
			byte[] encrpted = CryptoHelper.getInstance().rsaEncrypt(AppConstants.publicKey, bos.toByteArray());
			return encrpted;
		} catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

}
