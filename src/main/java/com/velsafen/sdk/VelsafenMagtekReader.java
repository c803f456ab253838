/*
 * Thin front for a Magtek card reader tied to an Activity. The constructor builds the
 * `ReaderVelsafenMagtek` at once. Listening, connection state, device type and id, opening and
 * release all pass straight through to it.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class VelsafenMagtekReader{
	private VelsafenReaderInterfaceListener callback;
	private ReaderVelsafenMagtek reader;
	private Activity activity;
	private Context context;
	
	public VelsafenMagtekReader(Activity activity, VelsafenReaderInterfaceListener callback, Handler handler){
		this.activity = activity;
		this.callback = callback;
		// Built eagerly, so the other methods can use `reader` without a null check.
		reader = new ReaderVelsafenMagtek(this.activity, this.callback);
	}
	
	public void startSwipeCard(){
	}
	
	public void stopSwipeCard(){
	}
	
	public void registerListen() {		
		reader.registerListen();
	}

	public void stopListen() {
		reader.stopListen();
	}
	
	public void release() {
		reader.release();
	}

	public boolean isConnected() {
		return reader.isDeviceConnected();
	}
	
	public void setDeviceType(int deviceType){
		reader.setDeviceType(deviceType);
	}
	
	public void setDeviceID(String deviceID){
		reader.setDeviceID(deviceID);
	}
	
	public void openDevice(){
		reader.openDevice();
	}
}
