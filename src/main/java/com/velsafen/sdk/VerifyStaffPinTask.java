/*
 * Checks a staff PIN through Vellero on a background thread after a 50 ms pause. The task has no
 * onPostExecute, so the caller must call processWithResult once verification has finished. That
 * method reads the shared VelsafenData: an empty fgs_message reports failure with fgs_error, and
 * any other value reports a pass.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

public class VerifyStaffPinTask extends AsyncTask<String, Void, Void>{
	Context context;
	TransactionInterfaceListener transactionInterfaceListener;
	String pin="";
	
	
	public VerifyStaffPinTask(Context context, TransactionInterfaceListener transactionInterfaceListener, String pin) {
		this.context = context;
		this.transactionInterfaceListener = transactionInterfaceListener;
		this.pin = pin;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			Thread.sleep(50);
			Vellero.getInstance().verifyFgsPin(pin);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void processWithResult(){
		if(VelsafenData.getInstance().fgs_message.equals(""))
			transactionInterfaceListener.onReceiveFailedVerifyFgsPin(VelsafenData.getInstance().fgs_error);
		else
			transactionInterfaceListener.onReceivePassVerifyFgsPin(true);
	}
}
