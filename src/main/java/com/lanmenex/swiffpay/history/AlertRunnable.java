/*
 * Holds a title and message that PaymentFragment.showResult posts to uiHandler; when run, it shows
 * them through PaymentUtils.showAlert.
 */
package com.lanmenex.swiffpay.history;

import android.content.Context;

import com.lanmenex.swiffpay.adapters.PaymentUtils;

final class AlertRunnable implements Runnable {
    final PaymentFragment fragment;
    final String title;
    final String message;

    AlertRunnable(PaymentFragment fragment, String title, String message) {
        this.fragment = fragment;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void run() {
        PaymentUtils.showAlert((Context) fragment.i(), title, message);
    }
}
