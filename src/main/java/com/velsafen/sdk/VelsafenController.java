/*
 * Singleton that starts SDK tasks and routes their results back to the app. An operation that
 * needs a staff or FGS PIN check first records its pending step in fgsAction and keeps its task in
 * a field; onReceiveVerifyPinResult then runs the stored task chosen by that action. Merchant,
 * user and device requests put their listener in the single callback field, and the matching
 * onReturn method forwards the reply to it, so a new request replaces the listener of one still
 * running. Login handling parses the server reply into GlobalVariable settings used by later
 * requests.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/***************************************************
 * 
 * to control the flow of task
 * 
 ****************************************************/
class VelsafenController {
	
	private static VelsafenController instance = null;
	private InitializeDeveloperInterfaceListener developerInterfaceListener=null;
	private ActivationInterfaceListener activationListener;
	/**
	 * Set only by verifyActivationCode; the settlement, PIN and transaction paths that pass it to
	 * tasks get null until then.
	 */
	private Activity activity;
	private String activation_code;
	/**
	 * Pending step to resume in onReceiveVerifyPinResult; each PIN-gated entry point overwrites
	 * it.
	 */
	protected FgsAction fgsAction;
	
	private MakeEmvTransactionTask makeEmvTransactionTask=null;
	
	private MakeTransactionTask makeTransactionTask=null;
	private VerifyStaffPinTask verifyStaffPinTask = null;
	private LinkDevice linkDeviceTask=null;
	private VerifyFgs verifyFGS=null;
	private mUsbReceiver usbreceiver=null;
	
	private VelsafenReader velsafenReader=null;
	
	private CheckMerchantPin checkMerchantPinTask=null;
	private CheckAutoSettlement checkAutoSettlementTask = null;
	private Settlement settlementTask = null;
	private VelsafenInterfaceListener callback = null;
	private MakeCashChequeTransactionTask makeCashChequeTransactionTask = null;
	/**
	 * One value for each PIN-gated flow handled in onReceiveVerifyPinResult.
	 */
	public enum FgsAction {
		LinkDevice,NonEmv,Emv,Settle,staffPin,VerifyPin,CheckMerchantPin
	}
	private VelsafenController() 
	{
		
	}
	/**
	 * Lazily created; every caller shares this one instance along with its pending action, tasks
	 * and callback.
	 */
	public static VelsafenController getInstance() 
	{
		if (instance == null) {
			instance = new VelsafenController();
		} 
		return instance;
	}
	public void initFGS(){
	}
	public void makeSettlement(VerifyFgs verifyFGS, String staffpin)
	{
		this.verifyFGS=verifyFGS;
		fgsAction=FgsAction.Settle;
		VelsafenInterface velsafenInterface= VelsafenInterface.getInstance();
		// With a merchant code the PIN step is skipped and the stored VerifyFgs runs at once.
		// Otherwise the staff PIN is verified first, and the Settle action later resumes through
		// ExecuteSettlementTask.
		if(velsafenInterface.isMerchantCode(activity))
		{
			ExecuteSettlementTask();
		}
		else
		{
			VerifyStaffPinTask verifyStaffPinTask =new VerifyStaffPinTask(activity, null,staffpin);
			Helper.executeTask(verifyStaffPinTask);
		}
		
	}
	public void verifyFgsPin(VerifyFgs verifyFGS, String staffpin)
	{
		// Like makeSettlement, but it always verifies the staff PIN first, even when a merchant
		// code is in use.
		this.verifyFGS=verifyFGS;
		fgsAction=FgsAction.VerifyPin;
		VerifyStaffPinTask verifyStaffPinTask =new VerifyStaffPinTask(activity, null,staffpin);
		Helper.executeTask(verifyStaffPinTask);
	}
	public void LinkDevice(Activity activity, LinkDeviceInterfaceListener linkdeviceListener, HashMap<String, String> params)
	{
		linkDeviceTask = new LinkDevice(activity, linkdeviceListener, params);
		fgsAction=FgsAction.LinkDevice;
		// A missing staff_pin key gives an empty PIN, which is still passed on for verification.
		String staffpin = "";
		if(params.containsKey("staff_pin")){
			staffpin = params.get("staff_pin");
		}
		// verifyFGS carries the link-device task and runs after the staff PIN check through
		// ExecuteLinkDevice.
		verifyFGS = new VerifyFgs(activity, linkdeviceListener, linkDeviceTask, staffpin);
		VerifyStaffPinTask verifyStaffPinTask =new VerifyStaffPinTask(activity,null,staffpin);
		Helper.executeTask(verifyStaffPinTask);
	}

