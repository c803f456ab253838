package com.velsafen.sdk;

import android.app.Activity;

import com.vellero.auth.FGAccountList;
import com.vellero.auth.FGInterface;
import com.vellero.auth.FGInterfaceListener;

/**
 * Process-wide instance that receives the FGInterface callbacks and forwards them to
 * VelsafenController, VelsafenData or the link-device listener.
 */
public class Vellero implements FGInterfaceListener{
    /**
     * Self instance.
     */
    private static Vellero instance = null;

    /**
     * FGS verification result.
     */
    private boolean verifyStatus = false;

    /**
     * FGS verification response.
     */
    private String verifyResponse = "";

    /**
     * Link device listener.
     */
    private LinkDeviceInterfaceListener linkdeviceListener = null;

    /**
     * Application activity
     */
    private Activity activity;

    /**
     * Payment flag.
     */
    private boolean payment;

    /**
     * Gets Fgs instance.
     *
     * @return FGS instance.
     */
    public static Vellero getInstance() {
        if (instance == null) instance = new Vellero();
        return instance;
    }

    /**
     * Initialize FGS secure.
     *
     * @param act Application activity.
     * @param authurl Authentication url.
     */
    public void init (Activity act, String authurl){
        // Registered before init so the init result callbacks reach this object.
        FGInterface.getInstance().registerListener(this);
        FGInterface.getInstance().init(act, GlobalVariable.fgsSdkLogin, GlobalVariable.fgsSdkPasword, authurl);
    }

    /**
     * Checks FGS activation.
     *
     * @param code FGS activation code.
     */
    public void checkFgsActivation(String code) {
        try {
            FGInterface.getInstance().activateWithCode(code);
        } catch (Exception e) {
            // Activation errors are reported to the controller as a failed first verification.
            VelsafenController.getInstance().afterFirstVerification(false);
        }
    }

    /**
     * Verify FGS.
     *
     * @param data FGS data.
     */
    public void verifyFgsPin(String data) {
        // Selects the account from GlobalVariable.selectedUserAccount first, so the check runs
        // against that account.
        setUserAccount(GlobalVariable.selectedUserAccount);
        String grid = "123456789012";

        FGInterface.getInstance().verifyQRC(data, grid);
    }

    /**
     * Gets FGS verification status.
     *
     * @return FGS verification status.
     */
    public boolean getVerifyStatus(){
        return verifyStatus;
    }

    /**
     * Gets FGS verification response.
     *
     * @return FGS server response.
     */
    public String getVerifyResponse() {
        return verifyResponse;
    }

    /**
     * Add account to FGS.
     *
     * @param linkdeviceListener Listener for the add account result.
     * @param name User name.
     * @param identifier User identifier.
     * @param pin User pin.
     */
    public void addAccount(LinkDeviceInterfaceListener linkdeviceListener, String name, String identifier, String pin){
        // Kept for the add-account callbacks, which use it without a null check, so it must be set
        // before either one arrives.
        this.linkdeviceListener = linkdeviceListener;
        FGInterface.getInstance().addAccount(name, identifier, pin);
    }

    /**
     * Gets number of FGS account.
     *
     * @return Number of FGS account
     */
    public int getNumberOfAccounts() {
        // Any exception from the account list counts as zero accounts.
        int total = 0;
        try{
            total =  FGAccountList.getInstance().getNumberOfAccounts();
        } catch(Exception e){
            total = 0;
        }
        return total;
    }

    public void setUserAccount(int index){
        FGAccountList.getInstance().setSelectedAccountIndex(index);
    }

    public String getSelectedUserAccount(){
        return FGAccountList.getInstance().getSelectedAccountName();
    }

    /**
     * FGS on verification failed.
     *
     * @param fgs_error FGS error code.
     */
    @Override
    public void verifyQrcFailed(int fgs_error) {
        // Status, response, message and error code are written before the controller is notified,
        // so the controller reads the values for this failure.
        verifyStatus = false;
        verifyResponse = "-1";

        VelsafenData.getInstance().fgs_message = "";
        VelsafenData.getInstance().fgs_error = fgs_error;
        VelsafenController.getInstance().onReceiveVerifyPinResult();
    }

    /**
     * FGS on verification succeeded.
     *
     * @param fgs_message FGS server message.
     */
    @Override
    public void verifyQrcSucceeded(String fgs_message) {
        // The message is stored in VelsafenData before the controller is notified, because the
        // controller reads it from there.
        VelsafenData
.getInstance().fgs_message = fgs_message;
        VelsafenController.getInstance().onReceiveVerifyPinResult();
    }

    @Override
    public void activateFailed(int error) {
        // The activation result is reported to the controller as the outcome of the first
        // verification.
        VelsafenController.getInstance().afterFirstVerification(false);
    }

    @Override
    public void activateSucceeded() {
        VelsafenController.getInstance().afterFirstVerification(true);
    }

    @Override
    public void addAccountFailed(int errorMsg) {
        linkdeviceListener.onReceiveAddFailed(errorMsg);
    }

    @Override
    public void addAccountSucceeded(){
        linkdeviceListener.onReceiveAddAccountSuccessful();
    }

    @Override
    public void initFailed(int errorMsg) {
        // The init outcome is reported to the controller as the login server response.
        VelsafenController.getInstance().receiveLoginServerResponse(false);
    }

    @Override
    public void initSucceeded() {
        VelsafenController.getInstance().receiveLoginServerResponse(true);
    }
}
