/*
 * Dialog button listener used by showCustomDialog. It cancels the dialog whose button was pressed
 * and keeps the activity it was given when built.
 */
package com.lanmenex.swiffpay.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class CancelStartListener implements DialogInterface.OnClickListener {

    final Activity activity;
    final Intent intent = null;

    CancelStartListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
