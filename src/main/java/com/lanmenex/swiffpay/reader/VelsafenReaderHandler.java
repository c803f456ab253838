/*
 * Connects one VelsafenReader, chosen by the reader name given at construction ("bbpos", "unimag"
 * or "goldenseed"), to the presenter. startReader must run first, because most callbacks use the
 * reader field without a null check; only startListening, stopListening and releaseReader guard
 * against null. A read begins with startCardRead; the reader then calls back with swipe data,
 * numeric status codes, and requests for the amount, the terminal time, final confirmation and
 * online processing. The handler answers those requests directly on the reader or forwards the
 * data to the presenter through updateFields, showReceipt and showSummary. onReceiveReaderStatus
 * and onReceiveResponseReadCard share chipErrorCount and fallbackAllowed to decide when a
 * magstripe swipe of a chip card is accepted.
 */
package com.lanmenex.swiffpay.reader;

import android.content.Context;
import android.content.DialogInterface;

import com.bbpos.emvswipe.EmvSwipeController;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.PaymentPresenter;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenReader;
import com.velsafen.sdk.VelsafenReaderInterfaceListener;
import com.velsafen.sdk.TransactionInterfaceListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reacts to VelsafenReader callbacks for the named reader ("bbpos", "unimag" or "goldenseed") and
 * forwards card data and state changes to the presenter.
 */
public final class VelsafenReaderHandler implements VelsafenReaderInterfaceListener {

    VelsafenReader reader;
    public String readerName;
    /**
     * Counts chip read failures (status 6 or 10); a swipe of a chip card is refused while this is
     * below config.fgsCountOne.
     */
    int chipErrorCount = 0;
    String currencyCode;
    PaymentPresenter controller;
    Context context;
    /**
     * Holds the most recent tag map passed to onRequestOnlineProcess.
     */
    public HashMap<String, String> onlineRequestData;
    /**
     * firmware411 selects startEmvLevelOne over startEmv in status 5; fallbackMsr is set true by
     * status 5 and false once swipe data is accepted.
     */
    public boolean firmware411, fallbackMsr;
    /**
     * Becomes true after enough chip failures or a forced fallback; it then marks accepted swipe
     * data with fallback_msr=1.
     */
    boolean fallbackAllowed;
    MerchantPreferences config;

    public VelsafenReaderHandler(Context context, PaymentPresenter controller, String readername) {
        this.context = context;
        this.controller = controller;
        this.fallbackAllowed = false;
        this.readerName = readername;
        // Supplies fgsCountOne, the chip-failure threshold for swipe fallback.
        config = new MerchantPreferences(context);
    }

    public final void startReader() {
        reader = new VelsafenReader(context, this, readerName);
        startListening();
    }

    public final void startListening() {
        // The null checks let these three methods be called before startReader without effect.
        if (reader != null) reader.registerListen(readerName);
    }

    public final void stopListening() {
        if (reader != null) reader.stopListen(readerName);
    }

    public final void releaseReader() {
        if (reader != null) reader.release(readerName);
    }

    @Override
    public final void onReceiveDeviceInfo(HashMap<String, String> map) {
        String batteryLevel = map.get("battery");

        // Only the exact string "4.11" sets the flag; a map with no firmwareVersion key throws a
        // NullPointerException here.
        if (map.get("firmwareVersion").equals("4.11")) firmware411 = true;
        else firmware411 = false;

        // A battery value that is missing or not an integer makes parseInt throw.
        int battery = Integer.parseInt(batteryLevel);

        controller.getView().setBatteryLevel(battery);
        controller.setBusy(true);
    }

    @Override
    public final void onReceiveEmvTransactionResult(HashMap<String, String> tranxResult, String authCode) {
        controller.showSummary(tranxResult);
    }

    @Override
    public final void onRecieveBBPosAPDUCommand(String command) {

    }

    @Override
    public final void onRequestPinEntry() {
    }

    @Override
    public final void onReturnPowerOnIccResult(boolean iccInserted, String ksn, String atr) {
        if (iccInserted) {
            HashMap<String, String> config = new HashMap<>();
            config.put("ksn", ksn);
            config.put("reader", "bbpos");

            // The reader is registered with the shared VelsafenInterface before the EMV transaction
            // starts. The transaction config names the reader as "bbpos".
            VelsafenInterface.getInstance().setVelsafenReader(reader);
            controller.showReceipt(config);
        } else {
            controller.getView().clear();
        }
    }

    @Override
    public final void onReceiveRequestTerminalTime() {
        Date currentDate = new Date();

        // Formats the current time as twelve digits, two each for year, month, day, hour, minute
        // and second, in the device time zone; Locale.US keeps the digits ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        String reqTimeStr = dateFormat.format(currentDate);

        reader.sendTerminalTime(reqTimeStr);
    }

