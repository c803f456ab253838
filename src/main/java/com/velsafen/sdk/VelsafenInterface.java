/*
 * Gives host apps one facade for payment, activation, settlement, user, device and reader-key
 * operations, and most calls end in a background task rather than a direct result. Methods read
 * and write shared static state in GlobalVariable, the VelsafenData and SettingSDK singletons and
 * this class's own static developer id and provider name. The typical order is to initialise with
 * a developer id, let setProviderNameAndDeveloperId() copy the stored id so isInitialized() turns
 * true, create a NetworkTask before sending reader data, and register a printer before printing.
 * Guards differ per method, so some check initialisation, some only check arguments, and some skip
 * the session check.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.velsafen.sdk.print.VelsafenPrinter;
import com.velsafen.sdk.print.VelsafenPrinterDevice;
import com.velsafen.sdk.print.TransactionReceipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Single entry point of the SDK, reached through getInstance(). Most calls check their arguments,
 * then the session key expiry, and only then hand a task to VelsafenController or Helper.executeTask.
 * A true result means the request was accepted. It does not mean work was started: on an expired
 * session the listener gets an error code instead and the method still returns true.
 */
public class VelsafenInterface {
    //Create a singleton instance
    private static VelsafenInterface instance = null;
    private Context context;
    /**
     * Read only by isInitialized(). It is set by setProviderNameAndDeveloperId() and reset to
     * empty when the singleton is first built, so an empty value keeps every
     * isInitialized()-guarded call returning false.
     */
    private static String _developer_id = "";
    /**
     * Copied from GlobalVariable.providerName by setProviderNameAndDeveloperId(). It stays null
     * until that call because nothing else assigns it.
     */
    private static String _provider_name;
    /**
     * Holds the most recent task from NetworkTask(). sendDataToNetwork, sendPlainDataToNetwork and
     * disconnectNetworkTask all act on whatever this holds.
     */
    private NetworkTask networktask;
    /**
     * Replaced on each EMVReader() call, and only the newest reader task is kept here.
     */
    private EMVReader emvReader;

    /**
     * One printer per singleton, built in the constructor, so registrations made through
     * registerPrinter() live as long as the instance.
     */
    private VelsafenPrinter _velsafenPrinter;

    // Constructor
    private VelsafenInterface() {
        // The first getInstance() call wipes any developer id and shared VelsafenData. Later calls
        // reuse the instance and keep both.
        _developer_id = "";
        this._velsafenPrinter = new VelsafenPrinter();
        VelsafenData.getInstance().clear();
    }

    //Public Static method to retrieve instance
    public static VelsafenInterface getInstance() {
        // Lazy creation with no locking. Two threads calling this at the same time for the first
        // time can each build an instance, and each build clears VelsafenData.
        if (instance == null) {
            instance = new VelsafenInterface();
        }

        return instance;
    }

    // get SDK login
    public String getFgsLogin() {
        // Passes the shared GlobalVariable field straight through, so the value is whatever other
        // SDK code stored there last, possibly null.
        return GlobalVariable.fgsSdkLogin;
    }

    // get SDK password
    public String getFgsPassword() {
        return GlobalVariable.fgsSdkPasword;
    }

    // get Vellero instance
    public Vellero getFGS() {
        return Vellero.getInstance();
    }

    // bbpos readers need additional key parameters appended to the transaction data
    public boolean makeEmvTransaction(Context context,
                                      NetworkTaskInterfaceListener networkTaskListener,
                                      GeoLocationInterfaceListener geoLocationListener,
                                      String param2, String stabble_data, String readerSelect) {

        // Every failed guard returns false before any shared state changes. readerSelect is not
        // checked, so it must be non-null or the equals call below throws.
        if (!isInitialized() || networkTaskListener == null || context == null || param2 == null)
            return false;
        // The chosen reader is stored globally before the task is built, so other SDK code reading
        // GlobalVariable.readerSelect sees this call's value.
        GlobalVariable.readerSelect = readerSelect;
        // The match is exact and case-sensitive. For example, param2 "a=1" with "bbpos" becomes
        // "a=1&increase_ksn=0&key_type=DATA&encryption_mode=CBC", while "BBPOS" leaves it as
        // "a=1".
        if (readerSelect.equals("bbpos")) {
            param2 += "&increase_ksn=0&key_type=DATA&encryption_mode=CBC";
        }
        MakeEmvTransactionTask task = new MakeEmvTransactionTask(context,
                networkTaskListener, geoLocationListener, param2, stabble_data);
        // This overload dispatches straight to the controller with no session-expiry check, unlike
        // the overload below, and stabble_data goes both into the task and to the controller.
        VelsafenController.getInstance().makeTransaction(task, stabble_data);
        return true;
    }

