/*
 * Extends ReaderWisepad2 and registers itself as its listener, turning Wisepad connection, status,
 * error, swipe and EMV callbacks into updates on a shared ReaderManager session and its view. It
 * writes the session fields readerType, state, emvMode, chipErrorCount, fallbackMsr,
 * transactionData and responseData, and passes online-authorization and PIN-block callbacks to the
 * session. When the connection status turns connected or none while session.waitingForResponse is
 * true, it notifies session.lock so a thread waiting there resumes. Dialog buttons either clear
 * the view, restart the card check, or clear the view and start a whole new transaction.
 */
package com.lanmenex.swiffpay.reader;

import android.content.Context;
import android.content.DialogInterface;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.velsafen.sdk.ReaderWisepad2;
import com.velsafen.sdk.TransactionInterfaceListener;
import com.velsafen.sdk.WisepadInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;

public final class WisepadReaderHandler extends ReaderWisepad2 implements WisepadInterfaceListener {
    private ConnectionStatus connectionStatus;
    ReaderManager session;

    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            session.view.getView().clear();
        }
    };

    /**
     * Restarts the card check accepting either a swipe or a chip insert.
     */
    private DialogInterface.OnClickListener checkCardListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            checkCard(TranxMode.swipe_insert);
        }
    };

    private DialogInterface.OnClickListener errorOkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            session.view.getView().clear();
            ((TransactionController) session.view).startTransaction(session.view.getTitle());
        }
    };

    public WisepadReaderHandler(Context context, String serialNumber, ReaderManager session) {
        super(context, serialNumber);
        setListener(this);
        this.session = session;
    }

    public final boolean isWisepad2() {
        // readerType holds an enum name set on connection, or "" once the reader disconnects.
        return session.readerType.equals(AppConstants.ReaderType.wisepad_2.name()) || session.readerType.equals(AppConstants.ReaderType.wisepad_2_plus.name());
    }

    public final void startCardTransaction(boolean isContact) {
        // The transaction is started first; for a contactless read, startContactless is then
        // called on top of it.
        startTransaction(session.view.getView().getTotalAmount(), session.view.getView().getCashbackAmount(), session.amount, session.view.getTitle());
        if (isContact) {
            session.view.getView().showMessage(session.context.getResources().getString(R.string.msg_swipe_or_chip));
        } else {
            startContactless();
            session.view.getView().showMessage(session.context.getResources().getString(R.string.msg_contactless));
        }
    }

    @Override
    public final void onReceiveConnectionStatus(ConnectionStatus status) {
        status.name();
        connectionStatus = status;

        switch (status) {
            case connected:
                // Any series other than WISEPAD2 is recorded as wisepad_2_plus.
                if (session.wppReader.SERIES == ReaderWisepad2.TYPE.WISEPAD2) {
                    session.readerType = AppConstants.ReaderType.wisepad_2.name();
                    session.view.setState(AppConstants.ReaderType.wisepad_2);
                } else {
                    session.readerType = AppConstants.ReaderType.wisepad_2_plus.name();
                    session.view.setState(AppConstants.ReaderType.wisepad_2_plus);
                }

                if (session.waitingForResponse) {

                    // notify requires holding the lock's monitor, which is why it sits inside the
                    // synchronized block; otherwise an IllegalMonitorStateException is thrown.
                    synchronized (session.lock) {
                        session.lock.notify();
                    }
                }

                session.view.setBusy(true);
                break;
            case none:
                session.readerType = "";
                session.view.setState(AppConstants.ReaderType.none);
                if (session.waitingForResponse) {

                    synchronized (session.lock) {
                        session.lock.notify();
                    }
                }

                session.view.setBusy(false);
                break;
        }
    }

    @Override
    public final void onReceiveReaderStatus(ReaderStatus status) {

        switch (status) {
            case card_blocked:
                session.view.getView().showDialog(session.context.getResources().getString(R.string.error_title), session.context.getResources().getString(R.string.error_card_blocked), null, cancelListener, "", session.context.getResources().getString(R.string.ok));
                break;

            case card_detected:
                session.view.getView().showProgress(TransactionInterfaceListener.TRANXPROGRESS.reading);

                // A detected card marks the transaction as started in EMV mode; a later accepted
                // swipe resets emvMode to false.
                session.state = ReaderManager.TransactionState.start;
                session.emvMode = true;
                break;
            case card_not_detected:
                // Card removal in the online or receive state only resets the state; in any other
                // state it is reported as a timeout error.
                if (session.state == ReaderManager.TransactionState.online || session.state == ReaderManager.TransactionState.receive) {
                    session.state = ReaderManager.TransactionState.none;
                } else {
                    session.state = ReaderManager.TransactionState.none;
                    session.view.getView().clear();
                    session.view.getView().showResult(session.context.getResources().getString(R.string.error_title), session.context.getResources().getString(R.string.error_miura_trx_timeout));
                }

                break;
            case cancel:
                // A cancel during online processing is silent, during receive it refreshes the
                // view, and otherwise it shows a cancellation result.
                if (session.state == ReaderManager.TransactionState.online) {
                    session.state = ReaderManager.TransactionState.none;
                } else if (session.state == ReaderManager.TransactionState.receive) {
                    session.state = ReaderManager.TransactionState.none;
                    session.view.refresh();
                } else {
                    session.state = ReaderManager.TransactionState.none;
                    session.view.getView().clear();
                    session.view.getView().showResult(session.context.getResources().getString(R.string.header_st100_timeout), session.context.getResources().getString(R.string.alert_st100_cancel));
                }

                break;
            // Bad swipes are ignored here.
            case bad_swipe:
                break;
            case chip_error:
                session.chipErrorCount++;

                // With fgsCountOne 3, the first two chip errors show the plain failure; the third
                // shows the fallback dialog and sets fallbackMsr, so the next swipe is marked as a
                // fallback.
                if (session.chipErrorCount >= session.config.fgsCountOne) {
                    session.view.getView().showDialog(session.context.getResources().getString(R.string.error_title), session.context.getResources().getString(R.string.error_chip_error_fallback), cancelListener, checkCardListener, session.context.getResources().getString(R.string.cancel), session.context.getResources().getString(R.string.ok));
                    session.fallbackMsr = true;
                } else {
                    session.view.getView().showDialog(session.context.getResources().getString(R.string.error_title), session.context.getResources().getString(R.string.error_chip_read_failure), cancelListener, checkCardListener, session.context.getResources().getString(R.string.cancel), session.context.getResources().getString(R.string.ok));
                }

                break;
            case force_fallback:
                // Jumps the counter straight to the threshold and allows magstripe fallback
                // immediately.
                session.chipErrorCount = session.config.fgsCountOne;
                session.fallbackMsr = true;
                session.view.getView().showDialog(session.context.getResources().getString(R.string.error_title), session.context.getResources().getString(R.string.error_chip_error_fallback), cancelListener, checkCardListener, session.context.getResources().getString(R.string.cancel), session.context.getResources().getString(R.string.ok));
                break;
        }
    }

    @Override
    public final void onReceiveErrorStatus(ErrorStatus status) {

        switch (status) {
            case none:
                break;
            case timeout:
                break;
            case insert_swipe_or_tap:
                // Resets the state and turns off contactless; the OK button then clears the view
                // and starts a new transaction.
                session.state = ReaderManager.TransactionState.none;
                session.contactless = false;

                session.view.getView().showDialog(session.context.getResources().getString(R.string.header_tranx_not_possible), session.context.getResources().getString(R.string.alert_tranx_not_possible2), null, errorOkListener, null, session.context.getResources().getString(R.string.ok));
                break;
            case insert_swipe:
                session.state = ReaderManager.TransactionState.none;
                session.contactless = false;

                session.view.getView().showDialog(session.context.getResources().getString(R.string.header_tranx_not_possible), session.context.getResources().getString(R.string.alert_tranx_not_possible1), null, errorOkListener, null, session.context.getResources().getString(R.string.ok));
                break;
        }
    }

    @Override
    public final void onReceiveMagSwipeResponse(HashMap<String, String> magData) {
        // Swipe data with no service code is silently dropped.
        if (!magData.containsKey("service_code"))
            return;

        String servicecode = magData.get("service_code");

        // A rejected service code prompts the user to insert the card, and the OK button restarts
        // the card check.
        if (!session.isAllowedServiceCode(servicecode)) {
            session.view.getView().showDialog(session.context.getResources().getString(R.string.error_title), session.context.getResources().getString(R.string.error_insert_card), null, checkCardListener, null, session.context.getResources().getString(R.string.ok));
        } else {
            session.emvMode = false;

            // Tags the data with the connected model's enum name, wisepad_2 or wisepad_2_plus.
            magData.put("reader", session.readerType);

            if (session.fallbackMsr) magData.put("fallback_msr", "1");

            session.view.getView().showProgress(TransactionInterfaceListener.TRANXPROGRESS.reading);

            // The swipe data is stored on the session before the presenter receives it.
            session.transactionData = magData;

            session.view.updateFields(magData);
        }
    }

    @Override
    public final void onReceiveResponseReader(HashMap<String, String> tagMap) {
        // The first map received becomes responseData itself; later maps are merged into it, and
        // keys from the newer map overwrite older values.
        if (session.responseData != null)
            session.responseData.putAll(tagMap);
        else session.responseData = tagMap;

        session.view.showSummary(session.responseData);
    }

    @Override
    public final void onReceiveRequestGoOnline(HashMap<String, String> emvTags, String AmountAuthorized) {
        // Online authorization is handled by the session.
        session.onReceiveRequestGoOnline(emvTags, AmountAuthorized);
    }

    @Override
    public final void onReceiveSelectAIDs(ArrayList<String> aids) {
        session.view.getView().showMerchantList(aids);
    }

    @Override
    public final void onReceivePinBlockResponse(HashMap<String, String> pinBlock) {
        // PIN block handling is left to the session.
        session.onReceivePinBlockResponse(pinBlock);
    }
}
