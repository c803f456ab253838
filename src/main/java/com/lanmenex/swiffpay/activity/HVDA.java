/*
 * Shows one stored transaction, passed in the launching intent under "history", and offers the
 * follow-up actions its type, status, response code and merchant settings allow: void, refund,
 * cash or cheque refund, and capture. onCreate picks which buttons are visible and fills
 * menuItems, which the options button shows as a dialog. Refund and capture open their own screens
 * directly. A void first asks the SDK for the current status, and onReceiveGetTransactionStatus
 * then starts the void, acknowledges a pending transaction, or shows a receipt. Child screens
 * report back through onActivityResult under request codes 10 to 16, and a successful result
 * closes this screen with RESULT_OK.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.c;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.ChargeSlipInterfaceListener;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.History;
import com.velsafen.sdk.SendAcknowledgementListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionStatus;
import com.velsafen.sdk.TransactionStatusListener;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also acts as the SDK callback target for charge-slip, acknowledgement, transaction-status and
 * server-verification responses, so each SDK call below passes this activity as its listener.
 */
public class HVDA extends c
	implements
		ChargeSlipInterfaceListener,
		SendAcknowledgementListener,
		TransactionStatusListener ,VerifyServerInterfaceListener {

	private Button voidButton;
	private Button refundButton;
	private Button cashRefundButton;
	private Button captureButton;
	private Button optionsButton;
	private History history;
	/**
	 * The three labels are loaded from resources in onCreate and serve both as dialog entries and
	 * as the keys that match the selected entry, compared without regard to case.
	 */
	public String voidLabel;
	public String refundLabel;
	public String captureLabel;
	private MerchantPreferences settings;
	/**
	 * Labels offered in the options dialog, in the order they were added; the dialog index maps
	 * straight back into this list.
	 */
	private ArrayList<String> menuItems;
	/**
	 * Stays null until a pending status arrives in onReceiveGetTransactionStatus; the signature
	 * and acknowledgement results then fill it in and it becomes the receipt data.
	 */
	private HashMap<String, String> pendingData = null;
	/**
	 * Set by checkTransactionStatus. When true, a pending, done or captured status leads to
	 * startVoid instead of an acknowledgement or a receipt.
	 */
	private boolean awaitingStatus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historyview_detail);
		voidLabel = getResources().getString(R.string.void_label);
		refundLabel = getResources().getString(R.string.refund_label);
		captureLabel = getResources().getString(R.string.capture_label);

		PaymentUtils.setActionBarTitle(this,
				getResources().getString(R.string.title_receipt));

		voidButton = (Button) findViewById(R.id.void_btn);
		refundButton = (Button) findViewById(R.id.refund_btn);
		cashRefundButton = (Button) findViewById(R.id.cash_refund_btn);
		captureButton = (Button) findViewById(R.id.capture_btn);
		optionsButton = (Button) findViewById(R.id.options_btn);

		Intent intent = getIntent();
		history = intent.getParcelableExtra("history");
		settings = new MerchantPreferences(this);

		menuItems = new ArrayList<String>();
		RelativeLayout environment = (RelativeLayout) findViewById(R.id.banner);
		environment.setVisibility(View.GONE);
		PaymentUtils.populateTransactionView(history, findViewById(android.R.id.content), settings);

		// start by hiding all buttons
		captureButton.setVisibility(View.GONE);
		voidButton.setVisibility(View.GONE);
		refundButton.setVisibility(View.GONE);
		cashRefundButton.setVisibility(View.GONE);
		menuItems.clear();
		// conditionally show buttons
		if (history.response_code.equalsIgnoreCase("0")) {
			if (history.type.equalsIgnoreCase("pay")) {
				if (history.status.equalsIgnoreCase("settled")) {
					// A settled payment offers a refund only when refunds are supported and
					// enabled and the cash-advance amount is not positive, so a payment that
					// included a cash advance never shows a refund here.
					if (settings.refundSupported && settings.refundEnabled
							&& !PaymentUtils.isPositiveAmount(history.cash_advance_amount)) {
						findViewById(R.id.refund_btn).setVisibility(
								View.VISIBLE);
						addOption(refundLabel);
					}
				} else if (!history.status.equalsIgnoreCase("voided") && !history.status.equalsIgnoreCase("refunded") && !history.status.equalsIgnoreCase("voidSettled")) {
					if (settings.voidSupported) {
						findViewById(R.id.void_btn)
								.setVisibility(View.VISIBLE);
						addOption(voidLabel);
					}
				}
			} else if (history.type.equalsIgnoreCase("refund")) {
				if (history.status.equalsIgnoreCase("settled")) {
					findViewById(R.id.refund_btn).setVisibility(View.GONE);
					menuItems.remove(refundLabel);
				} else if (history.status.equalsIgnoreCase("done")) {
					findViewById(R.id.refund_btn).setVisibility(View.GONE);
					menuItems.remove(refundLabel);
					// A completed refund gets a void only when fgsFlagTwo is set; the refund
					// button stays hidden.
					if (settings.fgsFlagTwo) {
						findViewById(R.id.void_btn).setVisibility(
								View.VISIBLE);
						addOption(voidLabel);
					}
				} else {
					if (settings.refundEnabled) {
						findViewById(R.id.refund_btn)
								.setVisibility(View.VISIBLE);
						addOption(refundLabel);
					}
				}

			} else if (history.type
					.equalsIgnoreCase("installment")
					|| history.type.equalsIgnoreCase("authConfirm")) {
				// do nothing
			} else if (history.type.equalsIgnoreCase("authorization")) {
				// An approved pre-authorization always shows the capture button and adds capture
				// to the menu after void, so the dialog lists void before capture.
				if (history.status.equalsIgnoreCase("done")) {
					Log.i("Preauth","PreAuthStatus=approved");
					captureButton.setVisibility(View.VISIBLE);
					if (settings.voidSupported) {
						findViewById(R.id.void_btn).setVisibility(
								View.VISIBLE);
						addOption(voidLabel);
					}
					addOption(captureLabel);
				} else if (history.status.equalsIgnoreCase("captured")) {
					Log.i("Preauth","PreAuthStatus=capture");
					if (settings.voidSupported) {
						findViewById(R.id.void_btn).setVisibility(
								View.VISIBLE);
						addOption(voidLabel);
					}
				} else if (history.status.equalsIgnoreCase("settled")) {
					Log.i("Preauth","PreAuthStatus=settled");
					if (settings.refundSupported && settings.refundEnabled) {
						findViewById(R.id.refund_btn).setVisibility(View.VISIBLE);
						addOption(refundLabel);
					}
				}
			} else if (history.type.equalsIgnoreCase("void")) {
				if (history.status.equalsIgnoreCase("done") || history.status.equalsIgnoreCase("settled")) {
					findViewById(R.id.void_btn).setVisibility(View.GONE);
					menuItems.remove(voidLabel);
				} else {
					if (settings.voidSupported) {
						findViewById(R.id.void_btn)
								.setVisibility(View.VISIBLE);
						addOption(voidLabel);
					} else {
						findViewById(R.id.void_btn).setVisibility(
								View.GONE);
						menuItems.remove(voidLabel);
					}
				}
			} else if (history.type
					.equalsIgnoreCase("cash")
					|| history.type.equalsIgnoreCase("cheque")) {
				// Cash and cheque entries use their own refund button, which is not subject to the
				// refundEnabled check further down.
				if (history.status.equalsIgnoreCase("done") || history.status.equalsIgnoreCase("settled")) {
					findViewById(R.id.cash_refund_btn)
							.setVisibility(View.VISIBLE);
					menuItems.add(refundLabel);
				} else {
					findViewById(R.id.cash_refund_btn).setVisibility(
							View.GONE);
					menuItems.remove(refundLabel);
				}
			}
		} else {
			if (settings.voidSupported && history.status.contains("pending")) {
				findViewById(R.id.void_btn)
						.setVisibility(View.VISIBLE);
				addOption(voidLabel);
			}
		}
		// These disabled-setting checks run after all branches and override them. For example,
		// with voids disabled an approved authorization keeps only capture.
		if (!settings.voidEnabled) {
			voidButton.setVisibility(View.GONE);
			menuItems.remove(voidLabel);
		}
		if (!settings.refundEnabled) {
			refundButton.setVisibility(View.GONE);
			menuItems.remove(refundLabel);
		}
		// The options button appears only when two or more actions are available; a single action
		// is already reachable through its own button.
		if (menuItems.size() > 1) {
			optionsButton.setVisibility(View.VISIBLE);
		} else {
			optionsButton.setVisibility(View.GONE);
		}
		voidButton.setOnClickListener(voidClickListener);
		refundButton.setOnClickListener(refundClickListener);
		cashRefundButton.setOnClickListener(cashRefundClickListener);
		captureButton.setOnClickListener(captureClickListener);
		optionsButton.setOnClickListener(optionsClickListener);
	}

	/**
	 * Skips labels that are already present, so the branches above can add the same label without
	 * creating duplicate dialog entries.
	 */
	private void addOption(String option) {
		if (!menuItems.contains(option)) {
			menuItems.add(option);
		}
	}

	/**
	 * Builds the dialog from menuItems at click time and dispatches on the chosen label, following
	 * the same routes as the individual buttons.
	 */
	private View.OnClickListener optionsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A dialog shown while the activity is finishing has no valid window to attach to, so
			// the click is ignored in that case.
			if (!isFinishing()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(HVDA.this);
				alert.setItems(menuItems.toArray(new String[menuItems.size()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.i("SelectedItem", menuItems.get(which));
								if (menuItems.get(which).equalsIgnoreCase(refundLabel)) {
									// A cash or cheque card type goes to the cash/cheque refund
									// screen under request 12; every other card type goes to the
									// card refund screen under request 11.
									if (history.card_type.equalsIgnoreCase("cheque") || history.card_type.equalsIgnoreCase("cash")) {
										boolean isCheque = history.card_type.equalsIgnoreCase("cheque");
										Intent intent = new Intent(HVDA.this, TranxRefundCashCheque.class);
										intent.putExtra("command", "refund");
										intent.putExtra("History", history);
										intent.putExtra("isCheque", isCheque);
										startActivityForResult(intent, 12);
									} else {
										Intent intent = new Intent(HVDA.this, TranxRefundA.class);
										intent.putExtra("command", "refund");
										intent.putExtra("History", history);
										startActivityForResult(intent, 11);
									}
								} else if (menuItems.get(which).equalsIgnoreCase(voidLabel)) {
									// A void is never started directly; the current status is
									// fetched first, and the status callback starts it.
									checkTransactionStatus(true);
								} else if (menuItems.get(which).equalsIgnoreCase(captureLabel)) {
									Intent intentCapture = new Intent(HVDA.this, TranxCaptureA.class);
									intentCapture.putExtra("command", "authConfirm");
									intentCapture.putExtra("History",	history);
									startActivityForResult(intentCapture, 14);
								}
							}
						});
				// Tapping outside the dialog does not close it; only Cancel or a choice does.
				alert.setCancelable(false);
				alert.setNegativeButton(getResources().getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		}
	};

	/**
	 * Passes true so the status callback treats the response as a void request rather than a plain
	 * status check.
	 */
	private View.OnClickListener voidClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			checkTransactionStatus(true);
		}
	};

	/**
	 * Clears awaitingStatus first so that a later status response cannot start a second void; the
	 * outcome returns under request 10.
	 */
	private void startVoid() {
		awaitingStatus = false;
		Intent intent = new Intent(this,
				TranxVoidA.class);
		intent.putExtra("command", "void");
		intent.putExtra("History", history);
		startActivityForResult(intent,
				10);
	}

	/**
	 * Starts capture of a pre-authorization with command "authConfirm"; the outcome returns under
	 * request 14.
	 */
	private View.OnClickListener captureClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intentCapture = new Intent(HVDA.this, TranxCaptureA.class);
			intentCapture.putExtra("command", "authConfirm");
			intentCapture.putExtra("History", history);
			startActivityForResult(intentCapture, 14);
		}
	};

	private View.OnClickListener refundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (history.card_type.equalsIgnoreCase("cheque") || history.card_type.equalsIgnoreCase("cash")) {
				boolean isCheque = history.card_type.equalsIgnoreCase("cheque");
				Intent intent = new Intent(HVDA.this, TranxRefundCashCheque.class);
				intent.putExtra("command",
						"refund");
				intent.putExtra("History",history);
				intent.putExtra("isCheque", isCheque);
				startActivityForResult(intent,12);
			} else {
				Intent intent = new Intent(HVDA.this, TranxRefundA.class);
				intent.putExtra("command","refund");
				intent.putExtra("History",history);
				startActivityForResult(intent,11);
			}
		}
	};

	/**
	 * Always opens the cash/cheque refund screen; isCheque is true only when the card type is
	 * "cheque", and any other value is treated as cash.
	 */
	private View.OnClickListener cashRefundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isCheque = history.card_type.equalsIgnoreCase("cheque");
			Intent intent = new Intent(HVDA.this, TranxRefundCashCheque.class);
			intent.putExtra("command", "refund");
			intent.putExtra("History", history);
			intent.putExtra("isCheque", isCheque);
			startActivityForResult(intent, 12);

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.action, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * With response "0", the receipt item is hidden for cash and cheque. A pending status then
	 * overrides this, hiding the receipt and showing get_status instead.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(this.history.response_code.equals("0")){
			if(this.history.card_type.equalsIgnoreCase("cash") || this.history.card_type.equalsIgnoreCase("cheque") ){
				menu.findItem(R.id.receipt).setVisible(false);
			}else{
				menu.findItem(R.id.receipt).setVisible(true);
			}
		}
		if(this.history.status.contains("pending")){
			menu.findItem(R.id.receipt).setVisible(false);
			menu.findItem(R.id.get_status).setVisible(true);
		}else{
			menu.findItem(R.id.get_status).setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.get_status:
			// A plain status check passes false, so a pending result is acknowledged or a settled
			// one shown as a receipt, and no void is started.
			checkTransactionStatus(false);
			return true;
		case R.id.receipt:
			// Boolean.parseBoolean is true only for "true" in any letter case, so a null or other
			// value skips the signature prompt.
			if (Boolean.parseBoolean(history.require_signature)) {
					if (TextUtils.isEmpty(history.signature)) {
						// When a signature is required but none is stored, the user can either
						// sign now through the signature screen or send the receipt without a
						// signature.
						PaymentUtils.showAlertDialogWithCancel(
								HVDA.this,
								getResources().getString(
										R.string.sign_resend_prompt_title),
								getResources().getString(
										R.string.sign_resend_prompt_body),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Sign Receipt.
										startResend(false);
										dialog.cancel();
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Send Receipt.
										sendReceipt();
										dialog.cancel();
									}
								},
								getResources().getString(R.string.sign_resend_sign_button),
								getResources().getString(R.string.sign_resend_send_button));
					} else {
						sendReceipt();
					}
			} else {
				sendReceipt();
			}
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Passes the EMV fields and amounts to the receipt-sending screen. The signature is included
	 * only when it is non-empty, and the result under request 13 is ignored.
	 */
	private void sendReceipt() {
		Intent intent = new Intent(HVDA.this,
				SendingReceiptActivity.class);
		intent.putExtra("transaction_ref",
				history.transaction_ref);
		intent.putExtra("TSI", history.tsi);
		intent.putExtra("TC", history.tc);
		intent.putExtra("TVR", history.tvr);
		intent.putExtra("IAD", history.iad);
		intent.putExtra("ARQC", history.arqc);
		intent.putExtra("amount", history.amount);
		intent.putExtra("tip", history.tip);
		intent.putExtra("cashback_amount",
				history.cashback_amount);
		intent.putExtra("cash_advance_amount",
				history.cash_advance_amount);
		intent.putExtra("retry", true);
		if (history.signature != null && !history.signature.equals("")) {
			intent.putExtra("signature", history.signature);
		}
		startActivityForResult(intent,
				13);
	}

	/**
	 * Opens the signature screen under request 16. Amounts are formatted as symbol or currency
	 * code, a space, then the value, depending on fgsFlagFour; for example code "USD", amount
	 * "10.00" and the flag unset give "USD 10.00". Only the cash-advance amount is passed
	 * unformatted.
	 */
	private void startResend(boolean pendingSig) {
		Intent intent = new Intent(this, SGVA.class);
		intent.putExtra("amount", settings.fgsFlagFour ? PaymentUtils.currencySymbol(history.currency_code)
				+ " " + history.amount : history.currency_code + " "
				+ history.amount);
		intent.putExtra("ccname", history.ccname);
		intent.putExtra("ccnum", history.ccnum);
		intent.putExtra("transaction_ref",
				history.transaction_ref);
		intent.putExtra("TSI", history.tsi);
		intent.putExtra("TC", history.tc);
		intent.putExtra("TVR", history.tvr);
		intent.putExtra("IAD", history.iad);
		intent.putExtra("ARQC", history.arqc);
		intent.putExtra("card_type", history.card_type);
		intent.putExtra(
				"tip",
				settings.fgsFlagFour ? PaymentUtils.currencySymbol(history.currency_code)
						+ " " + history.tip : history.currency_code
						+ " " + history.tip);
		intent.putExtra(
				"cashback_amount",
				settings.fgsFlagFour ? PaymentUtils.currencySymbol(history.currency_code)
						+ " " + history.cashback_amount : history.currency_code
						+ " " + history.cashback_amount);
		intent.putExtra("cash_advance_amount", history.cash_advance_amount);
		intent.putExtra("command", history.type);
		intent.putExtra("retry", true);
		// Request 16 results are only handled when they carry pending_sig "true", so a plain
		// re-sign started from the receipt menu produces no follow-up here.
		if (pendingSig) {
			intent.putExtra("pending_sig", "true");
		}

		startActivityForResult(intent, 16);
	}

	/**
	 * Writes the EMV details from history into the given map, which changes the caller's map as
	 * well, before building the receipt intent. A RESULT_OK under request 15 closes this screen.
	 */
	private void showReceipt(HashMap<String, String> result) {
		// Add the EMV details to the result.
		result.put("TSI",	history.tsi); // TSI
		result.put("TVR",	history.tvr); // TVR
		result.put("TC", history.tc);		// TC
		result.put("AID",	history.aid);		// AID
		result.put("IAD",	history.iad); // IAD
		result.put("application_label",	history.application_label); // Application Label
		result.put("app_preferred_name",history.app_preferred_name); // Application Preferred Name

		Intent intent = PaymentUtils.buildResultIntent(
				this,
				result,
				PaymentReceiptA.class,
				history.type,
				history.merchant_name);
		startActivityForResult(intent, 15);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// The receipt-sending result needs no follow-up.
			case 13:
				break;
			case 15:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, new Intent());
					finish();
				}
				break;
			case 10:
				// Void, card refund and capture results close this screen only on RESULT_OK with a
				// "success" extra of true; data is read without a null check in these cases.
				if (resultCode == RESULT_OK) {
					boolean success = data.getBooleanExtra("success",false);
					if (success) {
						setResult(RESULT_OK, new Intent());
						finish();
					}
				}
				break;
			case 12:
				Log.i("HVDA","activity result");
				// Unlike the other cases, the cash/cheque refund result ignores resultCode and
				// relies only on data being present with "success" true.
				if (data == null) return;
				if (data.getBooleanExtra("success", false)) {
					setResult(RESULT_OK, new Intent());
					finish();
				}
				break;
			case 11:
				if (resultCode == RESULT_OK) {
					boolean success = data.getBooleanExtra("success",	false);
					if (success) {
						setResult(RESULT_OK, new Intent());
						finish();
					}
				}
				break;
			case 14:
				if (resultCode == RESULT_OK) {
					boolean success = data.getBooleanExtra("success",	false);
					if (success) {
						setResult(RESULT_OK, new Intent());
						finish();
					}
				}
				break;
			case 16:
				// Runs after startResend(true) was called for a pendingSig transaction. Code
				// "-109" produces a fresh retry-connection receipt map; any other code merges the
				// signature result into pendingData, which the status callback set beforehand, and
				// shows that as the receipt.
				if (resultCode == RESULT_OK && data != null) {
					String string = data.getStringExtra("pending_sig");
						if (!TextUtils.isEmpty(string) && string.equalsIgnoreCase("true")) {
							String code = data.getStringExtra("transaction_response_code");
							HashMap<String, String> returnData = new HashMap<String, String>();
							if (code.equalsIgnoreCase("-109")) {
								returnData.put("transaction_response_code", code);
								returnData.put("transaction_message", getResources().getString(R.string.error_retry_connection));
								returnData.put("type", history.type);
							} else {
								pendingData.put("transaction_response_code", code);
								pendingData.put("transaction_message",data.getStringExtra("transaction_message"));
								pendingData.put("status",	data.getStringExtra("status"));
								pendingData.put("signature", data.getStringExtra("signature"));
								returnData = pendingData;
							}
							showReceipt(returnData);
						}
				}
				break;
		}
	}

	/**
	 * Response "0" gives the default sent message; any other code, including a missing one, gives
	 * the error message, because "0".equals handles null.
	 */
	@Override
	public void onReceiveChargeSlipResult(HashMap<String, String> transaction) {
		// Should Dismiss dialog.
		PaymentUtils.hideProgress();
		String transResponseCode = transaction.get("transaction_response_code");
		String transMsg = transaction.get("transaction_message");

		String alertMsg = "";
		String alertTitle = getResources().getString(R.string.title_receipt);
		if ("0".equals(transResponseCode)){
			alertMsg = getResources().getString(R.string.recp_send_message_default);
		} else {
			alertMsg = getResources().getString(R.string.recp_send_message_error);
		}
		PaymentUtils.showAlert(this, alertTitle, alertMsg);
	}

	/**
	 * Phones are locked to portrait before super.onResume; tablets on Honeycomb or later keep free
	 * rotation.
	 */
	@Override
	protected void onResume() {
		/**
		 * Used to restrict screen orientation to Portrait on phones.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getResources().getBoolean(R.bool.is_tablet)) {
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	/**
	 * Records the caller's intent in awaitingStatus before the request, because the callback reads
	 * it. The progress indicator shown here is hidden in the status callback, or in the
	 * acknowledgement callback when an acknowledgement is sent. The query covers this
	 * transaction's single order_info with a fresh nonce from settings.
	 */
	private void checkTransactionStatus(boolean doVoid) {
		awaitingStatus = doVoid;
		PaymentUtils.showProgress(this);
		ArrayList<String> order_info = new ArrayList<String>();
		order_info.add(history.order_info);

		VelsafenInterface sdk = VelsafenInterface.getInstance();
		sdk.getTransactionStatus(
				this,
				this,
				String.valueOf(settings.nextNonce()), // Nonce
				order_info // Order Info
		);
	}

	/**
	 * A connection failure is recognized only by this exact message, compared without regard to
	 * case; it cancels any pending void and offers a retry.
	 */
	@Override
	public void onReceiveGetTransactionStatus(String nonce,	String errorMsg, ArrayList<TransactionStatus> status) {
		// Dismiss Dialog
		if(!TextUtils.isEmpty(errorMsg) && errorMsg.equalsIgnoreCase("Unable to connect to the server")){

			PaymentUtils.hideProgress();
			awaitingStatus = false;
			PaymentUtils.showRetryDialog(this, false, null);
			return;
		}
		if (status != null) {

			int i = 0;
			// Every entry with a response code is saved and copied into history, but only the
			// first entry decides the next action. If entry 0 has no response code, no action is
			// taken for any entry.
			for (TransactionStatus s : status) {
				String transResponseCode = s.transaction_response_code;
				String transStatus = s.status;
				// Update History
				if (!TextUtils.isEmpty(transResponseCode)) {
					PaymentUtils.saveTransactionResult(this, s.toHashMap());
					history.ccname = s.cc_name;
					history.ccnum = s.cc_number;
					history.transaction_num = s.transaction_number;
					history.transaction_ref = s.transaction_ref;
					history.card_type = s.card_type;
					history.tip = s.tip;
					history.currency_code = s.currency;
					history.cash_advance_amount = s.cash_advance_amount;
				}
				// Only the first entry is handled.
				if (i == 0 && !TextUtils.isEmpty(transResponseCode)) {
					// contains("pending") also matches statuses such as "pendingSig", which is
					// handled below.
					if (transStatus.contains("pending")) {
						// A void requested while the transaction is still pending goes ahead at
						// once, without acknowledgement.
						if (awaitingStatus) {
							PaymentUtils.hideProgress();
							startVoid();
							return;
						} else {
							// Acknowledge the pending transaction.
							pendingData = s.toHashMap();
							if (history != null) {
								HashMap<String, String> reqdMap = new HashMap<String, String>();
								// For a pendingSig transaction with no stored signature, a
								// signature is captured first through startResend(true), and the
								// acknowledgement is skipped. A stored signature is sent with the
								// acknowledgement instead.
								if (!TextUtils.isEmpty(transStatus) && transStatus.equalsIgnoreCase("pendingSig")) {
									if (TextUtils.isEmpty(history.signature)) {
										// Capture Signature.
										PaymentUtils.hideProgress();
										startResend(true);
										return;
									} else {
										reqdMap.put("signature", history.signature);
									}
								}
								// Only non-empty identifiers and EMV fields from history are put
								// in the acknowledgement request.
								if (!TextUtils.isEmpty(history.merchant_id)) {
									reqdMap.put("mid", history.merchant_id);
								}
								if (!TextUtils.isEmpty(history.transaction_ref)) {
									reqdMap.put("transaction_ref",history.transaction_ref);
								}
								if (!TextUtils.isEmpty(history.tsi)) {
									reqdMap.put("TSI", history.tsi);
								}
								if (!TextUtils.isEmpty(history.tc)) {
									reqdMap.put("TC",	history.tc);
								}
								VelsafenInterface sdk = VelsafenInterface.getInstance();
								// Progress stays visible until onReceiveSendAcknowledgementResult
								// hides it.
								sdk.sendAcknowledge(this, this, this,reqdMap);
								return;
							} else {
								PaymentUtils.hideProgress();
								return;
							}
						}
					} else {
						PaymentUtils.hideProgress();
						// Transaction is no longer pending
						if (awaitingStatus && (transStatus.equalsIgnoreCase("done")
								|| transStatus
										.equalsIgnoreCase("captured"))) {
							startVoid();
							return;
						} else {
							showReceipt(s.toHashMap());
						}
					}
				}
				i++;
			}
			// Reached when no entry caused an early return, including when the list is empty.
			PaymentUtils.hideProgress();
		} else {
			PaymentUtils.hideProgress();
		}
	}

	/**
	 * A null map only hides progress. Otherwise the connection-failure message offers a retry; any
	 * other response updates history and the local database, then shows pendingData as the receipt
	 * if a pending status was stored.
	 */
	@Override
	public void onReceiveSendAcknowledgementResult(HashMap<String, String> map) {
		// Dismiss pending dialog
		PaymentUtils.hideProgress();
		if (map == null) {
		} else {
			String message = map.get("transaction_message");
			if(!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Unable to connect to the server")){
				PaymentUtils.showRetryDialog(this, false, null);
				return;
			}
			// Process response. Update History.
			String transRef = map.get("transaction_ref");
			String transResponseCode = map.get("transaction_response_code");
			String status = map.get("status");

			history.response_code = transResponseCode;
			history.response_msg = message;
			history.status = status;
			history.transaction_ref = transRef;

			History.updateStatus(DBModel.getInstance(this).getDatabase(true), "", transRef, status, transResponseCode, message);
			if (pendingData != null) {
				pendingData.put("transaction_response_code",transResponseCode);
				pendingData.put("transaction_message", message);
				pendingData.put("status",	status);
				pendingData.put("transaction_ref", transRef);
				showReceipt(pendingData);
			}
		}
	}

	/**
	 * Required by the status listener; this screen never requests history by reference.
	 */
	@Override
	public void onReceiveGetTransactionHistoryByTransRef(String nonce,
			String errorMsg, ArrayList<TransactionStatus> status) {
	}

	/**
	 * Required by the status listener; this screen never requests settled information.
	 */
	@Override
	public void onReceiveGetSettledTransactionInfoByTransRef(String nonce,
			String errorMsg, ArrayList<TransactionStatus> status) {
	}

	/**
	 * Reports the result of a server verification as an alert, with the text chosen by
	 * PaymentUtils for the given status.
	 */
	@Override
	public void onReceiveVerifyServerResponse(int verifyStatus) {
		PaymentUtils.hideProgress();
		PaymentUtils.showAlert(this, "", PaymentUtils.getSslErrorMessage(this, verifyStatus));
	}
}
