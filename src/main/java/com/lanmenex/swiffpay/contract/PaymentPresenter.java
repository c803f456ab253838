/*
 * Contract between a payment screen and what drives it: it exposes its view and a ReaderType state
 * with getter and setter, and takes results, receipts, details, summaries and fields as
 * string-to-string HashMaps.
 */
package com.lanmenex.swiffpay.contract;

import com.lanmenex.swiffpay.adapters.AppConstants.ReaderType;

import java.util.HashMap;

public interface PaymentPresenter {
    PaymentView getView();

    ReaderType getState();

    String getTitle();

    void refresh();

    void setBusy(boolean busy);

    void setEnabled(boolean enabled);

    void setFlags(boolean first, boolean second);

    void setResult(boolean success, HashMap<String, String> result);

    void setState(ReaderType readerType);

    void showDetails(HashMap<String, String> details);

    void showReceipt(HashMap<String, String> receipt);

    void showSummary(HashMap<String, String> summary);

    void updateFields(HashMap<String, String> fields);
}
