/*
 * Stands between a caller and the operation it was built with: a transaction, a geolocation, a
 * settlement, a device link or a network task. Each constructor records that operation and the
 * listener to notify. The background step only reads the shared VelsafenData singleton.
 * onPostExecute then either reports a failed check to the matching listener or starts the
 * operation. When SettingSDK reports a merchant code, both failure checks are skipped.
 */
package com.velsafen.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Reads VelsafenData's fgs_message and, in onPostExecute, either reports a failed PIN check to the
 * listener matching the task or runs that task.
 */
class VerifyFgs extends AsyncTask<String, Integer, String> {
	private Context context;
	private ProgressDialog dialog;
	private TransactionInterfaceListener transactionCallback;
	private SettlementInterfaceListener settlementCallback;
	private LinkDeviceInterfaceListener linkDeviceCallback;
	private NetworkTaskInterfaceListener networkTaskCallback;
	private String fgs_pin;
	private Transaction transaction;
	private Settlement settlement;
	private LinkDevice linkDevice;
	private NetworkTask networkTask;
	private GeoLocation geoLocation;
	
	/**
	 * With no operation set, a passing check ends in
	 * transactionCallback.onReceivePassVerifyFgsPin(true).
	 */
	public VerifyFgs(Context context, TransactionInterfaceListener callback,String fgs_pin) {
		this.context = context;
		this.transactionCallback=callback;
		transaction = null;
		this.fgs_pin=fgs_pin;
		geoLocation = null;
	}
	
	public VerifyFgs(Context context, TransactionInterfaceListener callback,Transaction transaction,String fgs_pin) {
		this.context = context;
		this.transactionCallback=callback;
		this.transaction = transaction;
		this.fgs_pin=fgs_pin;
		geoLocation = null;
	}
	
	public VerifyFgs(Context context, TransactionInterfaceListener callback,GeoLocation geoLocation,String fgs_pin) {
		this.context = context;
		this.transactionCallback=callback;
		this.geoLocation = geoLocation;
		this.fgs_pin=fgs_pin;
		transaction = null;
	}
	
	/**
	 * transactionCallback stays null here. So every branch reached with a settlement either uses
	 * settlementCallback or runs the settlement itself.
	 */
	public VerifyFgs(Context context, SettlementInterfaceListener callback, Settlement settlement, String fgs_pin) {
		this.context = context;
		this.settlementCallback = callback;
		geoLocation = null;
		this.fgs_pin = fgs_pin;
		transaction = null;
		this.settlement = settlement;
	}
	
	public VerifyFgs(Context context, LinkDeviceInterfaceListener callback, LinkDevice linkDevice, String fgs_pin) {
		this.context = context;
		this.linkDeviceCallback = callback;
		geoLocation = null;
		transaction = null;
		this.fgs_pin = fgs_pin;
		this.linkDevice = linkDevice;
	}
	
	/**
	 * Only this constructor sets networkTaskCallback, which the networkTask branches of both
	 * failure paths call.
	 */
	public VerifyFgs(Context context, NetworkTaskInterfaceListener callback, GeoLocation geoLocation, NetworkTask networkTask, String fgs_pin) {
		this.context = context;
		this.networkTaskCallback = callback;
		this.geoLocation = geoLocation;
		this.fgs_pin = fgs_pin;
		this.networkTask = networkTask;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		// Only reads the current fgs_message from the VelsafenData singleton; nothing is computed
		// off the main thread.
		String fgs_message=VelsafenData.getInstance().fgs_message;
		return fgs_message;
		
	}

	@Override
	protected void onPostExecute(String result) {
		// In merchant-code mode, both failure checks are skipped and control goes straight to
		// starting the operation.
		if(!SettingSDK.getInstance(context).isMerchantCode()) {
			// A blank result or 2222712 counts as failure and is reported with VelsafenData's
			// fgs_error. With an ibank reader, the card check thread is resumed first.
			if (result.trim().equals("") || result.trim().equalsIgnoreCase("2222712")){
				if(GlobalVariable.readerSelect.equals("ibank")){
					VelsafenController.getInstance().getUSBReceiver().cr.continueCheckCardThread();
				}
				int fgsError = VelsafenData.getInstance().fgs_error;
				// Even on failure, a settlement still runs when VelsafenInterface reports a
				// merchant code. Otherwise the failure goes to the listener of whichever operation
				// is set. transactionCallback covers the transaction, the geolocation and the
				// no-operation cases.
				if(settlement != null && !VelsafenInterface.getInstance().isMerchantCode(context)) {
					settlementCallback.onReceiveFailedVerifyFgsPin(fgsError);
				}
				else if (settlement != null && VelsafenInterface.getInstance().isMerchantCode(context)) {
					settlement.execute();
				}
				else if (linkDevice != null){
					linkDeviceCallback.onReceiveFailedVerifyFgsPin(fgsError);
				}
				else if(networkTask != null) {
					networkTaskCallback.onReceiveFailedVerifyFgsPin(fgsError);
				}
				else {
					transactionCallback.onReceiveFailedVerifyFgsPin(fgsError);
				}
				return;
			}
			else if (result.trim().equals("-1")){
				// A result of -1 fails the same way, with three differences: it passes -1 instead
				// of fgs_error, it does not resume the ibank card thread, and it makes no
				// merchant-code exception for settlements.
				if (settlement != null){
					settlementCallback.onReceiveFailedVerifyFgsPin(-1);
				}
				else if (linkDevice != null){
					linkDeviceCallback.onReceiveFailedVerifyFgsPin(-1);
				}
				else if(networkTask != null) {
					networkTaskCallback.onReceiveFailedVerifyFgsPin(-1);
				}
				else {
					transactionCallback.onReceiveFailedVerifyFgsPin(-1);
				}
				return;
			}
		}
		
		// Reached only on success or in merchant-code mode. The value read earlier is written back
		// before the task starts, replacing anything stored in the meantime.
		VelsafenData.getInstance().fgs_message=result;
		// Checked in this order. The networkTask constructor also sets geoLocation, so a non-null
		// geoLocation runs instead of networkTask, and GeoLocation then sends through that task.
		if (transaction != null)
			Helper.executeTask(transaction);
		else if(geoLocation != null) 
			Helper.executeTask(geoLocation);
		else if(settlement != null)
			Helper.executeTask(settlement);
		else if (linkDevice != null)
			Helper.executeTask(linkDevice);
		else if(networkTask != null)
			Helper.executeTask(networkTask);
		else
			transactionCallback.onReceivePassVerifyFgsPin(true);
	}
}
