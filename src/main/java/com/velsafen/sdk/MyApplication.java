/*
 * Keeps a process-wide handle to the Application, recorded in onCreate, and holds the Miura and
 * ST100 reader connection objects so other code can reach them through getInstance.
 */
package com.velsafen.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

public class MyApplication extends Application {
	public Context c;
	private static MyApplication instance;
	public Handler mHandler;
	public ReaderMiura mChatService;
    public ReaderST100 mConnectedService;
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
     
    @Override
    public void onCreate() {
        instance = this;
        c = getApplicationContext();
        super.onCreate();
    }
        
   

    /**
     * Returns the instance recorded by onCreate. If called before that, it constructs a plain
     * object whose c field stays null, because only onCreate sets it.
     */
    public static MyApplication getInstance() {
    	if (instance == null) instance = new MyApplication();
    	return instance;
    }
    
    
    /**
     * Passes the listener straight to the stored Miura reader, so setBluetoothConnectedThread must
     * have supplied one first or this throws a NullPointerException.
     */
    public void setCallback(MiuraInterfaceListener callback)    {
    	mChatService.setCallback(callback);
    }
    
    public void setSerialCallback(SerialInterfaceListener callback) {
    	mConnectedService.setSerialCallback(callback);
    }
    
    public ReaderMiura getMiuraConnectedThread()    { return mChatService; }
    public ReaderST100 getVelsafenConnectedThread() { return mConnectedService; }
    public void setBluetoothConnectedThread(ReaderMiura conn)   { mChatService = conn; }
    public void setVelsafenConnectedThread(ReaderST100 conn)  { mConnectedService = conn; }
    /**
     * Both status methods return getState of the stored connection, and likewise need that
     * connection set beforehand.
     */
    public int getBluetoothConnectionStatus() { return mChatService.getState(); }
    public int getVelsafenConnectionStatus() { return mConnectedService.getState(); }
    
    

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