    public boolean makeEmvTransaction(Context context,
                                      NetworkTaskInterfaceListener networkTaskListener,
                                      GeoLocationInterfaceListener geoLocationListener,
                                      String param2, String stabble_data, String readerSelect,
                                      VerifyServerInterfaceListener callback) {

        if (!isInitialized() || networkTaskListener == null || context == null || param2 == null)
            return false;
        GlobalVariable.readerSelect = readerSelect;
        if (readerSelect.equals("bbpos")) {
            param2 += "&increase_ksn=0&key_type=DATA&encryption_mode=CBC";
        }

        // The task is built before the expiry check and simply dropped when the session has
        // expired.
        MakeEmvTransactionTask task = new MakeEmvTransactionTask(context,
                networkTaskListener, geoLocationListener, param2, stabble_data);
        // callback is not checked against null in the guard above, so it must be non-null whenever
        // the session may have expired.
        if(isSessionKeyExpired()){
            // -10 is the expired-session code for VerifyServerInterfaceListener callers. The
            // VelsafenInterfaceListener methods below report -8 through onReceiveSSLError instead.
            callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        }else {
            VelsafenController.getInstance().makeTransaction(task, stabble_data);
        }
        return true;
    }

    /**
     * No argument is validated and the result is always true. The real outcome arrives later
     * through callback and verify_callback from the VerifyServer task, and nothing here sets
     * _developer_id.
     */
    public boolean initializeWithDeveloperID(final Context context,
                                             String developerid, String secret, String provider, final InitializeDeveloperInterfaceListener callback,
                                             final String TPMKName, final String STMKName, final boolean isSandbox,
                                             VerifyServerInterfaceListener verify_callback, String providerTPMKName, int services) {
        ReaderWisepad2 initRw2 = new ReaderWisepad2(context, "");
        PropertyFileSetting.getInstance(context);
        // The configuration singleton is obtained with the sandbox flag before
        // setUrlConfigurationDefault, so the values read back come from the configuration for that
        // mode.
        StartUpConfiguration config = StartUpConfiguration.getInstance(context, isSandbox);
        // In a sandbox start the config may replace the passed values, so the three lines below
        // read developerid, secret and provider back from it rather than using the arguments.
        config.setUrlConfigurationDefault(developerid, secret, provider, TPMKName, STMKName, providerTPMKName);
        developerid = config.developerid;
        secret = config.secret;
        provider = config.provider;
        // Both server URLs and the modulus come from the configuration object, not from the
        // caller, and are handed unchanged to VerifyServer.
        String transactionupdateurl = config.transactionurl;
        String developerupdateurl = config.authurl;
        String developer_modulus = config.modulus;
        // The task is queued and the method returns at once, before any server verification has
        // happened. services is passed through untouched.
        Helper.executeTask(new VerifyServer(context, verify_callback
                , developerid, secret, provider, callback
                , transactionupdateurl, developerupdateurl, developer_modulus, services));

        return true;
    }

    /**
     * The parameters arrive in the order (developerid, provider, secret), but the controller
     * receives (developerid, secret, provider), so keep that mapping when editing either
     * signature.
     */
    public boolean initializeWithDeveloperIDWithLogin(Context context, String developerid, String provider, String secret, InitializeDeveloperInterfaceListener callback, String bankfingerprint) {
        // The bank fingerprint is stored globally before delegating, so the controller and its
        // tasks can read it from GlobalVariable.
        GlobalVariable.bankFingerPrint = bankfingerprint;
        VelsafenController.getInstance().initializeWithDeveloperIDWithLogin(context, developerid, secret, provider, callback);
        return true;
    }

    public String getProviderName() {
        return _provider_name;
    }

    public boolean isInitialized() {
        // TextUtils.isEmpty treats both null and "" as empty. A null copied in by
        // setProviderNameAndDeveloperId() therefore also counts as not initialised.
        if (TextUtils.isEmpty(_developer_id))
            return false;
        else
            return true;
    }

    public boolean isActivated(Context context) {
        // The activation state lives in SettingSDK, not in this class.
        if (SettingSDK.getInstance(context).isActivated()) {
            return true;
        } else
            return false;
    }

    public void setUserAccountWithIndex(int index) {
        GlobalVariable.selectedUserAccount = index;
    }

    public int getUserAccountIndex() {
        return GlobalVariable.selectedUserAccount;
    }

    public boolean isDeviceRooted() {
        // The checks short-circuit, so the second method runs only when the first reports no root.
        if (Helper.checkRootMethod1()) {
            return true;
        }
        if (Helper.checkRootMethod2()) {
            return true;
        }
        return false;
    }

    public HashMap<String, String> getMerchantList() {
        // Unlike the other SettingSDK reads in this class, no context is passed here.
        return SettingSDK.getInstance(null).getMerchantPartnerList();
    }

