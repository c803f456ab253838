/*
 * Builds the repeat-request dialog that PaymentFragment.dismissDialog posts to uiHandler, with
 * title_repeat_request and msg_repeat_request texts and no and yes captions wired to
 * RepeatDeclineListener and RepeatAcceptListener.
 */
package com.lanmenex.swiffpay.history;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;

final class RepeatRequestRunnable implements Runnable {
    final PaymentFragment fragment;

    RepeatRequestRunnable(PaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        PaymentUtils.showAlertDialogWithCancel(fragment.i(),
                fragment.a(R.string.title_repeat_request),
                fragment.a(R.string.msg_repeat_request),
                new RepeatDeclineListener(this),
                new RepeatAcceptListener(this),
                fragment.a(R.string.no),
                fragment.a(R.string.yes));
    }
}
