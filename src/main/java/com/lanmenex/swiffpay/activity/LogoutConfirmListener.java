/*
 * Confirm handler for the logout prompt: it raises AppConstants.logoutRequested, marks Main's card
 * screen as pending again so onLoadingChanged gets true, and shows the card screen through
 * removeListener.
 */
package com.lanmenex.swiffpay.activity;

import android.content.DialogInterface;

import com.lanmenex.swiffpay.adapters.AppConstants;

final class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final Main main;


    LogoutConfirmListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppConstants.logoutRequested = true;
        this.main.cardScreenPending = true;
        this.main.removeListener(AppConstants.TransactionType.CARD);
        this.main.e().g();
    }
}