    @Override
    public final void onReceiveResponseReadCard(HashMap<String, String> response) {
        response.toString();

        // A reader-reported error shows a dialog whose OK button runs startCardRead again.
        if (response.containsKey("error_message")) {
            controller.getView().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_swipe), null, retryListener, null, context.getResources().getString(R.string.ok));
        } else {
            if (readerName.equals("bbpos")) {
                String servicecode = response.get("service_code");

                // By the ISO 7813 convention, a service code starting with 2 or 6 marks a chip
                // card. Such a swipe is treated as a chip card until chipErrorCount reaches
                // fgsCountOne. For example, with fgsCountOne 3 and two chip failures, a swipe with
                // service code "201" gets the insert-card dialog; after a third failure it passes.
                // A response with no service_code throws a NullPointerException at startsWith.
                boolean iccCard = readerName.equals("bbpos") &&
                        ((servicecode.startsWith("6")) || (servicecode.startsWith("2"))) &&
                        chipErrorCount < config.fgsCountOne;

                if (!iccCard) {
                    fallbackMsr = false;
                    // The fallback_msr marker is added only after fallback was allowed, so a plain
                    // swipe of a magstripe-only card goes without it.
                    if (fallbackAllowed) response.put("fallback_msr", "1");
                    controller.getView().showProgress(TransactionInterfaceListener.TRANXPROGRESS.reading);
                    controller.updateFields(response);
                } else {
                    controller.getView().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_insert_card), null, retryListener, null, context.getResources().getString(R.string.ok));
                }
            } else {
                // Readers other than bbpos skip the service-code check and go straight to
                // processing.
                fallbackMsr = false;
                controller.getView().showMessage(context.getResources().getString(R.string.msg_processing));
                controller.getView().showProgress(TransactionInterfaceListener.TRANXPROGRESS.processing);
                controller.updateFields(response);
            }
        }
    }

    @Override
    public final void onReceiveSetAmount() {
        EmvSwipeController.TransactionType transactionType;
        // A presenter title of "refund" selects a REFUND transaction; any other title selects
        // GOODS.
        if (controller.getTitle().equals("refund")) {
            transactionType = EmvSwipeController.TransactionType.REFUND;
        } else {
            transactionType = EmvSwipeController.TransactionType.GOODS;
        }

        // Grouping commas are stripped from the formatted amounts, so a formatted "1,234.50" is
        // sent as "1234.50".
        String amount = PaymentUtils.formatAmount(controller.getView().getTotalAmount(), "").replace(",", "");
        String cashbackAmount = PaymentUtils.formatAmount(controller.getView().getCashbackAmount(), "").replace(",", "");

        reader.setAmount(amount, cashbackAmount, currencyCode, transactionType);
    }

    @Override
    public final void onRequestFinalConfirm() {
        // The final confirmation is always approved without asking the user.
        reader.sendFinalConfirm(true);
    }

    @Override
    public final void onRequestOnlineProcess(HashMap<String, String> tagValueMap) {

        onlineRequestData = tagValueMap;

        HashMap<String, String> data = new HashMap<>();
        // The chip data travels only in cipher_text and ksn; the plain card fields are sent as
        // empty strings.
        data.put("mode", "emv_chip");
        data.put("cipher_text", tagValueMap.get("cipher_text"));
        data.put("ksn", tagValueMap.get("ksn"));
        data.put("reader", "bbpos");
        data.put("emvData", "");
        data.put("ccname", "");
        data.put("ccnum", "");
        data.put("expiry_yyyy", "");
        data.put("expiry_mm", "");

        controller.updateFields(data);
    }

    @Override
    public final void onRequestSelectApplication(ArrayList<String> appList) {
        controller.getView().showMerchantList(appList);
    }

    @Override
    public final void onRequestServerConnectivity() {
        // Connectivity is always reported as available, without checking.
        reader.sendServerConnectivity(true);
    }

    /**
     * Dismisses the dialog and clears the payment view.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            controller.getView().clear();
        }
    };

    /**
     * Used as the OK action in error dialogs; it starts a fresh card read for the current reader.
     */
    private DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            startCardRead();
        }
    };

    private DialogInterface.OnClickListener registerListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            startListening();
        }
    };

    public final void startCardRead() {
        // unimag and goldenseed only accept swipes; bbpos checks for either a swipe or a chip, and
        // any other name starts nothing.
        if (readerName.equals("unimag") || readerName.equals("goldenseed")) {
            reader.startSwipeCard(readerName);
            controller.getView().showMessage(context.getResources().getString(R.string.msg_swipe));
        } else if (readerName.equals("bbpos")) {
            reader.checkCard(readerName);
            controller.getView().showMessage(context.getResources().getString(R.string.msg_swipe_or_chip));
        }
    }

    @Override
    public final void onReceiveReaderStatus(int status) {

        // 0 puts the presenter in magswipeonly state, 1 cancels to none, and 13 offers auto
        // configuration.
        if (status == 0) {
            controller.setState(AppConstants.ReaderType.magswipeonly);
            controller.setBusy(true);
        } else if (status == 1) {
            controller.setState(AppConstants.ReaderType.none);
            controller.getView().onCancel();
        } else if (status == 13) {
            // offer to run the reader auto configuration
            controller.getView().onCancel();
            PaymentUtils.showConfirmDialog(context, context.getString(R.string.autoconfig_start_title), context.getString(R.string.autoconfig_start_message), startAutoConfigListener, context.getString(R.string.autoconfig_start_continue));
        } else if (status == 2) {
            if (controller.getState() != AppConstants.ReaderType.bbpos || controller.getState() != AppConstants.ReaderType.magswipeonly) {
                controller.setState(AppConstants.ReaderType.none);
                controller.setBusy(false);
            }
        } else if (status == 4) {
            // card read timed out
            controller.getView().showDialog(context.getResources().getString(R.string.header_card_timeout), context.getResources().getString(R.string.alert_card_timeout_msg), cancelListener, retryListener, context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.ok));
        } else if (status == 5) {
            controller.getView().showProgress(TransactionInterfaceListener.TRANXPROGRESS.reading);
            fallbackMsr = true;

            // Blocks the calling thread for one second before starting EMV; an interrupt is only
            // printed and the EMV start still follows.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // firmware411 comes from the last onReceiveDeviceInfo, so it is false until device
            // info has arrived.
            if (firmware411) reader.startEmvLevelOne();
            else reader.startEmv(controller.getTitle());

        } else if (status == 8) {
            controller.getView().clear();
            // The network task is dropped before the reader error is shown.
            VelsafenInterface.getInstance().disconnectNetworkTask();
            controller.getView().showResult(context.getResources().getString(R.string.reader_error_title), context.getResources().getString(R.string.error_bbpos_reader_response));
        } else if (status == 7) {
            // Requesting device info leads to onReceiveDeviceInfo, which sets the battery level
            // and firmware flag.
            reader.getDeviceInfo();
            controller.setState(AppConstants.ReaderType.bbpos);
        } else if (status == 6 || status == 10) {
            // chip read failed; after enough failures a swipe fallback is allowed
            chipErrorCount++;

            // With fgsCountOne 2, the first failure shows the plain chip error; the second shows
            // the fallback dialog and enables fallback, so the next chip-card swipe is accepted.
            if (chipErrorCount >= config.fgsCountOne) {
                controller.getView().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_chip_error_fallback), cancelListener, retryListener, context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.ok));
                fallbackAllowed = true;
            } else {
                controller.getView().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_chip_read_failure), cancelListener, retryListener, context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.ok));
            }
        } else if (status == 11) {
            // swipe fallback forced
            chipErrorCount = config.fgsCountOne;
            fallbackAllowed = true;
            controller.getView().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_chip_error_fallback), cancelListener, retryListener, context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.ok));
        } else if (status == 12) {
            // card blocked
            controller.getView().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_card_blocked), null, cancelListener, "", context.getResources().getString(R.string.ok));
        }
    }

    /**
     * Passes the host's result back to the reader: EMV tag 8A is the authorization response code
     * and tag 91 the issuer authentication data.
     */
    public final void sendOnlineResult(String dataStr, String hostResponseTag8a, String issuerResponseTag91) {
        reader.sendOnlineProcessingResult(dataStr, hostResponseTag8a, issuerResponseTag91);
    }

    private DialogInterface.OnClickListener startAutoConfigListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Dismisses the confirm dialog, shows a progress dialog whose cancel button stops the
            // run, then starts auto configuration.
            PaymentUtils.dismissAlertDialog();
            PaymentUtils.showProgress(context, cancelAutoConfigListener);
            reader.startAutoconfig();
        }
    };

    private DialogInterface.OnClickListener cancelAutoConfigListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            PaymentUtils.dismissProgress();
            reader.cancelAutoConfig();
        }
    };

    @Override
    public final void onAutoConfigCompleted() {
        // Device info is fetched again so the battery level and firmware flag reflect the reader
        // after configuration.
        reader.getDeviceInfo();
        PaymentUtils.dismissProgress();
        PaymentUtils.showAlert(context, context.getString(R.string.autoconfig_completed_title), context.getString(R.string.autoconfig_completed_message));
    }

    @Override
    public final void onAutoConfigError(EmvSwipeController.AutoConfigError error) {
        PaymentUtils.dismissProgress();
        // The error enum value is appended to the title text.
        PaymentUtils.showAlert(context, context.getString(R.string.autoconfig_error_title) + error, context.getString(R.string.autoconfig_error_message));
    }

    @Override
    public final void onAutoConfigProgressUpdate(double percentage) {
        PaymentUtils.setProgress(percentage);
    }
}
