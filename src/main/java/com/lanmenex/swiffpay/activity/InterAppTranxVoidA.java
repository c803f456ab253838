/*
 * Runs a void of an earlier transaction requested by another app, then returns the outcome to that
 * caller as result extras. initTransaction looks up the original by the number and reference
 * passed in the launching intent. Only when a stored record is found does it run the parent setup,
 * rewrite the intent's amount and references from that record, and prefill and optionally lock the
 * entry fields from an InterAppIntentHandler. showReceipt opens the receipt screen for a result;
 * onActivityResult copies the returned record back to the caller, while the back key returns a
 * cancellation code instead. paymentRequest is shared by these steps and is reset once a result is
 * sent.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants.DialogIntent;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.InterAppIntentHandler;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.History;

import java.util.HashMap;

public class InterAppTranxVoidA extends TranxVoidA {

	/**
	 * Set only when the launching intent carries a non-empty "source" extra. Every use checks it
	 * for null, so a void started without it skips prefill and leaves the caller-specific extras
	 * out of the result.
	 */
	public InterAppIntentHandler paymentRequest = null; 
	
	/**
	 * Record parcelled back by the receipt screen; its fields fill the result returned to the
	 * calling app.
	 */
	private History lastHistory = null;
	
	@Override
	protected final void initTransaction() {
		
		// Both extras must be non-empty. If either is missing, a non-cancelable dialog appears
		// whose only button ends the activity with response code -941.
		String transacNum = getIntent().getStringExtra("original_transaction_number");
		String transacRef = getIntent().getStringExtra("original_transaction_ref");
		
		if (TextUtils.isEmpty(transacNum) || TextUtils.isEmpty(transacRef)){
			
            AlertDialog alertDialog = new AlertDialog.Builder(InterAppTranxVoidA.this).setMessage(getResources().getString(R.string.interapp_invalid_transaction)).setTitle(getResources().getString(R.string.interapp_invalid_alert)).setCancelable(false).setNegativeButton(getResources().getString(R.string.interapp_return), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
						   Intent resultIntent = new Intent();
						   setResult(RESULT_OK, resultIntent);
						   
						   resultIntent.putExtra("transaction_response_code", "-941"); //-941 : original transaction is invalid
						   finish();
					   }
				   }).create();
			
			alertDialog.show(); 
		
		}else{
			
			Log.e("Main", "transacNum : " + transacNum + " | transacRef : " + transacRef);
			
			DBModel dbModel = DBModel.getInstance(this);
			History tempHistory = new History();
			// Looks up the stored record that matches both the number and the reference. Null
			// means no match, which gets the same -941 dialog as missing extras.
			History resultHistory = tempHistory.getHistoryByReference(transacNum, transacRef, dbModel.getDatabase(true));
			
			Log.e("Main", "try to go to void screen");
			if (resultHistory != null)
			{
				Log.e("Main", "go to void screen ! :)");
				history = resultHistory;
			}
			else
			{
				Log.e("Main", "failed to go :(");
				AlertDialog alertDialog = new AlertDialog.Builder(InterAppTranxVoidA.this).setMessage(getResources().getString(R.string.interapp_invalid_transaction)).setTitle(getResources().getString(R.string.interapp_invalid_alert)).setCancelable(false).setNegativeButton(getResources().getString(R.string.interapp_return), new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   dialog.cancel();
								   Intent resultIntent = new Intent();
								   setResult(RESULT_OK, resultIntent);
								   
								   resultIntent.putExtra("transaction_response_code", "-941"); 
								   finish();
							   }
						   }).create();
				
				alertDialog.show(); 
			}
		}

       // Guards everything below so none of it runs while the invalid-transaction dialog is up;
       // history is the inherited field set just above.
       if(history != null) {

        super.initTransaction();
		
        loadHistory();

		History history = this.history;

		Intent intent = getIntent();
        
        
        //the app is accepting form an interapp and not customer's user input
        //LETS PREFILL RELATED FIELDS WITH VALUES PASSED VIA INTERAPP !
        if(!TextUtils.isEmpty(intent.getStringExtra("source"))){
        	
            // The extras bundle is read before the amount and reference extras below are
            // rewritten, and the handler is given both that bundle and the rewritten intent.
            Bundle b = intent.getExtras();
            
            //command passed by the calling app
            //default is "pay"
            command = intent.getStringExtra("command");
            if(TextUtils.isEmpty(command)){
            	command = "pay";
            }
            // Amount and the four references come from the stored record, so the void carries the
            // original values whatever the caller sent; email, extra and mobile are written back
            // as received.
            intent.putExtra("amount", history.amount); //overrule amount regardless of value passed
            intent.putExtra("email", intent.getStringExtra("email"));  
            intent.putExtra("ref1", history.ref1_value);
            intent.putExtra("ref2", history.ref2_value);
            intent.putExtra("ref3", history.ref3_value);
            intent.putExtra("ref4", history.ref4_value);
            intent.putExtra("extra", intent.getStringExtra("extra"));  
            intent.putExtra("mobile", intent.getStringExtra("mobile"));  
           
            //initialize the payment request object
            paymentRequest = new InterAppIntentHandler(this, b, intent);
        }


        if(paymentRequest != null){
	        //initialize the payment fields...
        	if(!TextUtils.isEmpty(paymentRequest.amount)){
				// The caller's amount is converted with toPlainAmount before updateAmountDisplay
				// shows it. When amountOk is false, the total field can no longer be focused or
				// clicked, so the user cannot change it.
				amountEntered = PaymentUtils.toPlainAmount(paymentRequest.amount);
				
				updateAmountDisplay();
				if(paymentRequest.amountOk == false){
					totalAmountText.setFocusable(false);
					totalAmountText.setClickable(false);
				}
        	}
        	
       		// Each reference field is filled only when its setting is "1" or "2"; any other value
       		// leaves the field untouched. A false refNOk flag locks a filled field the same way as
       		// the amount.
       		if(settings.ref1Enable.equals("1") || settings.ref1Enable.equals("2")){
       			ref1Input.setText(paymentRequest.ref1);
        		if(paymentRequest.ref1Ok == false){
        			ref1Input.setFocusable(false);
        			ref1Input.setClickable(false);
        		}
        	}
       		
       		if(settings.ref2Enable.equals("1") || settings.ref2Enable.equals("2")){
       			ref2Input.setText(paymentRequest.ref2);
        		if(paymentRequest.ref2Ok == false){
        			ref2Input.setFocusable(false);
        			ref2Input.setClickable(false);
        		}
       		}
       		if(settings.ref3Enable.equals("1") || settings.ref3Enable.equals("2")){
       			ref3Input.setText(paymentRequest.ref3);
        		if(paymentRequest.ref3Ok == false){
        			ref3Input.setFocusable(false);
        			ref3Input.setClickable(false);
        		}
       		}
       		
       		if(settings.ref4Enable.equals("1") || settings.ref4Enable.equals("2")){
       			ref4Input.setText(paymentRequest.ref4);
        		if(paymentRequest.ref4Ok == false){
        			ref4Input.setFocusable(false);
        			ref4Input.setClickable(false);
        		}
       		}
       		
        }
       }
	}
	
	//opens the receipt and waits for its result
	@Override
	public final void showReceipt(HashMap<String, String> decodedData){

 		decodedData.toString();
 		
 		// Goes through this class's buildReceiptIntent override, so the receipt also receives the
 		// caller's email and mobile and whether each may be edited.
 		Intent receiptIntent = buildReceiptIntent(decodedData, PaymentReceiptA.class);
	 	// The request code is the ordinal of interapp_result_dialog_intent, which onActivityResult
	 	// maps back through DialogIntent.values() to handle the receipt's answer.
	 	startActivityForResult(receiptIntent, DialogIntent.interapp_result_dialog_intent.ordinal());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back ends the void with response code -999 and blank card and transaction fields. When a
	    // request exists, the caller's own email, mobile, references and extra are echoed under
	    // both spellings of each key. The event is still passed to the superclass afterwards.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent resultIntent = new Intent();
	    	setResult(RESULT_OK, resultIntent);
			
	    	resultIntent.putExtra("amount", paymentRequest != null ? paymentRequest.amount : null);
			resultIntent.putExtra("transaction_response_code", "-999");
        	resultIntent.putExtra("transaction_number", "");
        	resultIntent.putExtra("transaction_ref", "");
        	resultIntent.putExtra("order_info","");
        	resultIntent.putExtra("auth_code", "");
        	resultIntent.putExtra("card_type", "");
        	resultIntent.putExtra("cc_name", "");
        	resultIntent.putExtra("cc_number", "");
        	resultIntent.putExtra("currency","");
        	resultIntent.putExtra("TSI",  "");
        	resultIntent.putExtra("TVR","");
        	resultIntent.putExtra("CVMResult","");
            if (paymentRequest != null) {
            resultIntent.putExtra("customer_email", paymentRequest.email);
        	resultIntent.putExtra("email", paymentRequest.email);
        	resultIntent.putExtra("sms", paymentRequest.mobile);
        	resultIntent.putExtra("mobile", paymentRequest.mobile);
        	resultIntent.putExtra("ref1", paymentRequest.ref1);
        	resultIntent.putExtra("ref_1", paymentRequest.ref1);
        	resultIntent.putExtra("ref2", paymentRequest.ref2);
        	resultIntent.putExtra("ref_2", paymentRequest.ref2);
        	resultIntent.putExtra("ref3", paymentRequest.ref3);
        	resultIntent.putExtra("ref_3", paymentRequest.ref3);
        	resultIntent.putExtra("ref4", paymentRequest.ref4);
        	resultIntent.putExtra("ref_4", paymentRequest.ref4);
        	resultIntent.putExtra("extra", paymentRequest.extra);
			
			// Cleared after its values are copied into the result.
			paymentRequest.reset();
            }
			
	    	finish();
	    }
	    
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onActivityResult(int requestKey, int resultCode, Intent data) {

        // requestKey has to be a DialogIntent ordinal, as showReceipt uses.
        DialogIntent dialogIntent = DialogIntent.values()[requestKey];
        
		switch (dialogIntent) {

			case interapp_result_dialog_intent:
				
				// Only an OK result flagged backToHistory finishes the activity; any other answer
				// from the receipt leaves the void screen open.
				if (resultCode == RESULT_OK){
					//check the data to see if we should go back to history
					if(data.getBooleanExtra("backToHistory", false)){
						Intent intent1 = new Intent();
					
						if(paymentRequest != null){
							// Response code, transaction number, reference and card details come
							// from the returned record and currency from the terminal settings.
							// Contact and reference values come from the request, with the email
							// replaced by the one the receipt returned.
							lastHistory = (History) data.getParcelableExtra("History");
							paymentRequest.email = data.getStringExtra("inter_app_email");
							//populate the intent to return
							intent1.putExtra("amount", lastHistory.amount);
							intent1.putExtra("transaction_response_code", lastHistory.response_code);
				        	intent1.putExtra("transaction_number", lastHistory.transaction_num);
				        	intent1.putExtra("transaction_ref", lastHistory.transaction_ref);
				        	intent1.putExtra("order_info",lastHistory.order_info);
				        	intent1.putExtra("auth_code", lastHistory.auth_code);
				        	intent1.putExtra("card_type", lastHistory.card_type);
				        	intent1.putExtra("cc_name", lastHistory.ccname);
				        	intent1.putExtra("cc_number", lastHistory.ccnum);
				        	intent1.putExtra("currency",settings.currencyCode); //settings currency
				        	intent1.putExtra("TSI",  lastHistory.tsi);
				        	intent1.putExtra("TVR",lastHistory.tvr);
				        	intent1.putExtra("CVMResult",lastHistory.cvm_result);
				        	intent1.putExtra("customer_email", paymentRequest.email);
				        	intent1.putExtra("email", paymentRequest.email);
				        	intent1.putExtra("sms", paymentRequest.mobile);
				        	intent1.putExtra("mobile", paymentRequest.mobile);
				        	intent1.putExtra("ref1", paymentRequest.ref1);
				        	intent1.putExtra("ref_1", paymentRequest.ref1);
				        	intent1.putExtra("ref2", paymentRequest.ref2);
				        	intent1.putExtra("ref_2", paymentRequest.ref2);
				        	intent1.putExtra("ref3", paymentRequest.ref3);
				        	intent1.putExtra("ref_3", paymentRequest.ref3);
				        	intent1.putExtra("ref4", paymentRequest.ref4);
				        	intent1.putExtra("ref_4", paymentRequest.ref4);
				        	intent1.putExtra("extra", paymentRequest.extra);
							setResult(RESULT_OK, intent1);
							
							paymentRequest.reset();
						
						}
				    	
				    	// success is added to the same intent and setResult is called again, so
				    	// the caller always gets this flag; without a request it is the only
				    	// extra.
				    	intent1.putExtra("success", true);
				    	setResult(RESULT_OK,intent1);
				    	
				    	finish();
					}
				}			
				
			break;
			default:
				super.onActivityResult(requestKey, resultCode, data);
		}
	}
	
	//override this to add more interapp related references
	@Override
	protected final Intent buildReceiptIntent(HashMap<String, String> decodedData, Class toClass){
		
		Intent receiptIntent = super.buildReceiptIntent(decodedData, toClass);
		
		// Contact values and their editability flags are added only for app-launched voids;
		// otherwise the parent's intent is returned as built.
		if (paymentRequest != null) {
		receiptIntent.putExtra("inter_app_email", paymentRequest.email);	
		receiptIntent.putExtra("customer_email_editable", paymentRequest.emailOk);
		receiptIntent.putExtra("inter_app_sms", paymentRequest.mobile);
		receiptIntent.putExtra("mobile_editable", paymentRequest.mobileOk);
		}
		
		return receiptIntent;
	}
}
