/*
 * Screen for remote key injection on a connected card reader. onCreate registers the activity as
 * the UI callback of the shared TransactionController and asks it to act on the device.
 * setButtonsEnabled then shows the key-injection button only for a miura or ST100 reader, and the
 * terminal-reset button otherwise. Confirming calls startRKI with the matching reader, and each
 * status it reports swaps a single progress dialog for the next step's text or ends in a success
 * alert or a retry prompt. All dialog changes are posted to a Handler created on the UI thread.
 */
package com.lanmenex.swiffpay.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.c;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.ProgressView;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.velsafen.sdk.RemoteKeyInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;

public class RKIActivity extends c implements ProgressView, RemoteKeyInterfaceListener, VerifyServerInterfaceListener  {
	
	Button rkiButton;
	Button noneButton;
	private ProgressDialog progressDialog;
	/**
	 * Created in onCreate on the UI thread, so runnables posted from SDK and controller callbacks
	 * run there; onDestroy clears its queue.
	 */
	private Handler handler;
	private TransactionController deviceManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.rkiview);
		
		PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.rki_label));
		
		rkiButton = (Button) findViewById(R.id.rki_button);
		noneButton = (Button) findViewById(R.id.reader_none);
		
		rkiButton.setOnClickListener(rkiClickListener);
		noneButton.setOnClickListener(readerNoneClickListener);
		
		handler = new Handler();
		deviceManager = TransactionController.getInstance();
		deviceManager.uiCallback = this;
		deviceManager.performDeviceAction();
	}
	
	private View.OnClickListener rkiClickListener = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v) 
	    {
	    	  String title = getResources().getString(R.string.header_confirm_rki);
	    	  String message = getResources().getString(R.string.alert_confirm_rki);
	    	  String buttonLabel = "";
	    	  // The label inserted into the confirmation text is a fixed string for miura and the
	    	  // reader's reported type for ST100; for any other reader it stays empty.
	    	  if (deviceManager.deviceType == AppConstants.ReaderType.miura)
	    	  {
	    		  buttonLabel = getResources().getString(R.string.miura_label);
	    	  }
	    	  else if (deviceManager.deviceType == AppConstants.ReaderType.ST100)
	    	  {
	    		  buttonLabel = deviceManager.readerManager.getReaderType();
	    	  }
	    	  
		      String confirmText = String.format(message, buttonLabel);
		      PaymentUtils.showConfirmDialog(RKIActivity.this, title, confirmText, confirmListener, getResources().getString(R.string.ok));
	    }
	};
	
	private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() 
	{
		@Override
        public void onClick(DialogInterface dialog, int which) 
        {
        	// Reads the device type again at confirm time. If neither reader type is connected by
        	// then, only a not-connected alert is shown and no injection starts. The activity is
        	// passed as both the key listener and the server-verification listener.
        	if (TransactionController.getInstance().deviceType == AppConstants.ReaderType.miura)
        	{
        		handler.post(progressRunnable(getResources().getString(R.string.rki_initialize_device), getResources().getString(R.string.rki_please_wait)));
				VelsafenInterface.getInstance().startRKI(RKIActivity.this, TransactionController.getInstance().readerManager.miuraReader, RKIActivity.this, RKIActivity.this);
        	}
        	else if (TransactionController.getInstance().deviceType == AppConstants.ReaderType.ST100)
        	{
        		handler.post(progressRunnable(getResources().getString(R.string.rki_initialize_device), getResources().getString(R.string.rki_please_wait)));
				VelsafenInterface.getInstance().startRKI(RKIActivity.this, TransactionController.getInstance().readerManager.st100Reader, RKIActivity.this, RKIActivity.this);
        	}
        	else
      		{
      			PaymentUtils.showAlert(RKIActivity.this, "", getResources().getString(R.string.rki_bluetooth_notconnected));
    	    }
        }
     };
	
     private View.OnClickListener readerNoneClickListener = new View.OnClickListener()
 	{
 	    @Override
 	    public void onClick(View v) 
 	    {
 	    	PaymentUtils.showProgress(RKIActivity.this);
 	    	// The indicator from showProgress is hidden by hideProgress, which setLoading calls.
 	    	deviceManager.resetTerminal();
 	    }
 	};
 	
 	private Runnable successRunnable = new Runnable() 
		{
			@Override
			public void run() 
			{
				// Both outcome runnables dismiss the dialog that progressRunnable built for the
				// earlier steps before showing their own.
				progressDialog.dismiss();
				PaymentUtils.showAlert(RKIActivity.this, getResources().getString(R.string.rki_successful), getResources().getString(R.string.rki_reader_ready));
			}
		};
		
		private Runnable errorRunnable = new Runnable()
		{
			public void run() 
			{
				progressDialog.dismiss();
				// Retry repeats the same device check and startRKI call as the first confirmation.
				PaymentUtils.showConfirmDialog(RKIActivity.this, getResources().getString(R.string.rki_error_title), getResources().getString(R.string.rki_tap_retry), retryListener, getResources().getString(R.string.rki_retry_label));
			}
		};
		
		private DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() 
		{
			@Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	dialog.dismiss();
	        	
	        	if (TransactionController.getInstance().deviceType == AppConstants.ReaderType.miura)
	        	{
	        		handler.post(progressRunnable(getResources().getString(R.string.rki_initialize_device), getResources().getString(R.string.rki_please_wait)));
					VelsafenInterface.getInstance().startRKI(RKIActivity.this, TransactionController.getInstance().readerManager.miuraReader, RKIActivity.this, RKIActivity.this);
	        	}
	        	else if (TransactionController.getInstance().deviceType == AppConstants.ReaderType.ST100)
	        	{
	        		handler.post(progressRunnable(getResources().getString(R.string.rki_initialize_device), getResources().getString(R.string.rki_please_wait)));
					VelsafenInterface.getInstance().startRKI(RKIActivity.this, TransactionController.getInstance().readerManager.st100Reader, RKIActivity.this, RKIActivity.this);
	        	}
	        	else
	      		{
	      			PaymentUtils.showAlert(RKIActivity.this, "", getResources().getString(R.string.rki_bluetooth_notconnected));
				}
	        }
	     };
	     	
	     @Override
		 public boolean onOptionsItemSelected(MenuItem item) 
		 {
		     switch (item.getItemId()) 
		     {
		        case android.R.id.home:
		            finish();
		            return true;
		     }
		     return super.onOptionsItemSelected(item);
		 }
	     
	     @Override 
	     protected void onResume() 
	     {     
	         // Portrait is forced on phones and on any device older than Honeycomb; tablets from
	         // Honeycomb on keep free rotation.
	         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet))
	     	{
	         	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	         }  
	         super.onResume();     
	     }
	     
	     @Override
	     protected void onDestroy()
	     {
	         // Clears the controller's callback only if it still points here, so a screen that
	         // registered later keeps its own. Pending posts are then removed so none reach this
	         // finished activity.
	         if (deviceManager != null && deviceManager.uiCallback == this)
	         {
	         	deviceManager.uiCallback = null;
	         }
	         handler.removeCallbacksAndMessages(null);
	         super.onDestroy();
	     }
	     
	     @Override
		public void onReceiveStatus(int status) {
			
			// Status 0 ends in the retry prompt, 1 to 3 replace the progress dialog with the next
			// step's text, 4 ends in the success alert, and other values are ignored.
			switch (status)
			{
			case 0:
				handler.post(errorRunnable);
				break;
			case 1:
				handler.post(progressRunnable(getResources().getString(R.string.rki_getting_data), getResources().getString(R.string.rki_please_wait)));
				break;
			case 2:
				handler.post(progressRunnable("",getResources().getString(R.string.rki_sending_files)));
				break;
			case 3:
				handler.post(progressRunnable(getResources().getString(R.string.rki_updating_reader), getResources().getString(R.string.rki_please_wait)));
				break;
			case 4:
				handler.post(successRunnable);
				break;
			default:
				break;
			}
		}
		
		private Runnable progressRunnable(final String title, final String description)
		{
			return new Runnable()
			{
				public void run()
				{
					// Any visible dialog is dismissed before a new one is built, so each step
					// leaves one non-cancelable dialog on screen.
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					progressDialog = new ProgressDialog(RKIActivity.this);
					progressDialog.setTitle(title);
					progressDialog.setMessage(description);
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			};
		}

		@Override
		public void onReceiveVerifyServerResponse(int responseCode) 
		{
			// Shows the message that getSslErrorMessage maps from the response code, called
			// directly rather than posted.
			PaymentUtils.showAlert(this, "", PaymentUtils.getSslErrorMessage(this, responseCode));
		}

		@Override
		public final void setButtonsEnabled(final boolean enabled, boolean status)
		{
			handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Runs on the UI thread. The key-injection button is shown only when enabled
					// is true and the reader is miura or ST100; otherwise the reset button is
					// shown. status is not used.
					if (enabled && (TransactionController.getInstance().deviceType == AppConstants.ReaderType.miura || TransactionController.getInstance().deviceType == AppConstants.ReaderType.ST100))
					{
						rkiButton.setVisibility(Button.VISIBLE);
						noneButton.setVisibility(Button.GONE);
					}
					else
					{
						rkiButton.setVisibility(Button.GONE);
						noneButton.setVisibility(Button.VISIBLE);
					}
				}
			});		
		}

		@Override
		public final void setLoading(boolean status) 
		{
			PaymentUtils.hideProgress();
			// false shows a not-connected alert on the UI thread; true only hides the progress.
			if (status == false)
			{
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						PaymentUtils.showAlert(RKIActivity.this, getResources().getString(R.string.header_connect_device), getResources().getString(R.string.rki_bluetooth_notconnected));	
					}
				});
			}
		}
}