    public boolean isActivatedWithFGS(Context context) {
        boolean isActivated = isActivated(context);
        if (isActivated) {
            // True only when activated and the stored device id is anything but "0". For example,
            // id "0" gives false and id "1234" gives true, and a null id would throw here.
            return !SettingSDK.getInstance(context).getDeviceID().equalsIgnoreCase("0");
        } else {
            return false;
        }
    }

    public String getDeviceId(Context context) {
        return SettingSDK.getInstance(context).getDeviceID();
    }

    public String getMerchantName(Context context) {
        return SettingSDK.getInstance(context).getMerchantName();
    }

    public boolean verifyActivationCode(final Activity activity,
                                        ActivationInterfaceListener activationListener,
                                        String activationCode, VerifyServerInterfaceListener callback) {

        // Each rejection logs under the same tag and returns false without contacting the server.
        if (!isInitialized() || activationListener == null
                || activity == null || TextUtils.isEmpty(activationCode)) {
            Log.e("SDK Activation", "Failed");
            return false;
        }
        // A device that is already activated is refused, so a true result only ever means an
        // activation request for a device that is not yet activated.
        if (SettingSDK.getInstance(activity).isActivated()) {
            Log.e("SDK Activation", "Already Activated");
            return false;
        }


        if(isSessionKeyExpired()){
            // As with the other VerifyServerInterfaceListener paths, callback is not null-checked
            // and is used only when the session has expired.
            callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        }else {
            VelsafenController.getInstance().verifyActivationCode(activity,
                    activationListener, activationCode);
        }
        return true;
    }

    /**
     * This and the eleven reference getters below it pass straight through to the matching
     * SettingSDK getter with the same number, with no caching and no checks.
     */
    public boolean UseRef1(Context activity) {
        return SettingSDK.getInstance(activity).UseRef1();
    }

    public boolean UseRef2(Context activity) {
        return SettingSDK.getInstance(activity).UseRef2();
    }

    public boolean UseRef3(Context activity) {
        return SettingSDK.getInstance(activity).UseRef3();
    }

    public boolean UseRef4(Context activity) {
        return SettingSDK.getInstance(activity).UseRef4();
    }

    public String getRef1Name(Context activity) {
        return SettingSDK.getInstance(activity).getRef1Name();
    }

    public String getRef2Name(Context activity) {
        return SettingSDK.getInstance(activity).getRef2Name();
    }

    public String getRef3Name(Context activity) {
        return SettingSDK.getInstance(activity).getRef3Name();
    }

    public String getRef4Name(Context activity) {
        return SettingSDK.getInstance(activity).getRef4Name();
    }

    public boolean verifySettingPinCode(Context context, String PinCode) {

        // The PIN check is entirely delegated, and the given context is only used to reach the
        // SettingSDK instance.
        return SettingSDK.getInstance(context).verifyPin(PinCode);
    }

    public String getRef1Value(Context context) {
        return SettingSDK.getInstance(context).getRef1Value();
    }

    public String getRef2Value(Context context) {
        return SettingSDK.getInstance(context).getRef2Value();
    }

    public String getRef3Value(Context context) {
        return SettingSDK.getInstance(context).getRef3Value();
    }

    public String getRef4Value(Context context) {
        return SettingSDK.getInstance(context).getRef4Value();
    }

    public boolean geoLocation(Activity activity) {

        // The task is started with its own execute() rather than Helper.executeTask, and the
        // method returns true whether or not the lookup later succeeds.
        GeoLocation task = new GeoLocation(activity);
        task.execute();
        return true;
    }

    //Card present void
    public String getCardPresentVoid() {
        // The value is read from shared global state and is never set in this class.
        return GlobalVariable.card_present_void;
    }

    public boolean CheckAutoSettlement(Activity activity,
                                       CheckAutoSettlementInterfaceListener checklistener, HashMap<String, String> param,
                                       VerifyServerInterfaceListener callback) {

        // Unlike makeTransaction, this method does not check isInitialized(), only that the three
        // required objects are present.
        if (checklistener == null || activity == null || param == null)
            return false;

        if (isSessionKeyExpired()) {
            callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            // The task is created only when the session is valid, so an expired session never
            // reaches the server.
            Helper.executeTask(new CheckAutoSettlement(activity, checklistener, param));
        }
        return true;
    }


    public boolean UpdateOSVersion(Activity activity,
                                   InitializeDeveloperInterfaceListener checklistener, HashMap<String, String> param,
                                   VerifyServerInterfaceListener callback) {

        // The activity, listener and param are required. When one is missing, a dialog is shown
        // and false is returned without running the task.
        if (checklistener == null || activity == null || param == null) {
            Helper.showCustomDialog(activity, "", "Please check your parameter");
            return false;
        } else {
            // No session-expiry check is made on this path, so the task runs whenever the three
            // arguments are present.
            Helper.executeTask(new UpdateOSVersion(activity, param, checklistener));
        }
        return true;
    }

