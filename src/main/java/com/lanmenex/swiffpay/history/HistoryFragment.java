/*
 * Shows the merchant's transaction history with a search box, a clear-history button and a settle
 * button, and keeps the local history database in step with the payment server. A sync runs as a
 * chain of Runnables posted to one Handler. fetchTransactionsTask asks the server for transactions
 * after the last synced reference, and its callback saves them and posts fetchSettledTask. That
 * task's callback marks rows settled or voidSettled, and both paths end with refreshTask and
 * resetSearchAndList. The settle button opens a staff PIN dialog whose listener requests
 * settlement, and the response dialog's OK calls refreshHistory. The sync references persist
 * through the shared MerchantPreferences held in settings.
 */
package com.lanmenex.swiffpay.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.s;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.LabelDbHelper;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.TransactionListenerRegistry;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.History;
import com.velsafen.sdk.SecurePreferences;
import com.velsafen.sdk.SettlementInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionStatus;
import com.velsafen.sdk.TransactionStatusListener;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The fragment is itself the listener for search queries and for the settlement,
 * transaction-status and server-verification callbacks, so server responses in this file arrive in
 * the onReceive methods below.
 */
public final class HistoryFragment extends android.support.v4.app.i implements SearchView.OnQueryTextListener, SettlementInterfaceListener, TransactionStatusListener, VerifyServerInterfaceListener{
	Button settleButton;
	Button resetButton;
	LinearLayout noRecordView;
	/** The list area, hidden while there is no history. */
	View historyContainer;
	/**
	 * Reloaded from a new MerchantPreferences when the view is built and again on each refreshTask
	 * run; the two sync references are written through its setters.
	 */
	MerchantPreferences settings = null;
	private SearchView searchView;
    TransactionListenerRegistry hostCallback;
    public SQLiteDatabase database;
    public File tempFile;
    /**
     * Decides what refreshHistory does: a positive count runs the server sync, while zero or less
     * only refreshes the list.
     */
    int pendingLoads;
    OnHistoryClearListener clearListener;
    private HistoryListFragment historyAdapter = null;
    private HistoryDetailFragment detailFragment = null;
 	/**
 	 * Created with the no-argument constructor when the view is built, so it posts to that
 	 * thread's looper; postRefresh, refreshHistory and fetchSettledInfo need the view to have been
 	 * built first, or handler is null.
 	 */
 	Handler handler; 
	/**
	 * Fetches new transactions from the server, starting at the last synced transaction reference.
	 */
	private Runnable fetchTransactionsTask = new Runnable() {
		public final void run() {
			DBModel dbInstance = DBModel.getInstance(i().getApplication());
			String lastSyncTransRef = settings.lastSyncTransRef;
			// With no stored sync reference, the one from History.getTransactionRefPos on the
			// local database is used and saved, so later runs start from it.
			if (TextUtils.isEmpty(lastSyncTransRef)) {
				lastSyncTransRef = History.getTransactionRefPos(dbInstance.getDatabase(false), true);
    			settings.setLastSyncTransRef(lastSyncTransRef);
			}
			// If there is still no reference, the server request is skipped and the chain goes
			// straight to the settled-info step; otherwise
			// onReceiveGetTransactionHistoryByTransRef starts that step.
			if (!TextUtils.isEmpty(lastSyncTransRef)) {
				// Each request gets a fresh value from settings.nextNonce(), sent as a string.
				VelsafenInterface.getInstance().getTransactionHistoryByTransRef(i(), HistoryFragment.this, String.valueOf(settings.nextNonce()), settings.merchantId, lastSyncTransRef);
			} 
			else {
				fetchSettledInfo();
			}
		}
	};
	/**
	 * Fetches settlement info from the server, starting at the last settled transaction reference.
	 */
	private Runnable fetchSettledTask = new Runnable() {
		public final void run() {
			DBModel dbInstance = DBModel.getInstance(i().getApplication());
			String lastSettledTransRef = settings.lastSettledTransRef;
			if (TextUtils.isEmpty(lastSettledTransRef)) {
				lastSettledTransRef = History.getTransactionRefPos(dbInstance.getDatabase(false), true);
    			settings.setLastSettledTransRef(lastSettledTransRef);
			}
			// Without a settled reference, the server call is skipped and the chain ends here with
			// the same refresh and search reset that onReceiveGetSettledTransactionInfoByTransRef
			// performs.
			if (!TextUtils.isEmpty(lastSettledTransRef)) {
	    		VelsafenInterface.getInstance().getSettledTransactionInfoByTransRef(i(), HistoryFragment.this, String.valueOf(settings.nextNonce()), lastSettledTransRef);
			}
			else {
	      		postRefresh();
				resetSearchAndList();
			}
		}
	};
	
