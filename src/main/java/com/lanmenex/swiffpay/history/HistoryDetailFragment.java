/*
 * Shows one stored payment history entry and works out which follow-up actions its response code,
 * type and status allow under the merchant settings. displayHistory fills the view, then rebuilds
 * the options list and the visibility of the action buttons, the receipt icon and the status icon.
 * The buttons and the options dialog start refund, capture or receipt-sending screens, while void
 * and status requests go through checkTransactionStatus first. The answer arrives in
 * onReceiveGetTransactionStatus, which may start the void, ask for a signature, or send an
 * acknowledgement whose reply updates the stored entry and shows the result. actionPending and
 * pendingStatusMap carry state across these asynchronous callbacks.
 */
package com.lanmenex.swiffpay.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.SGVA;
import com.lanmenex.swiffpay.activity.SendingReceiptActivity;
import com.lanmenex.swiffpay.activity.TranxCaptureA;
import com.lanmenex.swiffpay.activity.TranxRefundA;
import com.lanmenex.swiffpay.activity.TranxRefundCashCheque;
import com.lanmenex.swiffpay.activity.TranxVoidA;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.adapters.AppConstants.DialogIntent;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.History;
import com.velsafen.sdk.SecurePreferences;
import com.velsafen.sdk.SendAcknowledgementListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionStatus;
import com.velsafen.sdk.TransactionStatusListener;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one History entry and offers only the actions its type and status allow. It also receives
 * VelsafenInterface callbacks for send acknowledgement, transaction status and server verification.
 */