    public boolean LinkDevice(Activity activity,
                              LinkDeviceInterfaceListener checklistener, HashMap<String, String> param) {
        if (checklistener == null || activity == null || param == null) {
            return false;
        } else {
            // Linking goes through the controller and skips the session check, so the controller
            // owns any further sequencing.
            VelsafenController.getInstance().LinkDevice(activity, checklistener, param);
        }
        return true;
    }

    public boolean LinkDeviceAllowed(Activity activity,
                                     LinkDeviceAllowedInterfaceListener checklistener, HashMap<String, String> param,
                                     VerifyServerInterfaceListener callback) {

        if (checklistener == null || activity == null || param == null) {
            return false;
        } else {
            // The expiry check is nested inside the argument check, so bad arguments return false
            // even when the session has expired.
            if (isSessionKeyExpired()) {
                callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
            } else {
                Helper.executeTask(new LinkDeviceAllowed(activity, checklistener, param));
            }
        }
        return true;
    }

    public void setVerifyPin(boolean Verifypin) {
        // The flag is written to shared global state that other SDK code can read.
        GlobalVariable.isVerifyPinDone = Verifypin;
    }

    /**
     * Returns nothing and does no null checks. verifyListener is used only when the session has
     * expired, and callback only reaches the task.
     */
    public void makeRateInquiry(Context context, TransactionInterfaceListener callback,
                                HashMap<String, String> param, VerifyServerInterfaceListener verifyListener) {

        if (isSessionKeyExpired()) {
            verifyListener.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            Helper.executeTask(new InquireRateTask(context, callback, param));
        }
    }

    public boolean makeTransaction(Activity context, TransactionInterfaceListener svc,
                                   GeoLocationInterfaceListener gls,
                                   VerifyServerInterfaceListener listener, HashMap<String, String> param) {

        // When initialisation or any argument is missing, a dialog on context explains the problem
        // and false is returned before a task is built.
        if (!isInitialized() || svc == null || context == null || param == null) {
            Helper.showCustomDialog(context, "", "Please check your initialization and your parameter");
            return false;
        }

        // Built before the expiry check and discarded when the session has expired.
        MakeTransactionTask task = new MakeTransactionTask(context, svc,
                gls, param);
        if (isSessionKeyExpired()) {
            listener.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            // The staff PIN defaults to "". For example, param {"amount":"10"} sends "" to the
            // controller, while {"staff_pin":"1234"} sends "1234".
            String staff_pin = "";
            if (param.containsKey("staff_pin"))
                staff_pin = param.get("staff_pin");
            VelsafenController.getInstance().makeTransaction(task, staff_pin);
        }
        return true;
    }

    public boolean makeCashChequeTransactionTask(Activity context,
                                                 CashChequeTransactionInterfaceListener cashChequesvc,
                                                 GeoLocationInterfaceListener geolocation,
                                                 HashMap<String, String> param) {
        // Cash and cheque transactions check initialisation but not the session, and geolocation
        // may be null because it is not checked.
        if (!isInitialized() || cashChequesvc == null || context == null || param == null) {
            Helper.showCustomDialog(context, "", "Please check your initialization and your parameter");
            return false;
        }
        MakeCashChequeTransactionTask task = new MakeCashChequeTransactionTask(context,
                cashChequesvc, geolocation, param);
        // The controller gets the task alone here, with no staff PIN, unlike makeTransaction.
        VelsafenController.getInstance().makeCashChequeTransaction(task);
        return true;
    }

    public boolean verifyFgsPin(Context context, TransactionInterfaceListener tis, String stable_data) {
        // Initialisation is the only guard here, so tis and stable_data reach VerifyFgs unchecked.
        if (!isInitialized())
            return false;
        VerifyFgs ver_pin = new VerifyFgs(context, tis, stable_data);
        // The same stable_data goes both into the VerifyFgs task and to the controller call.
        VelsafenController.getInstance().verifyFgsPin(ver_pin, stable_data);
        return true;
    }

    // param must contain the staff_pin entry used to verify the settlement
    public boolean makeSettlement(Context context,
                                  SettlementInterfaceListener sis,
                                  VerifyServerInterfaceListener listener, HashMap<String, String> param) {
        if (sis == null || context == null || param == null)
            return false;

        // The Settlement is built before the expiry check. On a valid session it is wrapped inside
        // VerifyFgs rather than executed directly.
        Settlement setl = new Settlement(context, sis, param);

        if (isSessionKeyExpired()) {
            listener.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            // When param has no staff_pin key, get returns null, and null is what both VerifyFgs
            // and the controller receive.
            VerifyFgs ver_pin = new VerifyFgs(context, sis, setl, param.get("staff_pin"));
            VelsafenController.getInstance().makeSettlement(ver_pin, param.get("staff_pin"));
        }
        return true;
    }

