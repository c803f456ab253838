/*
 * A Runnable that, when run, shows a no-permission alert if the fragment's config reports settings
 * as hidden, and otherwise does nothing. It reads config, so it must run after the fragment's view
 * has been created.
 */
package com.lanmenex.swiffpay.history;

import android.content.Context;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;

public final class SettingsOpener implements Runnable {
    final SettingsFragment fragment;

    public SettingsOpener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    public final void run() {
        if (fragment.config.isSettingsHidden()) {
            PaymentUtils.showAlert((Context) fragment.i(), "", fragment.j().getString(R.string.error_settings_no_permission));
        }
    }
}
