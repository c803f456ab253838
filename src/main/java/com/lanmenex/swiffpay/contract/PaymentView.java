/*
 * Contract for the payment screen's view: getters return the entered amounts, references, staff
 * PIN and merchant key as strings, and setters and show methods push fields, labels, progress,
 * dialogs, receipts and results back onto it. Map-based methods carry data as string-to-string
 * maps, and showDetails takes a LinkedHashMap, so its entries keep insertion order.
 */
package com.lanmenex.swiffpay.contract;

import android.content.DialogInterface;

import com.velsafen.sdk.History;
import com.velsafen.sdk.TransactionInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public interface PaymentView {
    void clear();

    void dismissDialog();

    void resetInputs();

    String getRef1();

    String getCashAdvanceAmount();

    String getRef2();

    History getHistory();

    String getMerchantPartnerKey();

    String getTotalAmount();

    String getStaffPin();

    String getRef3();

    String getRef4();

    String getCashbackAmount();

    String getTipAmount();

    boolean isCashbackEnabled();

    void onCancel();

    void resetProgressSteps();

    void setField(String key, String value);

    void setLabel(String key, String value);

    void setBatteryLevel(int level);

    void showDetails(LinkedHashMap<String, String> details);

    /**
     * The two listeners and the two labels pair up by position: the positive ones go to one button
     * and the negative ones to the other.
     */
    void showDialog(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, String positiveLabel, String negativeLabel);

    void showFields(HashMap<String, String> fields);

    void showMerchantList(ArrayList<String> merchants);

    void showMessage(String message);

    void showProgress(TransactionInterfaceListener.TRANXPROGRESS progress);

    void showReceipt(HashMap<String, String> receipt);

    void showResult(String title, String message);

    void showSummary(HashMap<String, String> summary);

    void showTransaction(HashMap<String, String> transaction, String type);
}