	/**
	 * ExecuteVerifyPinResult, ExecuteSettlementTask and ExecuteLinkDevice all run the same stored
	 * verifyFGS; they differ only in which action led here.
	 */
	public void ExecuteVerifyPinResult(){
		Helper.executeTask(verifyFGS);
	}
	public void ExecuteSettlementTask(){
		Helper.executeTask(verifyFGS);
	}
	public void ExecuteLinkDevice(){
		Helper.executeTask(verifyFGS);
	}
	
	//////////////////////////////Activation
	public void verifyActivationCode(Activity a, ActivationInterfaceListener listener,String AC) {
		// The activity and code are kept so afterFirstVerification can build its follow-up task;
		// the code is upper-cased when sent but stored as given.
		activationListener = listener;
		activity = a;
		activation_code = AC;
		Activation activationCode = new Activation(a, listener);
	    activationCode.execute(new String[]{AC.toUpperCase()});
		
		
	}
	public void afterFirstVerification(boolean isSuccess)
	{
		// Reuses the activity and code saved by verifyActivationCode, so that call must come
		// first.
		AfterVerifyActivation afterVerifyActivation = new AfterVerifyActivation(activity,activation_code,isSuccess);
	   Helper.executeTask(afterVerifyActivation);
	}
	public void receiveActivationResponse(HashMap<String, String> data) {
		// Forwards the activation reply to the listener saved by verifyActivationCode.
		activationListener.onReceiveActivationResponse(data);
	}
	
	//////////////////////////Simple Login
	public void initializeWithDeveloperID(Context context, String developerid,
			String developerPassword, String provider,
			InitializeDeveloperInterfaceListener response,
			String transactionUrl, String modulus) {
		// The hashed password is the md5 of the password followed by a fixed prefix and the
		// provider name.
		developerInterfaceListener = response;
		String password_md5 = "YOUR_DEVELOPER_PASSWORD_SALT" + provider;  		
		String developerPassword_md5 = Helper.md5(developerPassword + password_md5);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("task", "login"));
		nameValuePairs.add(new BasicNameValuePair("developer_id", developerid));
		nameValuePairs.add(new BasicNameValuePair("provider_name", provider));

		SettingSDK setting = SettingSDK.getInstance(context);
		String loginResponse = setting.getLoginResponse();

		InitializeDeveloper initDeveloper = new InitializeDeveloper(context, nameValuePairs, developerPassword_md5, response, transactionUrl, developerid,provider, modulus);

		// A cached login reply is applied at once and the listener is told 0, yet the login task
		// below runs in either case.
		if (!TextUtils.isEmpty(loginResponse)) {
			processLoginResponse(loginResponse, transactionUrl);
			response.onReceiveLoginServerResponse(0);
		}

