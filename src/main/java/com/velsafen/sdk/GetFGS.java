package com.velsafen.sdk;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Verifies the PIN for the selected FGS account in the background, stores the result in
 * VelsafenData.fgs_message and passes it to the listener.
 */
class GetFGS extends AsyncTask<String, Integer, String> {
    private GetFGSInterfaceListener callback;
    private String fgs_pin;
    private Activity activity;

    public GetFGS(Activity activity, GetFGSInterfaceListener receiver, String fgs_pin) {
        callback = receiver;
        this.fgs_pin = fgs_pin;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        return verifyPin(fgs_pin);
    }

    @Override
    protected void onPostExecute(String fgs_message) {

        // Stored before the callback so the listener and later payment data read the same message.
        VelsafenData.getInstance().fgs_message = fgs_message;
        callback.onReceiveFGSMessage(fgs_message);
    }

    /**
     * Verify security pin.
     *
     * @param data Security pin.
     * @return Verification result.
     */
    private String verifyPin(String data) {
        // Returns "" for an empty PIN or a false verify status; otherwise returns the stored
        // verify response.
        if (data.length() == 0) return "";

        Vellero fgsHelper = Vellero.getInstance();
        fgsHelper.setUserAccount(GlobalVariable.selectedUserAccount);
        fgsHelper.getSelectedUserAccount();

        fgsHelper.verifyFgsPin(data);
        if (!fgsHelper.getVerifyStatus()) return "";
        return fgsHelper.getVerifyResponse();
    }
}
