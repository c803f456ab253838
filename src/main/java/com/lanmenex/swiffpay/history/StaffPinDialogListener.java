/*
 * Handles the settle button of the staff PIN dialog by checking that a staff name is selected and
 * that the PIN has exactly the configured length, then requesting settlement. The HistoryFragment
 * passed in is used as both listeners for makeSettlement, so its callbacks handle the reply.
 */
package com.lanmenex.swiffpay.history;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.VelsafenInterface;

import java.util.HashMap;

final class StaffPinDialogListener implements DialogInterface.OnClickListener{
	 final HistoryFragment fragment;
	 final Spinner spinner;
	 final EditText pinInput;

	StaffPinDialogListener(HistoryFragment fgt, Spinner soc, EditText spn) {
		fragment = fgt;
		spinner = soc;
		pinInput = spn;
	}
/**
* Invoked when the user selects the settlement button; validates the staff pin and requests settlement.
* @param dialog
* @param id
*/
	
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		boolean isPassValidation=false;
        // With an empty spinner the position is -1, and a missing-name alert is shown.
        if(spinner.getSelectedItemPosition()<0){
       	 PaymentUtils.showAlert((Context) fragment.i(), fragment.j().getString(R.string.error), fragment.j().getString(R.string.error_no_staff_name)); 
         }else if(pinInput.getText().toString().length()!=fragment.settings.fgsLimitOne){
       	  String errormsg=String.format(fragment.j().getString(R.string.error_staffpin_length),fragment.settings.fgsLimitOne);
       	  PaymentUtils.showAlert((Context) fragment.i(), fragment.j().getString(R.string.error), errormsg);
          }
         else{
        	 isPassValidation=true;
         }
       
         if(isPassValidation){    
        	 // Progress shown here is hidden by the fragment's settlement callbacks.
        	 PaymentUtils.showProgress(fragment.i());
        	 MerchantPreferences settings = new MerchantPreferences(fragment.i());
        	 
        	 HashMap<String, String> settlement = new HashMap<String, String>();
             settlement.put("mid", settings.merchantId);
             settlement.put("staff_pin", pinInput.getText().toString());
             // The selected spinner position chooses the SDK user account before the request is
             // sent.
             VelsafenInterface.getInstance().setUserAccountWithIndex(spinner.getSelectedItemPosition());
             VelsafenInterface.getInstance().makeSettlement(fragment.i(), fragment, fragment, settlement);
     			}
     		}
	   }
