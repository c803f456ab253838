/*
 * Lazily created singleton that reads optional overrides from velsafen.properties in the Velsafen
 * folder of external storage. The file is loaded once, in the constructor, and only when
 * getInstance is first called with enable true. It can also set the geofencing flag in
 * PropertyFileSetting. setUrlConfigurationDefault takes each setting from the file and falls back
 * to the caller's value.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

class StartUpConfiguration{
	public String developerid;
	public String secret;
	public String transactionurl;
	public String authurl;
	public String modulus;
	public String provider;
	public String filename = "velsafen.properties";
	public String filepath = "/Velsafen/";
	static StartUpConfiguration instance;
	Properties props = new Properties();

	private StartUpConfiguration(Context context, boolean disable)
	{
		if(disable == false)
		{
			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + filepath, filename );
			if(f.exists())
	    	{
	    	    try {
	                FileInputStream in = new FileInputStream(f);
	                props.load(in);
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	    	}
			// The current flag value is the default, so a missing key leaves geofencing unchanged.
			boolean orig = PropertyFileSetting.getInstance(null).isGeoFencingEnable;
			PropertyFileSetting.getInstance(null).isGeoFencingEnable = 
					Boolean.parseBoolean(props.getProperty("isGeoFencingEnable", String.valueOf(orig)));
		}
	}

	public void setUrlConfigurationDefault(String devid, String sec, String prov, String transUrl, String auth, String mod)
	{
		developerid = props.getProperty("developerid", devid);
		secret = props.getProperty("secret", sec);
		provider = props.getProperty("provider", prov);
		transactionurl = props.getProperty("transactionurl", transUrl);
		authurl =  props.getProperty("authurl", auth);
		modulus =  props.getProperty("modulus", mod);

		// Checks the caller's argument, not the file value: passing "0" clears authurl even if the
		// file sets one.
		if(auth.equals("0"))
		{
			authurl = null;
		}
	}

	public static StartUpConfiguration getInstance(Context context, boolean enable)
	{

		// Only the first call's enable flag matters; later calls return the existing instance as
		// it is.
		if(instance == null)
		{
			instance = new StartUpConfiguration(context, !enable);
		}

		return instance;
	}
}
