package com.vellero.auth;

import android.content.DialogInterface;

/* Closes the warning dialog */
final class WarningDialogListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
