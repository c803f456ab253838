package com.lanmenex.swiffpay.history;

import android.content.DialogInterface;

/**
 * Cancels the settlement dialog. The fragment it holds is not used by onClick.
 */
final  class CancelDialogListener implements DialogInterface.OnClickListener{
	final HistoryFragment fragment;

	CancelDialogListener(HistoryFragment fgt) {
		fragment = fgt;
	}
/**
* Invoked when the user selects the cancel button
* @param dialogInterface
* @param i
*/
	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}
	
	
}