    /**
     * Function to send the stable or mag data to network when Creating a transaction.
     *
     * @param stable_data - Data is a String to be sent by AsyncTask to webservices
     */
    public boolean sendDataToNetwork(String stable_data, String readerselect) {
        // readerselect must be non-null. The "bbpos" suffix is the same one makeEmvTransaction
        // appends to param2.
        if (readerselect.equals("bbpos")) {
            stable_data += "&increase_ksn=0&key_type=DATA&encryption_mode=CBC";
        }
        // NetworkTask() must have been called on this instance first, because networktask is
        // assigned only there.
        this.networktask.SendDataToNetwork(stable_data);
        return true;
    }

    /**
     * Function to send the plain byte array when Creating a transaction.
     *
     * @param byteArray - byte array
     */
    public boolean sendPlainDataToNetwork(byte[] byteArray) {
        // This has the same precondition as sendDataToNetwork, and the bytes are forwarded without
        // the bbpos suffix.
        this.networktask.SendPlainDataToNetwork(byteArray);
        return true;
    }

    /**
     * Function to cancel the running network task, if any.
     */
    public boolean disconnectNetworkTask() {
        // Calling this before any NetworkTask() exists is a no-op. The field is not cleared
        // afterwards, so later sends still target the cancelled task.
        if (networktask != null)
            networktask.cancel(true);
        return true;
    }

    /**
     * Function to set a receiver for USB devices
     *
     * @param mUsbReceiver - USB receiver
     */
    public void setUsbReceiver(mUsbReceiver mUsbReceiver) {
        // The receiver is held by the controller singleton, so it outlives this call.
        VelsafenController.getInstance().setUSBReceiver(mUsbReceiver);
    }

    /**
     * Function to set a receiver for velsafen mobile readers
     *
     * @param sr - velsafen reader object
     */
    public void setVelsafenReader(VelsafenReader sr) {
        // The reader is stored on the controller singleton, not in this class.
        VelsafenController.getInstance().setVelsafenReader(sr);
    }

    /**
     * Function creating and starting an EMV reader task
     *
     * @param context     - Context of Activity calling
     * @param emrListener - EMVReader Listener object implementing callback functions
     */
    public boolean EMVReader(Context context, EMVReaderInterfaceListener emrListener) {
        // Each call starts a fresh reader task and overwrites the field. An earlier task is not
        // cancelled here.
        emvReader = new EMVReader(context, emrListener);
        // The task is started with an empty argument array, so everything it needs comes from the
        // constructor.
        emvReader.execute(new String[0]);
        return true;
    }

    /**
     * Function creating, starting and returning the network communication task
     *
     * @param networkTaskListener - NetworkTask Listener object implementing callback functions
     */
    public NetworkTask NetworkTask(Context context, NetworkTaskInterfaceListener networkTaskListener) {
        // A new task replaces the old reference without cancelling it. After two calls,
        // disconnectNetworkTask() can cancel only the second.
        networktask = new NetworkTask(context, networkTaskListener);
        // The task is started through Helper.executeTask before being returned, so the caller
        // receives an already running task.
        Helper.executeTask(networktask);
        return networktask;
    }

    public void setFgsMessage(String fgs_message) {
        // The message lives on the VelsafenData singleton, which the first getInstance() call
        // clears.
        VelsafenData.getInstance().fgs_message = fgs_message;
    }


    public void saveUIDAndUserName(String uid, String userName) {

        // Both values are written to shared globals, where they stay until clearUIDAndUserName()
        // or another write replaces them.
        GlobalVariable.UID = uid;
        GlobalVariable.userName = userName;
    }

    public void clearUIDAndUserName() {
        // Clearing sets empty strings, not null, so readers of these globals never get null from
        // this path.
        GlobalVariable.UID = "";
        GlobalVariable.userName = "";
    }

    public void editLastLinkStatus(String param) {
        // The status string is stored as given, with no format check, and getLastLinkStatus()
        // returns it unchanged.
        GlobalVariable.last_link_failed = param;
    }

    public String getLastLinkStatus() {
        return GlobalVariable.last_link_failed;
    }

    public boolean requestChargeSlip(Context context, ChargeSlipInterfaceListener listener, HashMap<String, String> hashMap, VerifyServerInterfaceListener callback) {

        // Missing listener, context or map gives false, and no server request is made.
        if (listener == null || context == null || hashMap == null)
            return false;

        if (isSessionKeyExpired()) {
            callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            // The task is created only after the session is confirmed valid.
            RequestChargeSlip termminalReportTask = new RequestChargeSlip(context, listener, hashMap);
            Helper.executeTask(termminalReportTask);
        }
        return true;
    }

