/*
 * Contract that adds or removes a listener per TransactionType, clears them, and triggers a
 * refresh and an options-menu refresh.
 */
package com.lanmenex.swiffpay.contract;

import com.lanmenex.swiffpay.adapters.AppConstants.TransactionType;

public interface TransactionListenerRegistry {
    void addListener(TransactionType transactionType);

    void clear();

    void refresh();

    void refreshOptionsMenu();

    void removeListener(TransactionType transactionType);
}
