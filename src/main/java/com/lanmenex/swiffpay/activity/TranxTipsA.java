/*
 * Shows a tip choice before a payment continues: three preset tips, an optional exact-tip dialog
 * and a no-tip button all end in applyTip. onCreate reads the amount in cents and card details
 * from the starting intent, sorts the three configured tip percentages ascending and precomputes
 * each tip and total in cents. applyTip rejects a tip above settings.maxTipPercentage of the
 * amount. For card payments it returns the tip to the caller; for cash or cheque it first opens
 * TranxCashA and relays that screen's result. onActivityResult also relays signature, email and
 * mobile along with the tip when a signature request returns OK.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.c;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants.DialogIntent;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.SecurePreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranxTipsA extends c {
	private TextView currencyLabel;
	private TextView totalAmountLabel;
	private LinearLayout tip1Section;
	private TextView tip1PercentLabel;
	private TextView tip1CurrencyLabel;
	private TextView tip1ValueLabel;
	private LinearLayout tip2Section;
	private TextView tip2PercentLabel;
	private TextView tip2CurrencyLabel;
	private TextView tip2ValueLabel;
	private LinearLayout tip3Section;
	private TextView tip3PercentLabel;
	private TextView tip3CurrencyLabel;
	private TextView tip3ValueLabel;
	private LinearLayout exactTipSection;
	private Button exactTipButton;
	private Button noTipButton;
	/**
	 * Base amount in minor units, as a digit string from the "amount_in_cent" extra. It is parsed
	 * with Long.parseLong in onCreate, so it must be present and numeric or onCreate throws
	 * NumberFormatException.
	 */
	private String amountInCents;
	private String ccName;
	private String ccNumber;
	/**
	 * Tip chosen by the last applyTip call, in minor units; an empty string means no tip.
	 */
	private String tipAmount;
	/**
	 * Formatted base amount shown for card payments; replaced by the raw "amount" extra for cash
	 * and cheque, which applyTip then sums with the tip.
	 */
	private String baseAmount;
	private String totalAmount;
	private String ref1Text;
	private String ref2Text;
	private String ref3Text;
	private String ref4Text;
	private String taxAmount;
	/**
	 * Preset tip and resulting total for each section, as digit strings in minor units, filled
	 * once in onCreate.
	 */
	private String tip1Amount;
	private String tip1Total;
	private String tip2Amount;
	private String tip2Total;
	private String tip3Amount;
	private String tip3Total;
	/**
	 * Set from the card_type extra; only the exact, case-sensitive values "cash" and "cheque"
	 * switch applyTip to the TranxCashA path.
	 */
	private boolean isCash = false;
	private boolean isCheque = false;
	private String currency = "";
	int maxDigits = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tipview);

		this.currencyLabel = ((TextView) findViewById(R.id.currency));
		this.totalAmountLabel = ((TextView) findViewById(R.id.total_amount));
		PaymentUtils.setActionBarTitle(this,
				getResources().getString(R.string.tip_page_title));

		this.tip1Section = ((LinearLayout) findViewById(R.id.tip1percent_section));
		this.tip1PercentLabel = ((TextView) findViewById(R.id.tip1_percent));
		this.tip1CurrencyLabel = ((TextView) findViewById(R.id.tip1_currency));
		this.tip1ValueLabel = ((TextView) findViewById(R.id.tip1_value));

		this.tip2Section = ((LinearLayout) findViewById(R.id.tip2percent_section));
		this.tip2PercentLabel = ((TextView) findViewById(R.id.tip2_percent));
		this.tip2CurrencyLabel = ((TextView) findViewById(R.id.tip2_currency));
		this.tip2ValueLabel = ((TextView) findViewById(R.id.tip2_value));

		this.tip3Section = ((LinearLayout) findViewById(R.id.tip3percent_section));
		this.tip3PercentLabel = ((TextView) findViewById(R.id.tip3_percent));
		this.tip3CurrencyLabel = ((TextView) findViewById(R.id.tip3_currency));
		this.tip3ValueLabel = ((TextView) findViewById(R.id.tip3_value));

		this.exactTipSection = ((LinearLayout) findViewById(R.id.exact_tip_section));
		this.exactTipButton = ((Button) findViewById(R.id.exact_tip_button));
		this.noTipButton = ((Button) findViewById(R.id.no_tip_button));

		this.tip1Section.setOnClickListener(this.onTip1Click);
		this.tip2Section.setOnClickListener(this.onTip2Click);
		this.tip3Section.setOnClickListener(this.onTip3Click);

		this.exactTipButton.setOnClickListener(this.onExactTipClick);
		this.noTipButton.setOnClickListener(this.onNoTipClick);

		this.settings = new MerchantPreferences(this);
		String tmpCurrency = "";
		// With fgsFlagFour set the currency is shown as the symbol from currencySymbol, otherwise
		// as the plain currency code; the same text goes to the header and to all three tip
		// sections.
		if (this.settings.fgsFlagFour)
		{
		tmpCurrency = PaymentUtils.currencySymbol(this.settings.currencyCode);
		}
		else 
		{
			tmpCurrency = this.settings.currencyCode;
		}

		this.currencyLabel.setText(tmpCurrency);
		this.tip1CurrencyLabel.setText(tmpCurrency);
		this.tip2CurrencyLabel.setText(tmpCurrency);
		this.tip3CurrencyLabel.setText(tmpCurrency);

		Intent transIntent = getIntent();
		this.amountInCents = transIntent.getStringExtra("amount_in_cent");
		String headerText = transIntent.getStringExtra("header_text");
		this.ccName = transIntent.getStringExtra("ccname");
		this.ccNumber = transIntent.getStringExtra("ccnum");
		this.currency = getIntent().getStringExtra("currency");
		// maxDigits caps the digits accepted in the exact-tip field, as for the amount.
		this.maxDigits = MerchantPreferences.getMaxAmountLength();
		this.baseAmount = PaymentUtils.formatAmount(this.amountInCents,
				this.currency);
		this.totalAmountLabel.setText(this.baseAmount);

		// A stored "exact_tip_enabled" flag wins, and settings.exactTipEnabled is only its
		// default. The section is only ever made visible here, so when the flag is off the layout
		// decides its state.
		if (new SecurePreferences(MerchantPreferences.appContext).getBoolean(
				"exact_tip_enabled", this.settings.exactTipEnabled))
			this.exactTipSection.setVisibility(View.VISIBLE);

		// Sorting puts the smallest percentage in section 1 and the largest in section 3, whatever
		// order the preferences hold; equal values simply show twice.
		List<Float> tipPercents = new ArrayList<Float>();

		tipPercents.add(
				Float.valueOf(MerchantPreferences.getTipPercentage1()));
		tipPercents.add(
				Float.valueOf(MerchantPreferences.getTipPercentage2()));
		tipPercents.add(
				Float.valueOf(MerchantPreferences.getTipPercentage3()));
		Collections.sort(tipPercents);

		long amtVal = Long.parseLong(this.amountInCents);

		// Percentages are held as fractions: the label multiplies by 100 and rounds, so 0.15 shows
		// as "15%".
		this.tip1PercentLabel.setText(
				Math.round(((Float) tipPercents.get(0)).floatValue() * 100.0F)
						+ "%");
		// The long cast truncates the fraction to a whole percent. The cents are multiplied by it
		// in long arithmetic, then divided as a double and rounded. Example: 1234 cents at 0.15
		// gives round(1234 * 15 / 100.0) = round(185.1) = 185, so tip1Amount is "185" and
		// tip1Total is "1419".
		long tip1Val = Math.round(amtVal * 
				(long) (((Float) tipPercents.get(0)).floatValue() * 100.0F) / 100.0D);
		this.tip1Amount = String.valueOf(tip1Val);
		this.tip1Total = String.valueOf(amtVal + tip1Val);
		this.tip1ValueLabel.setText(PaymentUtils.formatAmount(this.tip1Total,
				this.currency));

		this.tip2PercentLabel.setText(
				Math.round(((Float) tipPercents.get(1)).floatValue() * 100.0F)
						+ "%");
		long tip2Val = Math.round(
				amtVal * (long) (((Float) tipPercents.get(1)).floatValue() * 100.0F) / 100.0D);
		this.tip2Amount = String.valueOf(tip2Val);
		this.tip2Total = String.valueOf(amtVal + tip2Val);
		this.tip2ValueLabel.setText(PaymentUtils.formatAmount(this.tip2Total,
				this.currency));

		this.tip3PercentLabel.setText(
				Math.round(((Float) tipPercents.get(2)).floatValue() * 100.0F)
						+ "%");
		long tip3Val = Math.round(
				amtVal * (long) (((Float) tipPercents.get(2)).floatValue() * 100.0F) / 100.0D);
		this.tip3Amount = String.valueOf(tip3Val);
		this.tip3Total = String.valueOf(amtVal + tip3Val);
		this.tip3ValueLabel.setText(PaymentUtils.formatAmount(this.tip3Total,
				this.currency));

		// Cash and cheque payments also read their amount, total, tax and four reference texts
		// from the intent; applyTip forwards the amount and the references to TranxCashA.
		String type = transIntent.getStringExtra("card_type");
		if ((!TextUtils.isEmpty(type)) && ((type.contentEquals("cash")) || (type.contentEquals("cheque")))) {
			if (type.contentEquals("cheque"))
				this.isCheque = true;
			else {
				this.isCash = true;
			}
			this.baseAmount = transIntent.getStringExtra("amount");
			this.totalAmount = transIntent.getStringExtra("total_amount");
			this.taxAmount = transIntent.getStringExtra("tax");
			this.ref1Text = transIntent.getStringExtra("ref1");
			this.ref2Text = transIntent.getStringExtra("ref2");
			this.ref3Text = transIntent.getStringExtra("ref3");
			this.ref4Text = transIntent.getStringExtra("ref4");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// This item closes the screen without setting a result, so the caller sees
		// RESULT_CANCELED; any other item goes to the superclass.
		if (menuItem.getItemId() == 16908332) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Null or empty input means no tip: tipAmount becomes "" and the tip counts as 0 in the cap
	 * check. Any other input must be a plain digit string, or Long.parseLong throws.
	 */
	public final void applyTip(String addTip) {
		if ((addTip != null) && (!TextUtils.isEmpty(addTip)))
			this.tipAmount = addTip;
		else {
			this.tipAmount = "";
		}
		Long baseAmountValue = Long.valueOf(0L);
		if (!TextUtils.isEmpty(this.amountInCents))
			baseAmountValue = Long.valueOf(Long
					.parseLong(this.amountInCents));
		Long addTipValue = Long.valueOf(0L);
		if (!TextUtils.isEmpty(addTip))
			addTipValue = Long.valueOf(Long.parseLong(addTip));

		// The cap is the base in cents times maxTipPercentage / 100, truncated to a long. Example:
		// a base of 1000 with "20" gives 200; a tip of 201 shows the alert and returns with no
		// result set, leaving the screen open for another choice.
		long maxTipAmount = (long) (baseAmountValue.longValue() * 
				Double.parseDouble(this.settings.maxTipPercentage) / 100.0D);
		if (addTipValue.longValue() > maxTipAmount) {
			PaymentUtils.showAlert(
					this,
					getResources().getString(R.string.error_max_tip_title),
					String.format(
							getResources().getString(R.string.error_max_tip),
							new Object[] { this.settings.maxTipPercentage
									+ "%" }));
			return;
		}
		if ((this.isCash) || (this.isCheque)) {
			// When base plus tip grows past 12 digits, the screen closes with RESULT_OK and
			// isExceed true, and no tip extra is returned.
			if (PaymentUtils.isLongerThan12Digits(PaymentUtils.sumAmounts(this.baseAmount,
					this.tipAmount, "0"))) {
				Intent dataIntent = new Intent();
				dataIntent.putExtra("isExceed", true);
				setResult(RESULT_OK, dataIntent);
				finish();
			} else {
				// Otherwise TranxCashA is started for a result under the cash_dialog_intent
				// ordinal, and onActivityResult finishes this screen only if it returns OK. The
				// total passed along is formatted here from the summed amounts.
				Intent cashIntent = new Intent(this, TranxCashA.class);
				cashIntent.putExtra("isCheque", this.isCheque);
				cashIntent.putExtra("tip", this.tipAmount);
				cashIntent.putExtra("amount", this.baseAmount);
				cashIntent.putExtra("total_amount", PaymentUtils.formatAmountWithPattern(
						PaymentUtils.sumAmounts(this.baseAmount,
								this.tipAmount, "0"), this.currency, true));
				cashIntent.putExtra("ref1", this.ref1Text);
				cashIntent.putExtra("ref2", this.ref2Text);
				cashIntent.putExtra("ref3", this.ref3Text);
				cashIntent.putExtra("ref4", this.ref4Text);

				String baseAmtForCash = cashIntent.getStringExtra("amount");
				String totalAmtForCash = cashIntent
						.getStringExtra("total_amount");

				startActivityForResult(cashIntent,
						DialogIntent.cash_dialog_intent.ordinal());
			}
		} else {
			// Card payments return only the tip, where an empty string stands for no tip.
			Intent transIntent = new Intent();
			transIntent.putExtra("tip", this.tipAmount);
			setResult(RESULT_OK, transIntent);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are enum ordinals, so values()[requestCode] maps them back; a code outside
		// the enum's range throws ArrayIndexOutOfBoundsException. Any result other than RESULT_OK
		// leaves this screen open.
		switch (DialogIntent.none.values()[requestCode]) {
		case none:
			break;
		case signature_dialog_intent:
			if (resultCode == RESULT_OK) {
				Intent transIntent = new Intent();

				// A signature result is relayed to the caller in a single RESULT_OK intent, with
				// the stored tip added.
				String signature = data.getStringExtra("signature");
				String customerEmail = data.getStringExtra("customer_email");
				String mobile = data.getStringExtra("mobile");

				transIntent.putExtra("signature", signature);
				transIntent.putExtra("customer_email", customerEmail);
				transIntent.putExtra("mobile", mobile);
				transIntent.putExtra("tip", this.tipAmount);

				setResult(RESULT_OK, transIntent);
				finish();
			}
			break;
		case cash_dialog_intent:
			if (resultCode == RESULT_OK) {
				// After the cash or cheque screen succeeds, the caller gets RESULT_OK with an
				// empty intent; no tip is passed back from this path.
				Intent transIntent = new Intent();
				setResult(RESULT_OK, transIntent);
				finish();
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				&& (getResources().getBoolean(R.bool.is_tablet)))
			return;
	}

	@Override
	public void onResume() {
		// Locks phones and pre-Honeycomb devices to portrait before the superclass resumes;
		// tablets on Honeycomb or later may rotate.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				|| (!getResources().getBoolean(R.bool.is_tablet)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
	}

	/**
	 * Each preset section passes the tip precomputed in onCreate, so its value stays fixed while
	 * the screen is open.
	 */
	private View.OnClickListener onTip1Click = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			TranxTipsA.this.applyTip(TranxTipsA.this.tip1Amount);
		}
	};

	private View.OnClickListener onTip2Click = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			TranxTipsA.this.applyTip(TranxTipsA.this.tip2Amount);
		}
	};

	private View.OnClickListener onTip3Click = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			TranxTipsA.this.applyTip(TranxTipsA.this.tip3Amount);
		}
	};

	private View.OnClickListener onExactTipClick = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			AlertDialog.Builder exactTipDialogBuilder = new AlertDialog.Builder(
					TranxTipsA.this);
			LayoutInflater inflater = TranxTipsA.this.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.addtip_dialog, null);
			final EditText tipInput = ((EditText) dialogView
					.findViewById(R.id.tip));
			// The hint and currency label use the intent's currency; the label follows the same
			// fgsFlagFour symbol-or-code rule as onCreate.
			tipInput.setHint(PaymentUtils.formatAmount("0", TranxTipsA
					.this.currency));
			((TextView) dialogView.findViewById(R.id.currency))
					.setText(TranxTipsA.this.settings.fgsFlagFour ? PaymentUtils
							.currencySymbol(TranxTipsA.this.currency)
							: TranxTipsA.this.currency);
			tipInput.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable editTxt) {
				}

				public void beforeTextChanged(CharSequence charSequence,
						int start, int count, int after) {
				}

				public void onTextChanged(CharSequence charSequence, int start,
						int past, int now) {
					// past counts the characters replaced and now those inserted. So past == 0 is
					// any insertion, and now 0 with past > 0 is a deletion. A setText over the
					// whole field has both above zero and is skipped, which keeps the watcher from
					// re-triggering itself. Empty text is left alone so the field can be cleared.
					boolean bool1 = charSequence.length() == 0;
					boolean bool2 = false;
					if (!bool1) {
						// reformat only on plain typing or deletion, not on the text set below
						if (((now <= 1) && (past == 0))
								|| ((now <= 0) && (past > 0))
								|| ((now > 1) && (past == 0)))
							bool2 = true;
					}
					if (bool2) {
						// Commas, spaces, apostrophes and dots are stripped to leave bare digits,
						// then only the first maxDigits are kept. Example with maxDigits 6:
						// "1,234.567" becomes "1234567", then "123456", which formatAmount turns
						// back into display text using settings.currencyCode.
						String enteredText = charSequence.toString()
								.replace(",", "").replace(" ", "")
								.replace("'", "").replace(".", "");

						if (enteredText.length() > TranxTipsA.this.maxDigits)
							enteredText = enteredText.substring(0,
									TranxTipsA.this.maxDigits);
						String formattedAmount = PaymentUtils.formatAmount(enteredText,
								TranxTipsA.this.settings.currencyCode);
						tipInput.setText(formattedAmount);
						// Moves the cursor to the end so further digits are added after the
						// reformatted text.
						Selection.setSelection(tipInput.getText(),
								tipInput.length());
					}
				}
			});
			exactTipDialogBuilder
					.setView(dialogView)
					.setTitle(R.string.tip_dlg_add_tip)
					.setPositiveButton(R.string.add_tip_label,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// toPlainAmount turns the formatted text back into a plain
									// amount before applyTip, which parses any non-empty value as
									// a long.
									TranxTipsA.this.customTip = PaymentUtils
											.toPlainAmount(tipInput.getText().toString());
									TranxTipsA.this
											.applyTip(TranxTipsA.this.customTip);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
			// Not cancelable, so the dialog closes only through its two buttons.
			exactTipDialogBuilder.setCancelable(false);
			AlertDialog customTipDlg = exactTipDialogBuilder.create();
			customTipDlg.getWindow().setSoftInputMode(4);
			customTipDlg.show();
		}
	};

	/**
	 * Last amount entered in the exact-tip dialog, stored just before applyTip is called with it.
	 */
	String customTip;
	private View.OnClickListener onNoTipClick = new View.OnClickListener() {
		public final void onClick(View v) {
			// No tip goes through the same path with an empty string, so the cap check, the
			// 12-digit check and the cash or cheque hand-off still apply.
			TranxTipsA.this.applyTip("");
		}
	};
	/**
	 * Created in onCreate; applyTip and the exact-tip dialog read maxTipPercentage, currencyCode
	 * and fgsFlagFour from it.
	 */
	MerchantPreferences settings;
}