    public boolean getMerchantPin(Context context, final GetMerchantPinInterfaceListener listener, VerifyServerInterfaceListener callback, HashMap<String, String> param) {
        if (listener == null || context == null || param == null)
            return false;
        // Built before the expiry check and discarded if the session has expired.
        GetMerchantPin getMerchantPin = new GetMerchantPin(context, listener, param);
        if (isSessionKeyExpired()) {
            callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            Helper.executeTask(getMerchantPin);
        }
        return true;
    }

    public boolean sendSignature(Context context, final sendSignatureInterfaceListener listener, VerifyServerInterfaceListener callback, HashMap<String, String> param) {
        if (listener == null || context == null || param == null)
            return false;
        // Built before the expiry check, in the same pattern as getMerchantPin.
        sendSignature sendSignatureTask = new sendSignature(context, listener, param);
        if (isSessionKeyExpired()) {
            callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            Helper.executeTask(sendSignatureTask);
        }
        return true;
    }

    public void setProviderNameAndDeveloperId() {
        // This is the only place _developer_id gets a value. Calling it while
        // GlobalVariable.developerId is empty or null makes isInitialized() false again.
        _developer_id = GlobalVariable.developerId;
        _provider_name = GlobalVariable.providerName;
    }

    public boolean isSDKInitialized() {
        // This is a separate global flag, independent of isInitialized(), and the two can
        // disagree.
        return GlobalVariable.velsafenSdkInitialized;
    }

    public boolean isSessionKeyExpired() {
        // Compares wall-clock milliseconds with the stored expiry. For example, with expiryTime
        // 5000, a time of 5000 is still valid and 5001 is expired.
        if (System.currentTimeMillis() > GlobalVariable.expiryTime) {
            return true;
        }
        return false;
    }

    public boolean isMobileEnabled() {
        return GlobalVariable.isMobileEnabled;
    }

    public String getMID() {
        return GlobalVariable.mid;
    }

    public String getLastTransactionRef() {
        return GlobalVariable.last_transaction_ref;
    }

    public void setLastTransactionRef(String param) {
        GlobalVariable.last_transaction_ref = param;
    }

    public boolean isMockSettingsON(Context context) {
        // returns true if mock location enabled, false if not enabled.
        if (android.provider.Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
            return false;
        else
            return true;
    }

    public boolean areThereMockPermissionApps(Context context) {
        // Counts matching permission entries, not apps, but only whether the count is above zero
        // affects the result.
        int count = 0;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                // Each installed app is looked up a second time to get its requested permissions.
                // A lookup failure is logged and that app is skipped.
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                // Apps that request no permissions give a null array, which is skipped.
                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            count++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Got exception ", e.getMessage());
            }
        }

