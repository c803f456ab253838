/*
 * Starts a card transaction with the payment map once Helper.checkGeoSetting returns 0, and
 * otherwise reports the code to the geo listener. doInBackground does the check and the controller
 * call on the worker thread. onPostExecute runs on the UI thread and acts only on a non-zero code.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

public class MakeTransactionTask extends AsyncTask<String, Void, Integer> {

	Context						context;
	HashMap<String, String>		payment;
	TransactionInterfaceListener	transactionInterfaceListener;
	GeoLocationInterfaceListener geoFencingInterface;

	public MakeTransactionTask(Context context, 
									TransactionInterfaceListener transactionInterfaceListener,
									GeoLocationInterfaceListener geoFencingInterface,
									HashMap<String, String> payment	) {

		this.context					= context;
		this.transactionInterfaceListener  	= transactionInterfaceListener;
		this.geoFencingInterface            = geoFencingInterface;
		this.payment					= payment;
	}
	
	@Override
	protected void onPreExecute() {
	        
	}

	@Override
	protected Integer doInBackground(String... params) {
		int messageCode = Helper.checkGeoSetting(context);

		// 0 is the only code that lets the transaction proceed.
		if (messageCode == 0)
			VelsafenController.getInstance().makeTransaction(context, transactionInterfaceListener, geoFencingInterface,payment);

		return messageCode;
	}

	@Override
	protected void onPostExecute(Integer messageCode) {
		if(!(messageCode == 0)){ // Geo restrict
			geoFencingInterface.onReceiveErrorMsg(messageCode);
		}
	}
}
