/*
 * Close-button listener for showCloseDialog. On SS or Main it finishes the activity; otherwise it
 * starts SS with FLAG_ACTIVITY_CLEAR_TOP, so a running SS instance is brought forward and the
 * activities above it are finished.
 */
package com.lanmenex.swiffpay.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.SS;

final class ReturnToInitListener implements DialogInterface.OnClickListener {

    final Activity activity;

    ReturnToInitListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // close the activity when already on SS or Main, otherwise return to SS
        if ( (activity instanceof SS) || (activity instanceof Main)) {
            activity.finish();
        } else {
            Intent intent = new Intent(activity, SS.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }
}