        if (count > 0)
            return true;
        return false;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //should check null because in airplane mode it will be null
        return (netInfo != null && netInfo.isConnected());
    }

    public boolean isNetworkWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            // Only Wi-Fi counts. Mobile data or any other active type gives false, as does no
            // active network.
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    public String getGeoInfo() {
        // Reads the shared VelsafenData field, which the first getInstance() call clears.
        return VelsafenData.getInstance().geo_info;
    }

    public boolean containsEmvReader() {
        // Reports the global flag as it stands, without probing any reader.
        return GlobalVariable.isEmv;
    }

    public void createMerchant(Context context, CreateMerchantInterfaceListener listener, HashMap<String, String> param) {
        // Runs with no argument, initialisation or session check.
        CreateMerchant task = new CreateMerchant(context, listener, param);
        Helper.executeTask(task);
    }

    public void verifyStaffPin(Context context, TransactionInterfaceListener callback, String staffpin) {
        // Only an empty staffpin is rejected. A null staffpin passes this guard because
        // "".equals(null) is false.
        if (!isInitialized() || callback == null || context == null || "".equals(staffpin)) {
            return;
        }
        VerifyStaffPinTask task = new VerifyStaffPinTask(context, callback, staffpin);
        // Goes through the controller's general executeTransaction path rather than
        // makeTransaction.
        VelsafenController.getInstance().executeTransaction(task);
    }

    public boolean isMerchantCreated(Context context) {
        return SettingSDK.getInstance(context).isMerchantCreated();
    }

    public void getUserDetail(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            // These VelsafenInterfaceListener calls report an expired session as -8 through
            // onReceiveSSLError, not -10. sListener must be non-null here.
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            // The request object is created only on a valid session and handed to the controller
            // along with the listener.
            VelsafenController.getInstance().getUserDetail(sListener, new GetUserDetail(context, param));
        }
    }

    /**
     * This and the following user and device methods repeat the same pattern: an expired session
     * calls onReceiveSSLError with SSL_TIMEOUT, and otherwise a new request object is passed to
     * the matching controller method.
     */
    public void getLinkedUserList(final Context context, final VelsafenInterfaceListener sListener, String param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().getLinkedUserList(sListener, new GetLinkedUserList(context, param));
        }
    }

    public void getUserList(final Context context, final VelsafenInterfaceListener sListener, String param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().getUserList(sListener, new GetUserList(context, param));
        }
    }

    public void getUsersLinkedWithDevice(final Context context, final VelsafenInterfaceListener sListener, String param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().getUsersLinkedWithDevice(sListener, new GetUsersLinkedWithDevice(context, param));
        }
    }

    public void getDeviceDetail(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().getDeviceDetail(sListener, new GetDeviceDetail(context, param));
        }
    }

    public void getDeviceList(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().getDeviceList(sListener, new GetDeviceList(context, param));
        }
    }

    public void createDevice(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().createDevice(sListener, new CreateDevice(context, param));
        }
    }

    public void editDevice(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().editDevice(sListener, new EditDevice(context, param));
        }
    }

    public void createUser(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().createUser(sListener, new CreateUser(context, param));
        }
    }

    public void editUser(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().editUser(sListener, new EditUser(context, param));
        }
    }

    public void resendUserPin(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().resendUserPin(sListener, new ResendUserPin(context, param));
        }
    }

    /**
     * Despite the name, this variant still refuses to run once the session has expired.
     */
    public void resendUserPinWithoutSession(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().resendUserPinWithoutSession(sListener, new ResendUserPinWithoutSession(context, param));
        }
    }

    public void changeUserPin(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().changeUserPin(sListener, new ChangeUserPin(context, param));
        }
    }

    /**
     * Like resendUserPinWithoutSession, this still checks the session expiry before delegating.
     */
    public void changeUserPinWithoutSession(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().changeUserPinWithoutSession(sListener, new ChangeUserPinWithoutSession(context, param));
        }
    }

    public void changeMerchantPin(final Context context, final VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().changeMerchantPin(sListener, new ChangeMerchantPin(context, param));
        }
    }

    public void Logout(Context context) {
        // Logout starts its task directly with execute(), with no session or initialisation check.
        LogOut logout = new LogOut(context);
        logout.execute();
    }

    /**
     * The two checkMerchantPin overloads differ only in how an expired session is reported: here
     * through sListener as SSL_TIMEOUT, and in the next through verify_callback as
     * SSL_TOKEN_EXPIRED.
     */
    public void checkMerchantPin(Context context, VelsafenInterfaceListener sListener, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            sListener.onReceiveSSLError(ErrorCodes.SSL_TIMEOUT);
        } else {
            VelsafenController.getInstance().checkMerchantPin(context, sListener, param);
        }
    }

    public void checkMerchantPin(Context context, VelsafenInterfaceListener sListener, VerifyServerInterfaceListener verify_callback, HashMap<String, String> param) {
        if (isSessionKeyExpired()) {
            verify_callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            VelsafenController.getInstance().checkMerchantPin(context, sListener, param);
        }
    }

    public void getMerchantSettings(Context context, final InitializeDeveloperInterfaceListener callback, String merchant_id) {
        // Runs with no argument or session check, and the result reaches callback from the task.
        GetMerchantSettings getMerchantSettings = new GetMerchantSettings(context, merchant_id, callback);
        Helper.executeTask(getMerchantSettings);
    }

    public void getMerchantList(Context context, final GetUserSettingListener callback) {
        // Unlike the no-argument getMerchantList(), which reads SettingSDK, this overload fetches
        // through a GetUserSettings task and reports to callback.
        GetUserSettings getUserSettings = new GetUserSettings(context, callback);
        Helper.executeTask(getUserSettings);
    }

    public ArrayList<String> getReaderSupportList() {
        // Returns the shared global list itself, so changes made by the caller alter
        // GlobalVariable state.
        return GlobalVariable.readerSupportList;
    }

    public LinkedHashMap<String, String> getBankAccountList() {
        // Returns the shared global map itself, not a copy, so caller edits are visible SDK-wide.
        return GlobalVariable.bankAccountList;
    }

    public boolean isMerchantCode(Context context) {
        return SettingSDK.getInstance(context).isMerchantCode();
    }

    public void startRKI(Context context, ReaderMiura miuraReader, RemoteKeyInterfaceListener rkiCallback, VerifyServerInterfaceListener verify_callback) {
        // The RKI and RTU methods build a new controller for the given reader type on each call
        // and start it. startRKI reports expiry through a separate verify_callback, while
        // checkRTUVersion and startRTU use their own listener.
        if (isSessionKeyExpired()) {
            verify_callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            RKIControllerMiura rkiController = new RKIControllerMiura(context, miuraReader, rkiCallback);
            rkiController.start();
        }
    }

    public void checkRTUVersion(final Context context, final ReaderMiura miuraReader, RemoteTCListener rtuCallBack) {
        if (isSessionKeyExpired()) {
            rtuCallBack.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            // No reference to the controller is kept, so this class cannot stop or query it after
            // start().
            RTCheckControllerMiura rTcheckController = new RTCheckControllerMiura(context, miuraReader, rtuCallBack);
            rTcheckController.start();
        }
    }

    public void checkRTUVersion(final Context context, final ReaderST100 st100Reader, RemoteTCListener rtuCallBack) {
        if (isSessionKeyExpired()) {
            rtuCallBack.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            RTCheckControllerST100 rTcheckController = new RTCheckControllerST100(context, st100Reader, rtuCallBack);
            rTcheckController.start();
        }
    }

    public void startRTU(Context context, ReaderMiura miuraReader, RemoteTUInterfaceListener rtuCallback) {
        if (isSessionKeyExpired()) {
            rtuCallback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            // Each call creates an independent controller, and two calls start two update runs.
            RTUControllerMiura miuraController = new RTUControllerMiura(context, miuraReader, rtuCallback);
            miuraController.start();
        }
    }

    public void startRTU(Context context, ReaderST100 st100Reader, RemoteTUInterfaceListener rtuCallback) {
        if (isSessionKeyExpired()) {
            rtuCallback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            RTUControllerST100 st100Controller = new RTUControllerST100(context, st100Reader, rtuCallback);
            st100Controller.start();
        }
    }

    public void startRKI(Context context, ReaderST100 st100Reader, RemoteKeyInterfaceListener rkiCallback, VerifyServerInterfaceListener verify_callback) {
        if (isSessionKeyExpired()) {
            verify_callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            RKIControllerST100 st100Controller = new RKIControllerST100(context, st100Reader, rkiCallback);
            st100Controller.start();
        }
    }

    public boolean getRefundEnable() {
            // Always true, whatever the merchant settings say.
            return true;
    }

    public MerchantSettings.OPTION getLocationOption(Context context){
        // The option is read from SettingSDK at call time.
        return SettingSDK.getInstance(context).getLocationOption();
    }

    public void getTransactionStatus(Context context, final TransactionStatusListener listener, String accessCode,ArrayList<String> param){
        // Runs with no null, initialisation or session check, and the access code and list go
        // straight into the task.
        GetTransactionStatus task = new GetTransactionStatus(context, accessCode, listener,param);
        Helper.executeTask(task);
    }

    public void getTransactionHistoryByTransRef(Context context, final TransactionStatusListener listener, String merchantId, String transRef, String cardToken){
        // The device id is read from SettingSDK when this is called, not inside the task.
        GetTransactionHistoryByTransRef getTransactionHistoryByTransRef= new GetTransactionHistoryByTransRef(context,merchantId,listener,transRef,getDeviceId(context),cardToken);
        Helper.executeTask(getTransactionHistoryByTransRef);
    }

    public void getSettledTransactionInfoByTransRef(final Context context, final TransactionStatusListener listener, String merchantId, String transRef) {
        // Runs with no guards, and the outcome reaches listener from the task.
        GetSettledTransactionInfoByTransRef getSettledTransactionInfoByTransRef = new GetSettledTransactionInfoByTransRef(context, merchantId, listener, transRef);
        Helper.executeTask(getSettledTransactionInfoByTransRef);
    }

    public boolean sendAcknowledge(Context context,
                                   SendAcknowledgementListener checklistener, VerifyServerInterfaceListener callback,
                                   HashMap<String, String> param) {
        if (checklistener == null || context == null || param == null)
            return false;
        // Built before the expiry check and dropped if the session has expired. A true result only
        // means the arguments passed.
        SendAcknowledgement summaryReportTask = new SendAcknowledgement(context, checklistener, param);
        if (isSessionKeyExpired()) {
            callback.onReceiveVerifyServerResponse(ErrorCodes.SSL_TOKEN_EXPIRED);
        } else {
            Helper.executeTask(summaryReportTask);
        }
        return true;
    }

    public void print(TransactionReceipt param) {
        // All printing goes through the one VelsafenPrinter created with the singleton. A registered
        // device stays registered until unregisterPrinter() is called.
        _velsafenPrinter.print(param);
    }

    public void registerPrinter(VelsafenPrinterDevice device){
        _velsafenPrinter.registerPrinter(device);
    }

    public void unregisterPrinter() {
        _velsafenPrinter.unregisterPrinter();
    }
}
