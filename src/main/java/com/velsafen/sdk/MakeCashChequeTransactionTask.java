/*
 * Runs a cash or cheque transaction only after a location check passes. doInBackground calls
 * Helper.checkGeoSetting and, when it returns 0, starts the controller's cash/cheque transaction
 * on the worker thread. The code is then returned so onPostExecute can report any non-zero value
 * to the geo listener on the UI thread.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

public class MakeCashChequeTransactionTask extends AsyncTask<String, Void, Integer> {

	Context						context;
	HashMap<String, String>		payment;
	CashChequeTransactionInterfaceListener	transactionInterfaceListener;
	GeoLocationInterfaceListener geoFencingInterface;

	public MakeCashChequeTransactionTask(Context context,
									CashChequeTransactionInterfaceListener transactionInterfaceListener,
									GeoLocationInterfaceListener geoFencingInterface,
									HashMap<String, String> payment	) {

		this.context					= context;
        this.transactionInterfaceListener  	= transactionInterfaceListener;
        this.geoFencingInterface = geoFencingInterface;
        this.payment					= payment;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(String... params) {
		int messageCode = Helper.checkGeoSetting(context);

		if (messageCode == 0)
            VelsafenController.getInstance().makeCashChequeTransaction(context, transactionInterfaceListener, geoFencingInterface,payment);

		// Logs the geo code whether or not the transaction was started.
		Log.e("CashAndCheque", "message=" + messageCode);
		return messageCode;
	}

	@Override
	protected void onPostExecute(Integer messageCode) {
		if(!(messageCode == 0)){ // Geo restrict
			geoFencingInterface.onReceiveErrorMsg(messageCode);
		}
	}
}
