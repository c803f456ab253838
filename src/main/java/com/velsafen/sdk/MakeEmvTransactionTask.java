/*
 * Runs an EMV transaction, with its payment string and PIN, only when the location check returns
 * 0. The check and the controller call both happen in doInBackground on the worker thread, and
 * networklistener is handed to the controller with the payment. onPostExecute only passes a
 * non-zero check code to the geo listener.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

public class MakeEmvTransactionTask extends AsyncTask<String, Void, Integer> {

    Context context;
    NetworkTaskInterfaceListener	networklistener;
    GeoLocationInterfaceListener geoFencingInterface;
    String						payment;
    String                      pin;
    public MakeEmvTransactionTask(Context context,
                              NetworkTaskInterfaceListener networklistener,
                              GeoLocationInterfaceListener geoFencingInterface,
                              String payment,
                              String pin) {

        this.context					    = context;
        this.networklistener                = networklistener;
        this.geoFencingInterface            = geoFencingInterface;
        this.payment					    = payment;
        this.pin                            = pin;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(String... params) {
        int messageCode = Helper.checkGeoSetting(context);

        // Any non-zero code means the controller is never called from here, so the geo listener is
        // the only one told.
        if (messageCode == 0)
            VelsafenController.getInstance().makeEmvTransaction(context, networklistener, geoFencingInterface,payment, pin);
        return messageCode;
    }

    @Override
    protected void onPostExecute(Integer messageCode) {
        if(!(messageCode == 0)){ // Geo restrict
            geoFencingInterface.onReceiveErrorMsg(messageCode);
        }
    }
}
