/*
 * Handles the yes answer to the repeat-request dialog: marks a repeat in AppConstants, reopens the
 * progress dialog at the processing step and asks the controller to send the saved transaction.
 */
package com.lanmenex.swiffpay.history;

import android.content.DialogInterface;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.velsafen.sdk.TransactionInterfaceListener;

final class RepeatAcceptListener implements DialogInterface.OnClickListener {
    final RepeatRequestRunnable runnable;

    RepeatAcceptListener(RepeatRequestRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppConstants.flagR = true;
        // Counts each accepted repeat; RepeatDeclineListener resets it to 0.
        AppConstants.pendingCount++;
        runnable.fragment.showMessage(runnable.fragment.j().getString(R.string.msg_processing));
        runnable.fragment.showProgress(TransactionInterfaceListener.TRANXPROGRESS.processing);
        runnable.fragment.controller.sendSavedTransaction();
        dialogInterface.cancel();
    }
}
