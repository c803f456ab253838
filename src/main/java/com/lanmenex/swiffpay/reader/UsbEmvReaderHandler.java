/*
 * Tracks a USB-attached EMV card reader through status callbacks from an mUsbReceiver and reports
 * reader presence to the presenter. registerUsbReceiver must run before a status 3 callback
 * arrives, because that case reads usbReceiver.cr without a null check. When status 3 arrives
 * while connectPending is true, the handler connects to the card, reads its KSN, registers the
 * receiver with the shared VelsafenInterface and passes a config map to the presenter's
 * showReceipt.
 */
package com.lanmenex.swiffpay.reader;

import android.content.Context;

import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.PaymentPresenter;
import com.velsafen.sdk.EMVReaderInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionInterfaceListener;
import com.velsafen.sdk.mUsbReceiver;

import java.util.HashMap;

public final class UsbEmvReaderHandler implements EMVReaderInterfaceListener {
    public mUsbReceiver usbReceiver;
    public Context context;
    /**
     * connectPending gates the card hand-off in status 3; ibankReady is set true by status 0 and
     * false by status 4.
     */
    boolean connectPending = false, ibankReady = false;
    PaymentPresenter controller;


    public UsbEmvReaderHandler(Context context, PaymentPresenter controller) {
        this.context = context;
        this.controller = controller;
        connectPending = false;
    }

    /**
     * Creates the USB receiver and listens for USB permission, attach and detach broadcasts.
     */
    public final void registerUsbReceiver() {
        usbReceiver = new mUsbReceiver(context, this);
        usbReceiver.registerListener();
    }

    public final void unregisterUsbReceiver() {
        if (usbReceiver != null) usbReceiver.unregisterListener();
    }

    @Override
    public final void onReceiveCustomerData(String[] arg0) {
    }

    @Override
    public final void onReceiveEMVReaderStatus(int readerStatus) {

        // Only codes 0, 3 and 4 change anything; 1, 2 and any unlisted code fall through with no
        // effect.
        switch (readerStatus) {
            case 0:
                ibankReady = true;
                controller.setState(AppConstants.ReaderType.ibank);
                controller.setBusy(true);
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                // connect to the card and hand its KSN over for the transaction
                controller.setState(AppConstants.ReaderType.ibank);
                if (connectPending) {
                    controller.getView().showProgress(TransactionInterfaceListener.TRANXPROGRESS.reading);
                    // The flag is cleared before connecting, so a repeated status 3 does nothing
                    // until the flag is set true again.
                    connectPending = false;

                    usbReceiver.cr.connect();
                    // The KSN comes back as bytes and is hex-encoded so it can travel in the
                    // string map given to showReceipt.
                    String ksn = PaymentUtils.toHex(usbReceiver.cr.getKSN());

                    HashMap<String, String> config2 = new HashMap<>();
                    config2.put("ksn", ksn);
                    config2.put("reader", "ibank");

                    // The receiver is placed in the VelsafenInterface singleton before the
                    // presenter receives the config, the same order the bbpos path uses with its
                    // reader.
                    VelsafenInterface.getInstance().setUsbReceiver(usbReceiver);
                    controller.showReceipt(config2);
                }

                break;

            case 4:
                ibankReady = false;
                // Reverses the effects of status 0: reader state none and busy false.
                controller.setState(AppConstants.ReaderType.none);
                controller.setBusy(false);
                break;
        }
    }
}