	/**
	 * Moves the next auto settlement time forward when it has passed, then refreshes the history list.
	 */
	private Runnable refreshTask = new Runnable() {
		public final void run() {
			// Settings are reloaded first so the check below reads the currently stored values.
			settings = new MerchantPreferences(i());
			  // The auto_settlement entry from SecurePreferences is read with
			  // settings.autoSettlement as its default; only "1", in any letter case, enables the
			  // roll-forward.
			  if (new SecurePreferences(MerchantPreferences.appContext).getString("auto_settlement", settings.autoSettlement).equalsIgnoreCase("1")){// auto settlement enabled
				  // nextSettlementTime holds epoch milliseconds as a string; Long.parseLong throws
				  // NumberFormatException if it is not numeric.
				  if(System.currentTimeMillis() > Long.parseLong(settings.nextSettlementTime)){ // settlement time has passed
		    		 Long nextSettleTime = Long.parseLong(settings.nextSettlementTime);
		    		 // Steps forward in whole days of 86,400,000 ms until the time is no longer in
		    		 // the past. For example, a stored time 2.5 days behind now is advanced three
		    		 // days and ends half a day ahead.
		    		 while(nextSettleTime < System.currentTimeMillis()){
		    			 nextSettleTime = nextSettleTime + (86400* 1000L);
		    			 
		    		 }
		    		 
		    		 Long nextSettleTimeTemp = nextSettleTime - (86400 * 1000L);  

		    		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date (nextSettleTimeTemp));
		    		 
		    		 DBModel dbInstance = DBModel.getInstance(i().getApplication());

	    			 // Adding back the day removed at 137 gives the loop's result again, and that
	    			 // value is saved.
	    			 Long nextsettleTimeNew = nextSettleTimeTemp + (86400* 1000L);
		    		 settings.nextSettlementTime = String.valueOf(nextsettleTimeNew);
		    		 settings.saveSettings();
				  }
			  }

			// Whether or not the time moved, the host's registry is cleared, the list fragment
			// reloads its history and the PaymentUtils transaction cache is cleared.
			hostCallback.clear();
			historyAdapter.refreshHistory();
			PaymentUtils.clearTransactionCache();
		}
	};
	
	@Override
	public final View a(LayoutInflater inflater, ViewGroup historyviewContainer){
		 settings = new MerchantPreferences(i());
		 View historyView = inflater.inflate(R.layout.historyview, historyviewContainer, false);
       	 noRecordView = (LinearLayout) historyView.findViewById(R.id.no_record_view);
       	 historyContainer = historyView.findViewById(R.id.history_list);
         resetButton = (Button) historyView.findViewById(R.id.reset_btn);
         settleButton = (Button) historyView.findViewById(R.id.settle_btn);
         resetButton.setOnClickListener(clearHistoryClick);
         settleButton.setOnClickListener(settleClick);
         searchView = (SearchView) historyView.findViewById(R.id.search_view);
         searchView.setOnQueryTextListener(this);
         searchView.setSubmitButtonEnabled(false);      
         s fragmentTransaction = i().d().a();
         // A detail fragment is created only when the inflated layout has an R.id.history_detail
         // container; otherwise the list's detailView stays null.
         if (historyView.findViewById(R.id.history_detail) != null) {
        	 detailFragment = new HistoryDetailFragment();
        	 fragmentTransaction.a(R.id.history_detail, detailFragment);
         }
         historyAdapter = new HistoryListFragment();
         historyAdapter.detailView = detailFragment;
         // The list fragment gets back-references to the detail pane and to this fragment.
         historyAdapter.historyPage = this;
		fragmentTransaction.a(R.id.history_list, historyAdapter);
 		fragmentTransaction.b();
 		handler = new Handler();
		// The host activity must implement TransactionListenerRegistry, or this cast throws
		// ClassCastException.
		hostCallback = ((TransactionListenerRegistry)i());
 		return historyView;
	}
	
	@Override
	public final void a(Activity activity) {
		super.a(activity);
	    try {
	    	// The host must implement OnHistoryClearListener; the rethrown exception names the
	    	// activity in its message.
	    	clearListener = (OnHistoryClearListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnHistoryClearListener");
	    }
	}
	
	@Override
	public final void d() {
		super.d();
	}
	
	@Override
	public final void g_() {
		super.g_();
		// Queues refreshTask and empties and unfocuses the search box, so the list is shown
		// unfiltered.
		postRefresh();
		searchView.setQuery("", false);
		searchView.clearFocus();
	}
	/**
	 * @return True if no loads are pending.
	 */
	public final boolean isIdle() {
		return pendingLoads <= 0;
	}
	
	public interface OnHistoryClearListener {
	    public void clear();
	}	
	/**
	* Syncs the history with the server while loads are pending; otherwise refreshes the list and resets the search.
	*/
	public final synchronized void refreshHistory() {
		// With pending loads, the list is refreshed only at the end of the sync chain; when idle,
		// it is refreshed and the search reset at once.
		if (!isIdle()) {
			historyAdapter.a(false, true);
			handler.post(fetchTransactionsTask);
		} else {
			postRefresh();
			resetSearchAndList();
		}
	}
	/**
	 * Posts the task that fetches settlement info from the server.
	 */
	private synchronized void fetchSettledInfo() {
		handler.post(fetchSettledTask);
	}
	
	/**
	 * Reset search and list views.
	 */
	void resetSearchAndList() {
		// Passing false sets the query without submitting it, so onQueryTextSubmit is not run.
		searchView.setQuery("", false);
		searchView.clearFocus();
		historyAdapter.filteredHistory.clear();
	}
	
	public final void postRefresh() {
		// Only queues refreshTask, which runs later on the handler's thread rather than inside the
		// caller.
		handler.post(refreshTask);
	}
	
	private View.OnClickListener clearHistoryClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing is deleted here; only the dialog's confirm action, clearHistoryConfirm,
			// clears the history.
			PaymentUtils.showConfirmDialog(i(), 
					j().getString(R.string.header_clear_history), 
					j().getString(R.string.alert_clear_history_msg),
					clearHistoryConfirm, j().getString(R.string.reset_btn));
		}
	};
	
	private View.OnClickListener settleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(i());
            LayoutInflater inflater = i().getLayoutInflater();
			final View scroller = inflater.inflate(R.layout.staffpin_dialog, null);
			final Spinner mySpinner = (Spinner) scroller.findViewById(R.id.staff_name);
			final EditText staffPin = (EditText)  scroller.findViewById(R.id.staff_pin); 
			    staffPin.setFilters(new InputFilter[] { 
					    new InputFilter.LengthFilter(settings.fgsLimitOne) 
					});
			    // The hint is formatted with the same limit that the length filter enforces.
			    staffPin.setHint(String.format(j().getString(R.string.Staff_pin_hint), settings.fgsLimitOne));
			// staff names for the spinner
    		LabelDbHelper mydb = new LabelDbHelper(i().getApplicationContext());
     		// Staff names from LabelDbHelper fill the spinner; StaffPinDialogListener passes the
     		// selected position, not the name, to setUserAccountWithIndex.
     		final List<String> list= mydb.getLabels();
     		for (int i = 0; i < list.size(); i++) {
                list.get(i);
            }
    		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(i(), R.layout.staff_spinner_item, list);
    		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       	 mySpinner.setAdapter(spinnerArrayAdapter);
       	 // With an empty label list no item can be selected, so getSelectedItemPosition returns
       	 // -1, which StaffPinDialogListener rejects.
       	 mySpinner.setSelection(0);	
			builder.setView(scroller)
		           .setTitle(R.string.header_confirm_settlement)
		           .setMessage(R.string.alert_confirm_settlement)
		           .setPositiveButton(R.string.history_settlement_btn, new StaffPinDialogListener(HistoryFragment.this, mySpinner, staffPin))
		           .setNegativeButton(R.string.cancel, new CancelDialogListener(HistoryFragment.this));
				    builder.show();
		        

		}
	};
		
	/**
	 * Clears the local history once the merchant confirms.
	 */
	private DialogInterface.OnClickListener clearHistoryConfirm = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, int item) {
			DBModel dbInstance = DBModel.getInstance(i().getApplication());
			// History rows are deleted before the refresh is queued, so the list reloads from the
			// emptied table; the stored sync references are left as they are.
			History.deleteHistory(dbInstance.getDatabase(true));
            postRefresh();
        }
	};
	
	/**
	* Syncs and refreshes the history after a settlement response was acknowledged.
	*/
	private DialogInterface.OnClickListener settleDoneListener = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, int item) {
           // Progress shown here is hidden at the end of
           // onReceiveGetSettledTransactionInfoByTransRef.
           PaymentUtils.showProgress(i());
           refreshHistory();
           postRefresh();
        }
	};
   
	@Override
	public final void onReceiveFailedVerifyFgsPin(int failFlag) {
        // Both settlement callbacks hide the progress that StaffPinDialogListener showed before
        // calling makeSettlement.
        PaymentUtils.hideProgress();
		PaymentUtils.showFgsPinError(i(), failFlag);
	}

	@Override
	public final void onReceiveSettlementResponse(HashMap<String, String> result) {
		 PaymentUtils.hideProgress();
		String responseCode = result.get("transaction_response_code");
		String responseMessage = result.get("transaction_message");
		// Code "0" shows the success text and "-905" shows the server's code and message; both
		// attach settleDoneListener, so OK triggers a sync. Any other code shows a plain alert
		// with no refresh.
		if(responseCode.equalsIgnoreCase("0")){
			  PaymentUtils.showAlertDialogWithCancel(i(), "", j().getString(R.string.settle_success), null, settleDoneListener, null, j().getString(R.string.ok));
		}
		else if(responseCode.equalsIgnoreCase("-905")){
			PaymentUtils.showAlertDialogWithCancel(i(), responseCode, responseMessage, null, settleDoneListener, null, j().getString(R.string.ok));
		}else
			PaymentUtils.showAlert(i(), responseCode, responseMessage);
	}

	@Override
	public final void onReceiveVerifyServerResponse(int failFlag) {
		// The failFlag is turned into text by PaymentUtils.getSslErrorMessage and shown in an
		// alert.
		PaymentUtils.showAlert(i(), "", PaymentUtils.getSslErrorMessage(i(), failFlag));
	}

	@Override
	public final void h_() {
		if (tempFile != null) {
			tempFile.delete();
		}
		super.h_();
	}

	@Override
	public final boolean onQueryTextSubmit(String query) {
		// pass query to the list
		historyAdapter.filterHistory(query);
		// Returning false lets SearchView carry out its default submit action after the list is
		// filtered.
		return false;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		// Only an emptied query changes the filter here; non-empty text is applied only on submit.
		if (newText.equals("")) {
			// clear filter
			historyAdapter.filterHistory("");
		}
		return false;
	}

	@Override
	public final void onReceiveGetTransactionStatus(String responseCode, String responseMessage, ArrayList<TransactionStatus> transactionList) {
	}

	@Override
	public final void onReceiveGetTransactionHistoryByTransRef(String AS2Request, String AS2Response,
			ArrayList<TransactionStatus> transactionList) {
		
		// A null or empty list saves nothing but still moves on to the settled-info step.
		if (transactionList != null) {
			int listSize = transactionList.size();
			if (listSize > 0) {
				for (int i = 0; i < listSize; i++) {
					TransactionStatus tr = transactionList.get(i);
		 			tr.toHashMap().toString();
		 			PaymentUtils.saveTransactionResult(i().getApplication(), tr.toHashMap());
                    
		 			// The next sync starts from the reference of the list's last entry.
		 			if (i == listSize - 1) {
		    			// this is the last transaction fetched
		    			settings.setLastSyncTransRef(tr.transaction_ref);
		    		}
				}
			}
		}
		
		fetchSettledInfo();
	}
	@Override
	public final void onReceiveGetSettledTransactionInfoByTransRef(String AS2Request, String AS2Response,
			ArrayList<TransactionStatus> settledInfoList) {
		
		if (settledInfoList != null) {
			int listSize = settledInfoList.size();
			if (listSize > 0) {
				DBModel dbInstance = DBModel.getInstance(i().getApplication());
				for (int i = 0; i < listSize; i++) {
					TransactionStatus tr = settledInfoList.get(i);
		 			tr.toHashMap().toString();
                    HashMap<String, String> transactionResult = tr.toHashMap();
                    String orderInfo = transactionResult.get("order_info");
					String transactionRef = transactionResult.get("transaction_ref");
		 			String status = "settled";
		 			// A row already voided locally becomes voidSettled with blank order info; any
		 			// other row becomes settled with the server's order info. For example, a
		 			// locally voided ref R is written as ("", R, "voidSettled").
		 			if (History.getTransactionStatusByRef(dbInstance.getDatabase(true), transactionRef).equals("voided")) {
		 				orderInfo = "";
		 				status = "voidSettled";
		 			}
					History.updateStatus(dbInstance.getDatabase(true), orderInfo, transactionRef, status, "", "");
		 			// The next settled-info request starts from the last entry's reference.
		 			if (i == listSize - 1) {
		    			// this is the last transaction fetched
		 				settings.setLastSettledTransRef(transactionRef);
		    		}
				}
			}
		}
		
		// This ends a sync chain: the list is refreshed, the search is reset and progress is
		// hidden, even for a null or empty list.
		postRefresh();
		resetSearchAndList();
		PaymentUtils.hideProgress();
	}
}