		Helper.executeTask(initDeveloper);
	}

	/**
	 * Copies a query-string login reply into GlobalVariable. Example: transactionUrl "X/" gives
	 * serviceUrl "X/services.aspx", so the URL must carry its own trailing separator.
	 */
	private void processLoginResponse(String source, String transactionUrl) {
		HashMap<String, String> data = Helper.queryToPair(source);
		GlobalVariable.fgsSdkLogin = data.get("login_4gs");
		GlobalVariable.fgsSdkPasword = data.get("password_4gs");
		// refund_enable changes only when the key is present; "1" after trimming enables refunds
		// and any other value disables them.
		if(!TextUtils.isEmpty(data.get("refund")))
			GlobalVariable.refund_enable = data.get("refund").trim().equals("1");
		
		GlobalVariable.serverUrl = transactionUrl;
		GlobalVariable.serviceUrl = transactionUrl + "services.aspx";


		String kernel = data.get("kernel");

		if (!TextUtils.isEmpty(kernel)){
			// kernel holds an address and a port separated by a colon, so "a:b" gives address "a"
			// and port "b".
			String temp[] = data.get("kernel").split(":");
			GlobalVariable.kernelAddress = temp[0];
			GlobalVariable.kernelPort = temp[1];
		}

		// A missing or empty card_present_void defaults to "1".
		if (!TextUtils.isEmpty(data.get("card_present_void")))
			GlobalVariable.card_present_void = data.get("card_present_void");
		else
			GlobalVariable.card_present_void = "1";

		if (!TextUtils.isEmpty(data.get("reader"))){
			String data_reader = data.get("reader"); 
			// Spaces are removed before splitting, so " miura, x" becomes [miura, x] and sets
			// isEmv true; with no reader key, readerSupportList and isEmv keep their earlier
			// values.
			String[] readerList = data_reader.replace(" ", "").split(",");
			GlobalVariable.readerSupportList = new ArrayList<String>(Arrays.asList(readerList));
			if(GlobalVariable.readerSupportList.contains("ibank") || GlobalVariable.readerSupportList.contains("miura") || GlobalVariable.readerSupportList.contains("bbpos") || GlobalVariable.readerSupportList.contains("st100"))
				GlobalVariable.isEmv = true;
			else
				GlobalVariable.isEmv = false;
		}
	}

	public void initializeWithDeveloperIDWithLogin(Context context,
			String developerid, String developerPassword, String provider,
			InitializeDeveloperInterfaceListener response) {
		developerInterfaceListener = response;
		
		// Uses the same password hashing as initializeWithDeveloperID, but adds no task=login pair
		// and uses no cached reply.
		String password_md5 = "YOUR_DEVELOPER_PASSWORD_SALT" + provider;  		
		String developerPassword_md5 = Helper.md5(developerPassword + password_md5);
		// post to support validate developerid and provider
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("developer_id", developerid));
		nameValuePairs.add(new BasicNameValuePair("provider_name", provider));
		InitializeDeveloperWithLogin initDeveloper = new InitializeDeveloperWithLogin(context, nameValuePairs, developerPassword_md5,response);
		Helper.executeTask(initDeveloper);
	}
	public void receiveLoginServerResponse(boolean isSuccess) {
		// A failed login is not forwarded; only true reaches the listener.
		if(isSuccess){
			developerInterfaceListener.onReceiveFGSLoginServerResponse(isSuccess);
		}
	}
	public void onReceiveVerifyPinResult() {
		
		
			// Dispatches on the action recorded by the entry point that started the PIN check; the
			// task stored for that action must already be set.
			switch(fgsAction){
			case Emv:
				Helper.executeTask(makeEmvTransactionTask);
				break;
			case NonEmv:
				Helper.executeTask(makeTransactionTask);
				break;
			case LinkDevice:
				ExecuteLinkDevice();
				break;
			case Settle:
				ExecuteSettlementTask();
				break;
			case staffPin:
				verifyStaffPinTask.processWithResult();
				break;
			case VerifyPin:
				ExecuteVerifyPinResult();
				break;
			case CheckMerchantPin:
				ExecuteCheckMerchantPinTask();
				break;
			}
		
		
	}

	private void ExecuteCheckMerchantPinTask() {
		
		// An empty FGS message is reported as an invalid staff PIN instead of running the check.
		if (VelsafenData.getInstance().fgs_message.equals("")){
			callback.onReceiveCheckMerchantResult(" ", "Please enter valid Staff PIN");
    	}
    	else {
    		// Started with execute() directly, not through Helper.executeTask.
    		checkMerchantPinTask.execute();
    	}
		
	}
	
	//////////////////////////////////Making transaction
	public void makeEmvTransaction(Context context,NetworkTaskInterfaceListener networkTaskInterfaceListener,GeoLocationInterfaceListener linkdeviceListener, String pinLocation, String pin )
	{

		NetworkTask networkTask;
		VerifyFgs verify = null;
		VelsafenInterface velsafenInterface = VelsafenInterface.getInstance();
		networkTask = velsafenInterface.NetworkTask(context, networkTaskInterfaceListener);

		//create Geolocation
		GeoLocation geoLoc = new GeoLocation(context,networkTask,pinLocation);
		//create verifyfgs 
		String deviceid =SettingSDK.getInstance(context).getDeviceID();
		// Device ID "0" means there is no FGS step, so geolocation runs at once. Otherwise
		// VerifyFgs runs first and carries the geolocation and network tasks.
		if(deviceid.equalsIgnoreCase("0"))
		{
			Helper.executeTask(geoLoc);	
		}
		else
		{
			verify = new VerifyFgs(context,networkTaskInterfaceListener, geoLoc, networkTask, pin);
			Helper.executeTask(verify);
		}
	}

	public boolean makeTransaction(Context context,TransactionInterfaceListener transInterfaceListener,GeoLocationInterfaceListener geoLocationInterfaceListener,HashMap<String, String> params)
	{
		
		TransactionInterfaceListener velsafenListener = transInterfaceListener;

		GeoLocation geo=null;
		Transaction transaction = null;
		VerifyFgs verify=null;
		String devid = "";

		// Returns false for a command outside validCommand, and for void or refund without
		// query_transaction_ref; true means a task was started.
		if(GlobalVariable.validCommand.contains(params.get("command")))
		{
			if((params.get("command").equals("void") || params.get("command").equals("refund")) && !params.containsKey("query_transaction_ref") ){
				return false;
			}else{


			// Writes into the caller's map, so the caller sees the country code after the call.
			params.put("geo_country_code", VelsafenData.getInstance().geo_country_code);
			transaction = new Transaction(context, velsafenListener, params);

			SettingSDK setting = SettingSDK.getInstance(context);
			// With location OFF there is no geolocation step, and the transaction becomes the next
			// task.
			if(setting.getLocationOption() != MerchantSettings.OPTION.OFF)
				geo = new GeoLocation(context, transaction);

			devid = setting.getDeviceID();

			//if deviceid is not 0 , means it is need to be FGS device 
			if(!devid.equalsIgnoreCase("0"))
			{
				if(geo == null)
					verify = new VerifyFgs(context, velsafenListener, transaction,"");
				else
					verify = new VerifyFgs(context, velsafenListener, geo,"");

				Helper.executeTask(verify);
			}
			else
			{
				// On a non-FGS device, start with geolocation when it exists, or else with the
				// transaction itself.
				if(geo == null)
					Helper.executeTask(transaction);
				else
					Helper.executeTask(geo);
			}

			return true;
			}
		}

		else
		{
			return false;
		}
	}
	
	
	public boolean makeCashChequeTransaction(Context context,CashChequeTransactionInterfaceListener cashChequeTransInterfaceListener,GeoLocationInterfaceListener geoLocationInterfaceListener,HashMap<String, String> params)
	{
		
		CashChequeTransactionInterfaceListener velsafenListener = cashChequeTransInterfaceListener;

		GeoLocation geo=null;
		CashChequeTransaction cashChequeTransaction = null;
		
		// The command check is only logged here; unlike makeTransaction, no command is rejected
		// and the method returns true.
		Log.e("CashAndCheque", "makeCashChequeTransaction="+GlobalVariable.validCommand.contains(params.get("command")));
		
		{
			params.put("geo_country_code", VelsafenData.getInstance().geo_country_code);
			cashChequeTransaction = new CashChequeTransaction(context, velsafenListener, params);

			SettingSDK setting = SettingSDK.getInstance(context);
			if(setting.getLocationOption() != MerchantSettings.OPTION.OFF)
				geo = new GeoLocation(context, cashChequeTransaction);

				if(geo == null)
					Helper.executeTask(cashChequeTransaction);
				else
					Helper.executeTask(geo);
			

			return true;
			
		}

		
	}
	
	
	
	public void makeTransaction(MakeEmvTransactionTask transaction,String pin )
	{	
		// The task is stored and fgsAction set before any PIN check so that
		// onReceiveVerifyPinResult can start it later. It runs at once with a merchant code or
		// when isVerifyPinDone is already set.
		makeEmvTransactionTask = transaction;
		fgsAction=FgsAction.Emv;
		VelsafenInterface velsafenInterface= VelsafenInterface.getInstance();
		if(velsafenInterface.isMerchantCode(activity) || GlobalVariable.isVerifyPinDone)
		{
		Helper.executeTask(makeEmvTransactionTask);
		}
		else{
			VerifyStaffPinTask verifyStaffPinTask = new VerifyStaffPinTask(activity, null,pin);
			Helper.executeTask(verifyStaffPinTask);
		}
	} 
	
	public void makeTransaction(MakeTransactionTask transaction,String pin )
	{	
		
		// Same flow as the EMV overload, using makeTransactionTask and the NonEmv action.
		makeTransactionTask = transaction;
		
		fgsAction=FgsAction.NonEmv;
		VelsafenInterface velsafenInterface= VelsafenInterface.getInstance();
		if(velsafenInterface.isMerchantCode(activity) || GlobalVariable.isVerifyPinDone)
		{
			Helper.executeTask(makeTransactionTask);
		}
		else{
			VerifyStaffPinTask verifyStaffPinTask = new VerifyStaffPinTask(activity, null,pin);
			Helper.executeTask(verifyStaffPinTask);
		}
	} 
	
	
	public void makeCashChequeTransaction(MakeCashChequeTransactionTask transaction)
	{	
		// Runs the task directly, with no PIN check and no change to fgsAction.
		Log.e("CashAndCheque","makeCashChequeTransaction");
		Helper.executeTask(transaction);
	} 
	
	public void executeTransaction(VerifyStaffPinTask task)
	{
		// For the staffPin action, onReceiveVerifyPinResult calls processWithResult on this same
		// task instead of starting a new one.
		verifyStaffPinTask =task;
		fgsAction=FgsAction.staffPin;
		Helper.executeTask(verifyStaffPinTask);
	}
	
	
	
	
	//////////////////USBReceiver
	
	
	public void setUSBReceiver(mUsbReceiver usbReceiver)
	{
		usbreceiver = usbReceiver;
	}
		
	public mUsbReceiver getUSBReceiver()
	{
		return usbreceiver;
	}
	/////////////////////////VelsafenReader
	public void setVelsafenReader(VelsafenReader velsafenR)
	{
		velsafenReader = velsafenR;
	}
	public VelsafenReader getVelsafenReader()
	{
		return velsafenReader;
	}
	
	
	public void checkMerchantPin(Context context, VelsafenInterfaceListener velsafenListener,HashMap<String, String> params) {
		
		checkMerchantPinTask = new CheckMerchantPin(context,params);
		// With a staff PIN, the PIN is verified first and the CheckMerchantPin action later runs
		// the stored task through ExecuteCheckMerchantPinTask; without one, the check runs at
		// once.
		if (!TextUtils.isEmpty(params.get("staff_pin")))
		{
			fgsAction= FgsAction.CheckMerchantPin;
			callback = velsafenListener;
			Vellero.getInstance().verifyFgsPin(params.get("staff_pin"));
			
		}
		else{
		callback = velsafenListener;
		Helper.executeTask(checkMerchantPinTask);
		}
	}
	public void onReturnCheckMerchantResult(String responseCode,String responseMessage)
	{
		// Forwards to whichever listener the most recent request stored in callback.
		callback.onReceiveCheckMerchantResult(responseCode, responseMessage);
	}
	
	/////////////// merchant user related
	
	
	public void getUserList(VelsafenInterfaceListener velsafenListener,GetUserList getUserList) {
		
		// Each request below overwrites callback before starting its task, and the matching
		// onReturn method reads it, so overlapping requests report to the newest listener.
		callback = velsafenListener;
		getUserList.execute();
	}
	
	public void onReturnGetUserList(String responseCode, String responseMessage, ArrayList<UserInfo> userInfoList)
	{
		callback.onReceiveUserList(responseCode, responseMessage, userInfoList);
	}
	

	public void getUsersLinkedWithDevice(VelsafenInterfaceListener velsafenListener,GetUsersLinkedWithDevice getUsersLinkedWithDevice) {
		
		callback = velsafenListener;
		getUsersLinkedWithDevice.execute();
	}
	
	
	public void getLinkedUserList(VelsafenInterfaceListener velsafenListener,GetLinkedUserList getLinkedUserList) {
		
		callback = velsafenListener;
		getLinkedUserList.execute();
	}
	
	
	public void getUserDetail(VelsafenInterfaceListener velsafenListener,GetUserDetail getUserDetail) {
		
		callback = velsafenListener;
		getUserDetail.execute();
	}
	
	public void onReturnGetLinkedUserList(String responseCode, String responseMessage, ArrayList<String> usernameList)
	{
		callback.onReceiveLinkedUserList(responseCode, responseMessage, usernameList);
	}
	public void onReturnGetUserDetail(String responseCode, String responseMessage, UserInfo userInfoDetail)
	{
		callback.onReceiveUserDetail(responseCode, responseMessage, userInfoDetail);	
	}
	
	
	public void getDeviceList(VelsafenInterfaceListener velsafenListener,GetDeviceList getDeviceList) {
		
		callback = velsafenListener;
		getDeviceList.execute();
	}
	
	
	public void getDeviceDetail(VelsafenInterfaceListener velsafenListener,GetDeviceDetail getDeviceDetail) {
		
		callback = velsafenListener;
		getDeviceDetail.execute();
	}
	
	public void onReturnGetDeviceList(String responseCode, String responseMessage, ArrayList<DeviceInfo> deviceInfoList)
	{
		callback.onReceiveDeviceList(responseCode, responseMessage, deviceInfoList);
	}
	public void onReturnGetDeviceDetail(String responseCode, String responseMessage, DeviceInfo deviceInfoDetail)
	{
		callback.onReceiveDeviceDetail(responseCode, responseMessage, deviceInfoDetail);	
	}
	
	public void createDevice(VelsafenInterfaceListener velsafenListener,CreateDevice createDevice) {
		
		callback = velsafenListener;
		createDevice.execute();
	}
	
	public void onReturnCreateDevice(String responseCode, String responseMessage)
	{
		callback.onReceiveCreateDevice(responseCode, responseMessage);	
	}
	
	
	public void editDevice(VelsafenInterfaceListener velsafenListener,EditDevice editDevice) {
		
		callback = velsafenListener;
		editDevice.execute();
	}
	
	public void onReturnEditDevice(String responseCode, String responseMessage)
	{
		callback.onReceiveEditDevice(responseCode, responseMessage);	
	}
	
	
	public void createUser(VelsafenInterfaceListener velsafenListener,CreateUser createUser) {
		
		callback = velsafenListener;
		createUser.execute();
	}
	
	public void onReturnCreateUser(String responseCode, String responseMessage, String boardingReference,String accountCode)
	{
		callback.onReceiveCreateUser(responseCode, responseMessage, boardingReference, accountCode);
	}
	
	
	
	public void editUser(VelsafenInterfaceListener velsafenListener,EditUser editUser) {
		
		callback = velsafenListener;
		editUser.execute();
	}
	
	public void onReturnEditUser(String responseCode, String responseMessage)
	{
		callback.onReceiveEditUser(responseCode, responseMessage);	
	}
	
	public void resendUserPin(VelsafenInterfaceListener velsafenListener,ResendUserPin resendUserPin) {
		
		callback = velsafenListener;
		resendUserPin.execute();
	}
	public void resendUserPinWithoutSession(VelsafenInterfaceListener velsafenListener,ResendUserPinWithoutSession resendUserPinWithoutSession) {
		
		callback = velsafenListener;
		resendUserPinWithoutSession.execute();
	}
	public void changeUserPin(VelsafenInterfaceListener velsafenListener,ChangeUserPin changeUserPin) {
		
		callback = velsafenListener;
		changeUserPin.execute();
	}
	public void changeUserPinWithoutSession(VelsafenInterfaceListener velsafenListener,ChangeUserPinWithoutSession changeUserPinWithoutSession) {
		
		callback = velsafenListener;
		changeUserPinWithoutSession.execute();
	}
	
	public void onReturnResendUserPin(String responseCode, String responseMessage)
	{
		callback.onReceiveResendUserPin(responseCode, responseMessage);	
	}

	public void onReturnChangeUserPin(String responseCode, String responseMessage)
	{
		callback.onReceiveChangeUserPin(responseCode, responseMessage);	
	}
	
	
	public void changeMerchantPin(VelsafenInterfaceListener velsafenListener,ChangeMerchantPin changeMerchantPin) {
		
		// onReturnChangeMerchantPin reads the listener stored here.
		callback = velsafenListener;
		changeMerchantPin.execute();
	}
	
	
	public void onReturnChangeMerchantPin(String responseCode, String responseMessage)
	{
		callback.onReceiveChangeMerchantPin(responseCode, responseMessage);	
	}
	
}
