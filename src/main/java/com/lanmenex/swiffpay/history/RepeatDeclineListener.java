/*
 * Handles the no answer to the repeat-request dialog: clears the repeat flag and the pending count
 * that RepeatAcceptListener sets, then starts the controller's auto reversal and closes the
 * dialog.
 */
package com.lanmenex.swiffpay.history;

import android.content.DialogInterface;

import com.lanmenex.swiffpay.adapters.AppConstants;

final class RepeatDeclineListener implements DialogInterface.OnClickListener {
    final RepeatRequestRunnable runnable;

    RepeatDeclineListener(RepeatRequestRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppConstants.flagR = false;
        AppConstants.pendingCount = 0;
        runnable.fragment.controller.processAutoReversal();
        dialogInterface.cancel();
    }
}