public final class HistoryDetailFragment extends android.support.v4.app.i implements
		SendAcknowledgementListener, TransactionStatusListener,
		VerifyServerInterfaceListener {

	/**
	 * receiptView starts receipt sending when clicked; statusView is shown only for pending
	 * statuses and re-runs the status check without an action.
	 */
	private ImageView receiptView, statusView;

	/**
	 * Each button is shown or hidden by displayHistory; optionsButton only appears when two or
	 * more options apply.
	 */
	private Button voidButton, refundButton, cashRefundButton, captureButton,
			optionsButton;
	/**
	 * The labels serve both as dialog item text and as the keys matched against the chosen item,
	 * so the four labels must stay distinct strings.
	 */
	public String refundLabel;
	public String captureLabel;
	public String voidLabel;

	public String sendLabel;
	/**
	 * Set only by displayHistory with a non-null entry; every listener and callback reads it, so
	 * none of them should run before an entry has been displayed.
	 */
	private History history;
	private MerchantPreferences settings;
	/**
	 * Actions offered in the options dialog, in the order they were added; addOption keeps it free
	 * of duplicates.
	 */
	private ArrayList<String> options;

	/**
	 * Status fields of a pending transaction, kept between the status check and the later
	 * acknowledgement reply or signature result that complete and show it.
	 */
	private HashMap<String, String> pendingStatusMap = null;
	/**
	 * True while a status check was started to void; it decides whether a pending, done or
	 * captured answer goes straight to the void screen.
	 */
	private boolean actionPending = false;

	/**
	 * Creates the preferences wrapper and the options list and loads the labels; displayHistory
	 * relies on all of them being set here.
	 */
	@Override
	public void a(final Bundle savedInstanceState) {
		super.a(savedInstanceState);
		settings = new MerchantPreferences(i());
		options = new ArrayList<String>();
		voidLabel = j().getString(R.string.void_label);
		refundLabel = j().getString(R.string.refund_label);
		captureLabel = j().getString(R.string.capture_label);
		sendLabel = j().getString(R.string.option_send);

	}

	@Override
	public void c(final Bundle savedInstanceState) {
		super.c(savedInstanceState);
		// stays hidden until a history entry is shown
		setViewHidden(true);

	}

	/**
	 * Adds the label only if an equal string is not already present, so adding the void label
	 * twice still leaves one dialog entry.
	 */
	private void addOption(String option) {

		Log.i("ItemtoAdd", option);
		if (!options.contains(option)) {
			options.add(option);
			Log.i("addItemInOptions", option);
			Log.i("addItemInOptions", "" + options.size());
		}

	}

	/**
	 * Clears actionPending first so a later status answer does not start the void again; the entry
	 * travels under the "History" extra with request code 10.
	 */
	private void startVoid() {
		actionPending = false;
		Intent voidIntent = new Intent(this.i(), TranxVoidA.class);
		voidIntent.putExtra("command", "void");
		voidIntent.putExtra("History", history);
		i().startActivityForResult(voidIntent, 10);
	}

	/**
	 * Inflates the tablet detail layout and caches the action views that displayHistory and g_()
	 * later change.
	 */
	@Override
	public View a(final LayoutInflater inflater,
			final ViewGroup container) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.historyview_detail_tablet,
				container, false);
		voidButton = (Button) view.findViewById(R.id.void_btn);
		refundButton = (Button) view.findViewById(R.id.refund_btn);
		cashRefundButton = (Button) view.findViewById(R.id.cash_refund_btn);
		receiptView = (ImageView) view.findViewById(R.id.receipt);
		statusView = (ImageView) view.findViewById(R.id.get_status);
		captureButton = (Button) view.findViewById(R.id.capture_btn);
		optionsButton = (Button) view.findViewById(R.id.options_btn);
		return view;
	}

	/** Clears the result texts and hides the action buttons */
	@Override
	public void g_() {
		final View fadv = S;

		// Clear the TextViews
		((TextView) fadv.findViewById(R.id.transaction_result)).setText("");
		((TextView) fadv.findViewById(R.id.transaction_msg)).setText("");
		// Only the four action buttons are reset here; the options button and both icons keep
		// their state.
		voidButton.setVisibility(View.GONE);
		refundButton.setVisibility(View.GONE);
		cashRefundButton.setVisibility(View.GONE);
		captureButton.setVisibility(View.GONE);
		// Call the super implementation
		super.g_();

	}

	/**
	 * A null entry only hides the view and leaves the previous entry, options and listeners in
	 * place.
	 */
	public void displayHistory(History history, MerchantPreferences setting) {

		if (history != null) {
			this.history = history;
			PaymentUtils.populateTransactionView(history, S, setting);
			setViewHidden(false);

			// Reloads the merchant flags so the decisions below use current settings.
			settings.loadPreferences();
			// Every call starts from all action buttons hidden and an empty options list, so
			// nothing carries over from the previously shown entry.
			S.findViewById(R.id.void_btn).setVisibility(View.GONE);
			S.findViewById(R.id.refund_btn).setVisibility(View.GONE);
			S.findViewById(R.id.cash_refund_btn).setVisibility(View.GONE);
			S.findViewById(R.id.capture_btn).setVisibility(View.GONE);
			options.clear();
			// Actions are only worked out for response code "0"; any other code just hides the
			// receipt icon, and the pending check below may still show the status icon.
			if (this.history.response_code
					.equalsIgnoreCase("0")) {
				// Cash and cheque entries get no receipt icon and no send option; every other
				// approved type gets both.
				if (!this.history.type.equalsIgnoreCase("cash")
						&& !this.history.type.equalsIgnoreCase("cheque")) {
					this.receiptView.setVisibility(View.VISIBLE);
					addOption(sendLabel);
				} else {
					this.receiptView.setVisibility(View.GONE);
					options.remove(sendLabel);
				}
				this.receiptView.setOnClickListener(this.receiptClickListener);
				// A settled pay offers refund only when refund is supported and enabled and the
				// cash advance amount is not positive; any other status except voided or refunded
				// offers void when supported.
				if (this.history.type.equalsIgnoreCase("pay")) {
					if (this.history.status
							.equalsIgnoreCase("settled")) {
							if (settings.refundSupported&& settings.refundEnabled) {
						if (!PaymentUtils.isPositiveAmount(this.history
								.cash_advance_amount)) {
								S.findViewById(R.id.refund_btn).setVisibility(
										View.VISIBLE);
								addOption(refundLabel);
							}
						}
					} else if (!this.history.status
							.equalsIgnoreCase("voided")
							&& !this.history.status
									.equalsIgnoreCase("refunded")) {
						if (settings.voidSupported) {
							S.findViewById(R.id.void_btn).setVisibility(
									View.VISIBLE);
							addOption(voidLabel);
						}
					}

				} else if (this.history.type
						.equalsIgnoreCase("refund")) {
					// Refund entries: settled offers nothing, done offers void only with
					// fgsFlagTwo, and any other status offers refund again when refund is enabled.
					if (this.history.status
							.equalsIgnoreCase("settled")) {

						S.findViewById(R.id.refund_btn).setVisibility(
								View.GONE);
						options.remove(refundLabel);
					} else if (this.history.status
							.equalsIgnoreCase("done")) {
						S.findViewById(R.id.refund_btn).setVisibility(
								View.GONE);
						options.remove(refundLabel);
						if (settings.fgsFlagTwo) {
							S.findViewById(R.id.void_btn).setVisibility(
									View.VISIBLE);
							addOption(voidLabel);
						}
					} else if (settings.refundEnabled) {
						S.findViewById(R.id.refund_btn).setVisibility(
								View.VISIBLE);
						addOption(refundLabel);
					}
				}

				else if (this.history.type.equalsIgnoreCase("void")) {

					// Void entries offer void again only while not done or settled, and only when
					// void is supported.
					if (this.history.status
							.equalsIgnoreCase("done")
							|| this.history.status
									.equalsIgnoreCase("settled")) {
						S.findViewById(R.id.void_btn).setVisibility(View.GONE);
						options.remove(voidLabel);
					} else {

						if (settings.voidSupported) {
							S.findViewById(R.id.void_btn).setVisibility(
									View.VISIBLE);
							addOption(voidLabel);
						} else {
							S.findViewById(R.id.void_btn).setVisibility(
									View.GONE);
							options.remove(voidLabel);
						}

					}
				} else if (this.history.type
						.equalsIgnoreCase("authorization")) {
					Log.i("item", "preauth=" + options.size());
					// Authorizations: done offers capture then void, captured offers void, settled
					// offers refund when supported and enabled; other statuses add nothing.
					if (this.history.status
							.equalsIgnoreCase("done")) {
						addOption(captureLabel);
						S.findViewById(R.id.capture_btn).setVisibility(
								View.VISIBLE);
						Log.i("item", "preauth-approved=" + options.size());
						if (settings.voidSupported) {
							addOption(voidLabel);
							S.findViewById(R.id.void_btn).setVisibility(
									View.VISIBLE);
							Log.i("item", "preauth-approved-void="
									+ options.size());
						}

					} else if (this.history.status
							.equalsIgnoreCase("captured")) {
						Log.i("item", "preauth-capture=" + options.size());
						if (settings.voidSupported) {
							addOption(voidLabel);
							S.findViewById(R.id.void_btn).setVisibility(
									View.VISIBLE);
							Log.i("item", "preauth=" + options.size());
						}

					} else if (this.history.status
							.equalsIgnoreCase("settled")) {
						Log.i("item", "preauth-capture-refund1111");

						Log.i("item", "refund supported=" + settings.refundSupported);
						// The stored refund_enable value is read only for logging, with the
						// in-memory setting as default; it does not affect the decision below.
						Log.i(
								"item",
								"setting.refund_enable1="
										+ new SecurePreferences(MerchantPreferences.appContext).getBoolean(
												"refund_enable",
												settings.refundEnabled));
						Log.i("item", "setting.refund_enable2="
								+ settings.refundEnabled);

						if (settings.refundSupported
							&& settings.refundEnabled) {
							Log.i("item", "refund supported");
							addOption(refundLabel);
							S.findViewById(R.id.refund_btn).setVisibility(
									View.VISIBLE);
						}
						Log.i("item", "preauth-capture-refund22222");

					}
				} else if (this.history.type.equalsIgnoreCase("cash")
						|| this.history.type
								.equalsIgnoreCase("cheque")) {
					// Cash and cheque entries that are done or settled use the separate cash
					// refund button, while the dialog still lists them under the shared refund
					// label.
					if (this.history.status
							.equalsIgnoreCase("done")
							|| this.history.status
									.equalsIgnoreCase("settled")) {
						S.findViewById(R.id.cash_refund_btn).setVisibility(
								View.VISIBLE);
						addOption(refundLabel);
					} else {
						S.findViewById(R.id.cash_refund_btn).setVisibility(
								View.GONE);
						options.remove(refundLabel);
					}

				}

			} else {
				// Declined entries offer no receipt sending.
				receiptView.setVisibility(View.GONE);
				options.remove(sendLabel);
			}
			// Uses a case-sensitive contains, so "pendingSig" matches; pending entries lose
			// receipt sending and instead show the status icon.
			if (this.history.status.contains("pending")) {
				receiptView.setVisibility(View.GONE);
				options.remove(sendLabel);
				statusView.setOnClickListener(this.statusClickListener);
				this.statusView.setVisibility(View.VISIBLE);
			} else {
				statusView.setVisibility(View.GONE);
			}
			Log.i("Options", options.size() + "");
			// Prints each option to standard output only; the list is unchanged.
			for (int x = 0; x < options.size(); x++) {

				String element = options.get(x);
				System.out.println("Element: " + element);
			}

			// The global enable switches run last and override the type rules above, removing void
			// or refund even when they were just added.
			if (!this.settings.voidEnabled) {
				this.voidButton.setVisibility(View.GONE);
				options.remove(voidLabel);
			}
			if (!this.settings.refundEnabled) {
				this.refundButton.setVisibility(View.GONE);
				options.remove(refundLabel);
			}
			// With two or more options the dialog button appears and the receipt icon hides,
			// because sending is then reached through the dialog; with one option it stays on its
			// own button or icon.
			if (options.size() > 1) {
				optionsButton.setVisibility(View.VISIBLE);
				if (options.contains(sendLabel)) {
					receiptView.setVisibility(View.GONE);
				}
			} else {
				optionsButton.setVisibility(View.GONE);
			}

			// Listeners are set on every display and read history at click time, so they act on
			// the entry shown most recently.
			this.voidButton.setOnClickListener(this.voidClickListener);
			this.refundButton.setOnClickListener(this.refundClickListener);
			this.captureButton.setOnClickListener(this.captureClickListener);
			this.cashRefundButton
					.setOnClickListener(this.cashRefundClickListener);

			this.optionsButton.setOnClickListener(this.optionsClickListener);
		} else {
			setViewHidden(true);
		}
	}

	/**
	 * Switches S between GONE and VISIBLE; hidden is used when there is no entry to show.
	 */
	public final void setViewHidden(boolean hidden) {
		if (hidden)
			this.S.setVisibility(View.GONE);
		else
			this.S.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the stored EMV values and amounts with retry set; the signature extra is added only
	 * when non-null and non-empty, and the request uses code 13.
	 */
	private void sendReceipt() {
		Intent sendReceiptIntent = new Intent(i(),
				SendingReceiptActivity.class);
		sendReceiptIntent.putExtra("transaction_ref",
				this.history.transaction_ref);
		sendReceiptIntent.putExtra("TSI", this.history.tsi);
		sendReceiptIntent.putExtra("TC", this.history.tc);
		sendReceiptIntent.putExtra("TVR", this.history.tvr);
		sendReceiptIntent.putExtra("IAD", this.history.iad);
		sendReceiptIntent.putExtra("ARQC", this.history.arqc);
		sendReceiptIntent.putExtra("amount", this.history.amount);
		sendReceiptIntent.putExtra("tip", this.history.tip);
		sendReceiptIntent.putExtra("cashback_amount",
				this.history.cashback_amount);

		sendReceiptIntent.putExtra("retry", true);
		if (this.history.signature != null && this.history.signature.equals("") == false) {
			sendReceiptIntent.putExtra("signature", this.history.signature);
		}
		this.a(sendReceiptIntent, 13);
	}

	/**
	 * With fgsFlagFour the amounts use PaymentUtils.currencySymbol, otherwise the raw currency
	 * code, e.g. currency_code "KZT" and amount "100" give "KZT 100".
	 */
	private void startSignatureDialog(boolean pending) {

		Intent signatureIntent = new Intent(this.i(), SGVA.class);
		signatureIntent
				.putExtra(
						"amount",
						(settings.fgsFlagFour) ? PaymentUtils
								.currencySymbol(history.currency_code)
								+ " " + this.history.amount
								: this.history.currency_code + " "
										+ this.history.amount);
		signatureIntent.putExtra("ccname", history.ccname);
		signatureIntent.putExtra("ccnum", history.ccnum);
		signatureIntent.putExtra("transaction_ref", history.transaction_ref);
		signatureIntent.putExtra("TSI", history.tsi);
		signatureIntent.putExtra("TC", history.tc);
		signatureIntent.putExtra("TVR", history.tvr);
		signatureIntent.putExtra("IAD", history.iad);
		signatureIntent.putExtra("ARQC", history.arqc);
		signatureIntent.putExtra("card_type", history.card_type);
		signatureIntent.putExtra("tip",
				(settings.fgsFlagFour) ? PaymentUtils
						.currencySymbol(history.currency_code)
						+ " " + history.tip : history.currency_code
						+ " " + history.tip);
		signatureIntent
				.putExtra(
						"cashback_amount",
						(settings.fgsFlagFour) ? PaymentUtils
								.currencySymbol(history.currency_code)
								+ " " + history.cashback_amount
								: history.currency_code + " "
										+ history.cashback_amount);
		// The entry's own type is passed as the command.
		signatureIntent.putExtra("command", history.type);
		signatureIntent.putExtra("retry", true);
		// The signature result handler only acts when the returned data carries pending_sig
		// "true".
		if (pending)
			signatureIntent.putExtra("pending_sig", "true");

		this.a(signatureIntent,
				DialogIntent.signature_dialog_intent.ordinal());
	}

	/**
	 * Adds the stored EMV and application fields into the given map itself, so a passed
	 * pendingStatusMap is changed too, then opens the receipt screen for this entry's type and
	 * merchant.
	 */
	private void showResult(HashMap<String, String> appendResult) {
		appendResult.put("TSI", history.tsi);
		appendResult.put("TVR", history.tvr);
		appendResult.put("TC", history.tc);
		appendResult.put("AID", history.aid);
		appendResult.put("IAD", history.iad);
		appendResult.put("application_label", history.application_label);
		appendResult.put("app_preferred_name", history.app_preferred_name);
		Intent resultIntent = PaymentUtils.buildResultIntent(i(), appendResult,
				PaymentReceiptA.class, history.type, history.merchant_name);
		this.a(resultIntent, DialogIntent.result_dialog_intent.ordinal());
	}

	/**
	 * The lookup uses order_info rather than transaction_ref, and a fresh nonce from settings; the
	 * progress shown here is hidden by onReceiveGetTransactionStatus or, if an acknowledgement is
	 * sent, by its reply.
	 */
	private void checkTransactionStatus(final boolean action_required) {
		actionPending = action_required;
		PaymentUtils.showProgress(i());

		ArrayList<String> transactionRefList = new ArrayList<String>();
		transactionRefList.add(history.order_info);

		VelsafenInterface.getInstance().getTransactionStatus(i(), this,
				String.valueOf(settings.nextNonce()), transactionRefList);

	}

	/**
	 * Builds the dialog from the current options and finds the choice by comparing the label text
	 * at the chosen index.
	 */
	private View.OnClickListener optionsClickListener = new View.OnClickListener() {
		public void onClick(final View arg0) {
			// Skips the dialog once the host is finishing, since it could not be shown on a
			// closing window.
			if (i().isFinishing() == false) {
				AlertDialog.Builder optionsAlertDialogBuilder = new AlertDialog.Builder(
						i());
				// which indexes options directly, so the list must not be rebuilt while the dialog
				// is open.
				final String[] items = options.toArray(new String[options
						.size()]);
				optionsAlertDialogBuilder.setItems(items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.i("SelectedItem", options.get(which));
								if (options.get(which).equalsIgnoreCase(
										refundLabel)) {

									// The refund screen is picked by card_type, with request code
									// 12 for cash or cheque and 11 otherwise.
									if (history.card_type
											.equalsIgnoreCase("cheque")
											|| history.card_type
													.equalsIgnoreCase("cash")) {

										final boolean ischeque = history.card_type
												.equalsIgnoreCase("cheque");
										Intent refundIntent = new Intent(i(),
												TranxRefundCashCheque.class);
										refundIntent.putExtra("command",
												"refund");
										refundIntent.putExtra("History",
												history);
										refundIntent.putExtra("isCheque",
												ischeque);
										i().startActivityForResult(
												refundIntent,
												12);
									} else {
										Intent refundIntent = new Intent(i(),
												TranxRefundA.class);
										refundIntent.putExtra("command",
												"refund");
										refundIntent.putExtra("History",
												history);
										i().startActivityForResult(
												refundIntent,
												11);
									}
								} else if (options
										.get(which)
										.equalsIgnoreCase(
												voidLabel)) {
									// Void is not started directly; the status check decides
									// whether the void screen opens.
									checkTransactionStatus(true);
								} else if (options
										.get(which)
										.equalsIgnoreCase(
												captureLabel)) {
									Intent captureIntent = new Intent(i(),
											TranxCaptureA.class);
									captureIntent.putExtra("command",
											"authConfirm");
									captureIntent.putExtra("History", history);
									i().startActivityForResult(
											captureIntent,
											14);
								} else if (options.get(which).equalsIgnoreCase(
										sendLabel)) {
									// When a signature is required and none is stored, the
									// signature screen opens first; otherwise the receipt is sent
									// at once.
									if (Boolean
											.parseBoolean(history.require_signature)
											&& TextUtils.isEmpty(history.signature)) {
										startSignatureDialog(false);
									} else {
										sendReceipt();
									}
								}
							}
						});
				// Not cancelable, so only an item or the cancel button closes it.
				optionsAlertDialogBuilder.setCancelable(false);
				optionsAlertDialogBuilder.setNegativeButton(
						j().getString(
								R.string.cancel_label),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, just close
								// the dialogue box and do nothing
								dialog.dismiss();
							}
						});

				// create alert dialog
				AlertDialog messageAlertDialog = optionsAlertDialogBuilder
						.create();

				// show it
				messageAlertDialog.show();
			}

		}
	};

	/**
	 * Boolean.parseBoolean counts only "true" in any case, and null gives false; then a missing
	 * signature prompts to sign first or send anyway.
	 */
	private View.OnClickListener receiptClickListener = new View.OnClickListener() {
		public void onClick(final View arg0) {
			if (Boolean.parseBoolean(history.require_signature)) {
				if (TextUtils.isEmpty(history.signature)) {
					PaymentUtils
							.showAlertDialogWithCancel(i(),
									j()
											.getString(
													R.string.sign_resend_prompt_title),
									j().getString(
											R.string.sign_resend_prompt_body),
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int id) {
											startSignatureDialog(false);
											dialog.cancel();
										}
									},
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int id) {
											sendReceipt();
											dialog.cancel();
										}
									},
									j().getString(
											R.string.sign_resend_sign_button),
									j().getString(
											R.string.sign_resend_send_button));
				} else {
					sendReceipt();
				}
			} else {
				sendReceipt();

			}
		}
	};

	/**
	 * Starts the status check with actionPending set; the void screen opens only if the answer is
	 * pending, done or captured.
	 */
	private View.OnClickListener voidClickListener = new View.OnClickListener() {
		public void onClick(final View arg0) {
			checkTransactionStatus(true);
		}
	};
	/**
	 * Same screen choice as the dialog's refund item, with request codes 12 and 11.
	 */
	private View.OnClickListener refundClickListener = new View.OnClickListener() {
		public void onClick(final View arg0) {

			if (history.card_type.equalsIgnoreCase("cheque")
					|| history.card_type.equalsIgnoreCase("cash")) {

				boolean ischeque = history.card_type
						.equalsIgnoreCase("cheque");
				Intent refundIntent = new Intent(i(),
						TranxRefundCashCheque.class);
				refundIntent.putExtra("command", "refund");
				refundIntent.putExtra("History", history);
				refundIntent.putExtra("isCheque", ischeque);
				i().startActivityForResult(
						refundIntent,
						12);
			} else {
				Intent refundIntent = new Intent(i(), TranxRefundA.class);
				refundIntent.putExtra("command", "refund");
				refundIntent.putExtra("History", history);

				i().startActivityForResult(refundIntent,
						11);
			}

		}
	};

	/**
	 * Capture is sent as the "authConfirm" command with request code 14.
	 */
	private View.OnClickListener captureClickListener = new View.OnClickListener() {
		public void onClick(final View arg0) {
			Intent captureIntent = new Intent(i(), TranxCaptureA.class);
			captureIntent.putExtra("command", "authConfirm");
			captureIntent.putExtra("History", history);
			i().startActivityForResult(captureIntent,
					14);
		}
	};
	/**
	 * Always uses the cash and cheque refund screen; isCheque is true only for card_type "cheque",
	 * so any other card type goes as cash.
	 */
	private View.OnClickListener cashRefundClickListener = new View.OnClickListener() {
		public void onClick(final View arg0) {
			boolean ischeque = history.card_type
					.equalsIgnoreCase("cheque");
			Intent refundIntent = new Intent(i(),
					TranxRefundCashCheque.class);
			refundIntent.putExtra("command", "refund");
			refundIntent.putExtra("History", history);
			refundIntent.putExtra("isCheque", ischeque);
			i().startActivityForResult(
					refundIntent,
					12);
		}
	};
	/**
	 * Re-checks a pending entry without a follow-up action, leading to the acknowledgement or
	 * signature path.
	 */
	private View.OnClickListener statusClickListener = new View.OnClickListener() {
		public void onClick(final View arg0) {
			checkTransactionStatus(false);
		}
	};

	/**
	 * The acknowledgement reply hides the progress; a null result does nothing and a connection
	 * failure offers a retry.
	 */
	@Override
	public void onReceiveSendAcknowledgementResult(HashMap<String, String> result) {
		PaymentUtils.hideProgress();
		if (result != null) {
			result.toString();
			String message = result.get("transaction_message");
			if (!TextUtils.isEmpty(message)
					&& message
							.equalsIgnoreCase("Unable to connect to the server")) {
				PaymentUtils.showRetryDialog(i(), false, null);
			} else {
				String transaction_ref = result
						.get("transaction_ref");
				String code = result
						.get("transaction_response_code");
				String status = result.get("status");

				// Copies code, message, status and reference into the entry and persists them
				// through History.updateStatus, so the list shows the new state.
				history.response_code = code;
				history.response_msg = message;
				history.status = status;
				history.transaction_ref = transaction_ref;
				History.updateStatus(DBModel.getInstance(i())
						.getDatabase(true), "", transaction_ref, status,
						code, message);
				// Only a pending status check fills pendingStatusMap; then the reply completes
				// that map and the result screen shows it.
				if (pendingStatusMap != null) {

					pendingStatusMap.put(
								"transaction_response_code",
							code);
					pendingStatusMap.put(
								"transaction_message",
							message);
					pendingStatusMap.put("status", status);
					pendingStatusMap
							.put("transaction_ref", transaction_ref);
					showResult(pendingStatusMap);

				}
			}
		}
	}

	/**
	 * Hides the progress and shows the message PaymentUtils derives from the verification result
	 * code.
	 */
	@Override
	public void onReceiveVerifyServerResponse(int result) {

		PaymentUtils.hideProgress();
		PaymentUtils.showAlert(i(), "",
				PaymentUtils.getSslErrorMessage(i(), result));
	}

	/**
	 * Turns the request code into a DialogIntent by ordinal; only the signature result is handled
	 * here and all others go to the superclass.
	 */
	@Override
	public void a(final int requestCode, final int resultCode,
			final Intent data) {


		// Check which request we're responding to
		switch (DialogIntent.values()[requestCode]) {
		case none:
			break;
		case signature_dialog_intent:
			// Make sure the request was successful
			if (resultCode == i().RESULT_OK && data != null) {
				/** Signature was sent. **/
				String pending = data.getStringExtra("pending_sig");

				// Only a signature taken for a pending transaction goes on to show a result.
				if (!TextUtils.isEmpty(pending)
						&& pending.equalsIgnoreCase("true")) {

					String responseCode = data
							.getStringExtra("transaction_response_code");
					HashMap<String, String> statusMap = new HashMap<String, String>();
					// Response code "-109" builds a new map with the retry-connection message and
					// the entry type; any other code completes pendingStatusMap with the returned
					// status, message and signature.
					if(responseCode.equalsIgnoreCase("-109")){
						statusMap.put("transaction_response_code",
							responseCode);
						statusMap.put("transaction_message",
								j().getString(R.string.error_retry_connection));
						statusMap.put("type", history.type);
					}else{
					
					pendingStatusMap.put("transaction_response_code",
							responseCode);
					pendingStatusMap.put("transaction_message",
							data.getStringExtra("transaction_message"));
					pendingStatusMap.put("status",
							data.getStringExtra("status"));
					pendingStatusMap.put("signature",
							data.getStringExtra("signature"));
					statusMap = pendingStatusMap;
					}
					showResult(statusMap);

				}
			}
			break;
		default:
			super.a(requestCode, resultCode, data);
			break;
		}

	}

	/**
	 * Not used here; the listener interface requires it.
	 */
	@Override
	public void onReceiveGetSettledTransactionInfoByTransRef(
			String requestNonce, String result,
			ArrayList<TransactionStatus> response) {

	}

	/**
	 * Not used here; the listener interface requires it.
	 */
	@Override
	public void onReceiveGetTransactionHistoryByTransRef(String requestNonce,
			String result, ArrayList<TransactionStatus> response) {

	}

	/**
	 * A connection failure hides the progress, drops any pending void request and offers a retry.
	 */
	@Override
	public void onReceiveGetTransactionStatus(String requestNonce,
			String result, ArrayList<TransactionStatus> response) {

		if (!TextUtils.isEmpty(result)
				&& result
						.equalsIgnoreCase("Unable to connect to the server")) {
			PaymentUtils.hideProgress();
			
			actionPending = false;
			PaymentUtils.showRetryDialog(i(), false, null);
		} else {

			if (response != null) {
				int statusIndex = 0;
				for (TransactionStatus status : response) {

					// Reassigned below when an acknowledgement map is built for a pending status.
					HashMap<String, String> statusMap = status.toHashMap();

					String transaction_response_code = status.transaction_response_code;

					String stateMsg = status.status;
					// Every status with a response code is saved and its card fields copied into
					// the entry, so with several statuses the last such one sets these fields.
					if (!TextUtils.isEmpty(transaction_response_code)) {
						PaymentUtils.saveTransactionResult(i(),
								status.toHashMap());
						history.ccname = status.cc_name;
						history.ccnum = status.cc_number;
						history.transaction_num = status.transaction_number;
						history.transaction_ref = status.transaction_ref;
						history.card_type = status.card_type;
						history.tip = status.tip;
						history.currency_code = status.currency;
						history.cash_advance_amount=status.cash_advance_amount;
					}
					// Only the first status in the list is acted on
					if (statusIndex == 0
							&& !TextUtils
									.isEmpty(transaction_response_code)) {
						// Pending first status: with a void requested, open the void screen;
						// otherwise keep the map and complete the transaction.
						if (stateMsg
								.contains("pending")) {

							if (actionPending) {
								PaymentUtils.hideProgress();
								startVoid();
							} else {
								// Kept so the acknowledgement reply or signature result can finish
								// and show it.
								pendingStatusMap = status.toHashMap();

								if (history != null) {
									boolean pending_signature = false;
									statusMap = new HashMap<String, String>();

									if (!TextUtils.isEmpty(stateMsg)
											&& stateMsg.equalsIgnoreCase("pendingSig")) {
										// without a stored signature, ask for one first
										if (TextUtils
												.isEmpty(history.signature)) {
											pending_signature = true;
											PaymentUtils.hideProgress();
											startSignatureDialog(true);
										} else {
											statusMap
													.put("signature",
															history.signature);
										}

									}

									// The acknowledgement carries signature, mid, reference, TSI
									// and TC only when non-empty; this object is passed for both
									// listener parameters, and the reply hides the progress.
									if (!pending_signature) {
										// populate the mid if possible
										String mid = history.merchant_id;
										if (!TextUtils.isEmpty(mid)) {
											statusMap.put("mid", mid);
										}

										if (!TextUtils
												.isEmpty(history.transaction_ref)) {
											statusMap
													.put("transaction_ref",
															history.transaction_ref);
										}

										// fill in the acknowledgement variables
										if (!TextUtils.isEmpty(history.tsi)) {
											statusMap.put(
													"TSI",
													history.tsi);
										}
										if (!TextUtils.isEmpty(history.tc)) {
											statusMap.put("TC",
													history.tc);
										}

										// and then process it
										VelsafenInterface.getInstance()
												.sendAcknowledge(i(), this,
														this, statusMap);
									}

								} else {

									PaymentUtils.hideProgress();

								}
							}
							// Returning skips the final reset, so the progress stays visible while
							// an acknowledgement or signature is still outstanding.
							return;

						} else {

							PaymentUtils.hideProgress();
							// With a void requested, done or captured opens the void screen; any
							// other status, e.g. settled, shows the result and actionPending is
							// cleared below.
							if (actionPending
									&& (stateMsg
											.equalsIgnoreCase("done") || stateMsg
											.equalsIgnoreCase("captured"))) {

								startVoid();
								return;
							} else {
								showResult(status.toHashMap());
							}

						}
					}
					statusIndex++;
				}
				// Reached when the first status was not pending and no void started, or had no
				// response code.
				PaymentUtils.hideProgress();
				actionPending = false;
			} else {

				// No status list arrived, so only the progress is hidden.
				PaymentUtils.hideProgress();
			}

		}

	}
}
