/*
 * Chooses one card-reader backend from a setting string and routes calls to it. The constructor
 * creates at most one backend: Unimag, the BBPOS EMV controller with its listener, Magtek, or
 * GoldenSeed. Lifecycle methods take a reader name and act only when that name matches and the
 * field exists. EMV methods go straight to the BBPOS controller or listener. Callers should pass
 * the name used at construction, and call BBPOS-only or Magtek-only methods only on an instance
 * built for that reader, because the other fields stay null.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.bbpos.emvswipe.EmvSwipeController;
import com.magtek.mobile.android.scra.MTSCRAException;

import java.io.FileInputStream;

public class VelsafenReader {
	private String currency;
	private VelsafenReaderInterfaceListener callback;
	private Context context;
	
	private ReaderVelsafenUnimag reader;
	private ReaderVelsafenMagtek magtek;
	private ReaderVelsafenGoldenSeed gsreader;
	/**
	 * Matched case-sensitively except `"goldenseed"`, which ignores case; any other value falls
	 * back to Unimag.
	 */
	private String readerSetting;
	
	//BBPOS EMV
	private EmvSwipeController emvSwipeController;
	private MyEmvSwipeControllerListener listener;

	public VelsafenReader (Context context, VelsafenReaderInterfaceListener callback, String readerSetting){
		this.context = context;
		this.callback = callback;
		this.readerSetting = readerSetting;
		
		if(this.readerSetting.equals("unimag")){
			this.reader = new ReaderVelsafenUnimag(this.context, this.callback);
		} else if(this.readerSetting.equals("bbpos")){
			listener = new MyEmvSwipeControllerListener(this.context, this.callback, this);
			emvSwipeController = EmvSwipeController.getInstance(this.context, listener);
			// The controller is created with the listener, so the listener can only receive the
			// controller afterwards; it also holds this wrapper.
			listener.setController(emvSwipeController);
		} else if(this.readerSetting.equals("magtek")){
			try {
				this.magtek = new ReaderVelsafenMagtek(this.context, this.callback);
			} catch (MTSCRAException e) {
				e.printStackTrace();
			}
		} else if(this.readerSetting.equalsIgnoreCase("goldenseed")){
			this.gsreader = new ReaderVelsafenGoldenSeed(this.context, this.callback);
		} else{
			//default
			this.reader = new ReaderVelsafenUnimag(this.context, this.callback);
		}
	}
	
	/**
	 * Unimag, BBPOS and GoldenSeed start only if `GlobalVariable.readerSupportList` contains their
	 * name; Magtek is not checked against that list.
	 */
	public void registerListen(String reader) {
		if(reader.equals("unimag")){
			if(GlobalVariable.readerSupportList.contains("unimag"))
				this.reader.registerListen();
		} else if(reader.equals("bbpos")){
			if(GlobalVariable.readerSupportList.contains("bbpos")){
				emvSwipeController.startAudio();
				emvSwipeController.setDetectDeviceChange(true);
				try 
				{ 
					// Reads `settings.txt` from app-private storage one byte per char and passes
					// it as the auto-config. If the file is missing or a read fails, the exception
					// is swallowed, so neither `setAutoConfig` nor the toast runs, while audio
					// stays started.
					FileInputStream fIn = context.openFileInput("settings.txt"); 
					String conc = ""; 
					int read;
					while( (read = fIn.read()) != -1 ) 
					{ 
						conc += (char) read; 
					}
					fIn.close();
					emvSwipeController.setAutoConfig(new String(conc)); 
					Toast.makeText(context, "Setting Config", Toast.LENGTH_LONG).show(); 
			    } 
			    catch (Exception e) { 
			        e.getMessage(); 
			    } 
			}
		} else if(reader.equals("magtek")){
			this.magtek.registerListen();
		} else if (reader.equals("goldenseed")) {
			if(GlobalVariable.readerSupportList.contains("goldenseed"))
				this.gsreader.startCallStateService();
		}
	}

	public void stopListen(String reader) {
		if(reader.equals("unimag")){
			if(this.reader != null)
				this.reader.stopListen();
		} else if(reader.equals("bbpos")){
			if(emvSwipeController != null)
				emvSwipeController.stopAudio();
		} else if(reader.equals("magtek")){
			magtek.stopListen();
		} else if(reader.equals("goldenseed")) {
			if(this.gsreader != null)
				this.gsreader.endCallStateService();
		}
	}
	
	/**
	 * There is no BBPOS branch, so `release("bbpos")` does nothing; any exception from the Magtek
	 * release is ignored.
	 */
	public void release(String reader) {
		if(this.reader != null && reader.equals("unimag")){
			this.reader.release();
		}
		if(magtek != null && reader.equals("magtek")){
			try{
				magtek.release();
			} catch(Exception e){}
		}
		if(this.gsreader != null && reader.equals("goldenseed")){
			this.gsreader.release();
		}
	}

	public void stopSwipeCard(String reader){
		if(this.reader != null && reader.equals("unimag")){
			this.reader.stopSwipeCard();
		}else if(this.gsreader != null && reader.equals("goldenseed")){
			this.gsreader.stopSwipeCard();
		}else if(this.emvSwipeController != null && reader.equals("bbpos")){
			this.emvSwipeController.cancelCheckCard();
		}
	}
	
	/**
	 * Only Unimag and GoldenSeed are handled here; BBPOS card reading starts through `checkCard`.
	 */
	public void startSwipeCard(String reader){
		if(this.reader != null && reader.equals("unimag")){
			this.reader.startSwipeCard();
		} else if(this.gsreader != null && reader.equals("goldenseed")){
			this.gsreader.startSwipeCard();
		}
	}
	


	/**
	 * Magtek-only, like `setDeviceType`, `setDeviceID` and `openDevice`: the instance must have
	 * been built with `"magtek"`.
	 */
	public boolean isConnected() {
		return magtek.isDeviceConnected();
	}
	
	public void setDeviceType(int deviceType){
		magtek.setDeviceType(deviceType);
	}
	
	public void setDeviceID(String deviceID){
		magtek.setDeviceID(deviceID);
	}
	
	public void checkCard(String readerType) {
		if(readerType.equals("bbpos")){
			emvSwipeController.checkCard();
		}
	}

	public void startEmv(String transactionType) {
		listener.startEmv(transactionType);
	}
	
	public void sendTerminalTime(String terminalTime) {
		emvSwipeController.sendTerminalTime(terminalTime);
	}

	public void setAmount(String amount , String cashbackAmount, int transactionType, EmvSwipeController.TransactionType transact) {
		EmvSwipeController.TransactionType type = transact;
		// Cashback decides the type. Dots, commas, spaces and apostrophes are stripped and the
		// rest is parsed. `"1,000.50"` becomes `"100050"`, which is above zero, so the type
		// switches to CASHBACK. `"0.00"` becomes `"000"`, which is zero, so `transact` is kept.
		// Any other character makes `Long.parseLong` throw `NumberFormatException`.
		if (!TextUtils.isEmpty(cashbackAmount)) {
			String processedString = cashbackAmount.replace(".", "");
			processedString = processedString.replace(",", "");
			processedString = processedString.replace(" ", "");
			processedString = processedString.replace("'", "");

			if (Long.parseLong(processedString) > 0) {
				type = EmvSwipeController.TransactionType.CASHBACK;
			}

		} else {
			cashbackAmount = "0";
		}

		// The original `cashbackAmount` is sent with its separators, not `processedString`, and
		// `transactionType` goes as its decimal string.
		emvSwipeController.setAmount(amount, cashbackAmount, String.valueOf(transactionType), type);
	}
	
	/**
	 * Differs from the overload above by its String third parameter, and hands status, message and
	 * transaction code to the listener instead of the controller.
	 */
	public void setAmount(String status , String message, String trxnCode, EmvSwipeController.TransactionType transact) {
		listener.setAmount(status, message, trxnCode, transact);
	}

	public void selectApplication(int index) {
		emvSwipeController.selectApplication(index);
	}
	
	public void sendFinalConfirm(boolean req){
		emvSwipeController.sendFinalConfirmResult(req);
	}

	public void sendPinEntryResult(String pinBlock) {
		emvSwipeController.sendPinEntryResult(pinBlock);
	}

	public void bypassPinEntry() {
		emvSwipeController.bypassPinEntry();
	}

	public void cancelPinEntry(){
		emvSwipeController.cancelPinEntry();
	}

	public void sendServerConnectivity(boolean status){
		emvSwipeController.sendServerConnectivity(status);
	}

	/**
	 * Sends a raw hex result directly to the controller, whereas `sendOnlineProcessingResult`
	 * gives the listener the response with an encrypted key and check value.
	 */
	public void sendOnlineProcessResult(String hexStr) {
		emvSwipeController.sendOnlineProcessResult(hexStr);
	}
	
	public void sendOnlineProcessingResult(String response, String encryptedAESKey, String keyCheckValue){
		listener.sendOnlineProcessingResult(response, encryptedAESKey, keyCheckValue);
	}

	public void resetEmvSwipeController(){
		emvSwipeController.resetEmvSwipeController();
	}

	public void getDeviceInfo(){
		if(emvSwipeController != null)
			emvSwipeController.getDeviceInfo();
	}

	public void openDevice(){
		magtek.openDevice();
	}
	
	/**
	 * Powers the chip card on for direct APDU exchange; `finishLvlOneTrans` powers it off.
	 */
	public void startEmvLevelOne(){
		emvSwipeController.powerOnIcc();
	}
	
	public void sendAPDUSecCommand(String apdu){
		// Uses the controller's PKCS#7-padding send variant.
		emvSwipeController.sendApduWithPkcs7Padding(apdu);
	}
	
	public void finishLvlOneTrans(){
		emvSwipeController.powerOffIcc();
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void startAutoconfig() {
		emvSwipeController.startAutoConfig();
	}

	public void cancelAutoConfig() {
		emvSwipeController.cancelAutoConfig();
	}
}
