/*
 * Adapts a list of History records to list rows, one historyview_cell per record. setData replaces
 * the adapter's items and keeps the same list for getView. getView looks up the record by position
 * and fills the date, amount, card, reference, mode and status fields. Amount colour comes from
 * the response code and pending status, and the status text is chosen by transaction type and then
 * by status string. The currency is shown as a symbol or as a code according to the merchant
 * preferences.
 */
package com.lanmenex.swiffpay.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.History;

import java.util.List;

public final class HistoryAdapter extends ArrayAdapter<History> {
	Context context;
	MerchantPreferences formatter;

	/**
	 * Same list that was passed to setData; getView indexes it directly by position, so it must
	 * stay in step with the adapter's own items.
	 */
	private List<History> historyItems = null;

	public HistoryAdapter(Context context, MerchantPreferences formatter) {
		super(context, R.layout.historyview_cell);
		this.context = context;
		this.formatter = formatter;
	}

	/**
	 * Clears the adapter, then adds each record in list order so the adapter's count matches
	 * history.size(); the list reference is kept only when it is non-null.
	 */
	public final void setData(List<History> history) {
		this.clear();
		if (history != null) {
			int historySize = history.size();
			for (int i = 0; i < historySize; i++) {
				this.add(history.get(i));
			}
			this.historyItems = history;
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new cell without attaching it to parent; convertView is not read.
		View view = mInflater.inflate(R.layout.historyview_cell, null);

		if (historyItems != null) {
			History historyItem = historyItems.get(position);
			if (historyItem != null) {
				TextView historyDate = (TextView) view.findViewById(R.id.history_cell_date);
				TextView historyAmount = (TextView) view.findViewById(R.id.history_cell_amount);
				TextView historyName = (TextView) view.findViewById(R.id.history_cell_ccname);
				TextView historyAccount = (TextView) view.findViewById(R.id.history_cell_ccnum);
				TextView historySettled = (TextView) view.findViewById(R.id.history_settled);
				TextView historyRefNumber = (TextView) view.findViewById(R.id.history_cell_trans_ref);
				TextView transMode = (TextView) view.findViewById(R.id.history_cell_transaction_mode);
				TextView ippStatus = (TextView) view.findViewById(R.id.ipp_status);

				String finalAmount = PaymentUtils.formatAmount(historyItem.amount, historyItem.currency_code).toString();

				// Void and refund rows get a leading minus, so a formatted 12.50 is shown as
				// -12.50 after the currency prefix and its space.
				if (historyItem.type.equalsIgnoreCase("void") || historyItem.type.equalsIgnoreCase("refund")) {
					finalAmount = "-" + finalAmount;
				}
				historyDate.setText(PaymentUtils.formatTimestamp(historyItem.transaction_date));

				// This is where we format the amount according to the merchant currency settings.
				if (this.formatter.fgsFlagFour) {
					historyAmount.setText(PaymentUtils.currencySymbol(historyItem.currency_code) + " " + finalAmount);
				} else {
					historyAmount.setText(historyItem.currency_code + " " + finalAmount);
				}
				historyName.setText(historyItem.ccname);
				historyAccount.setText(historyItem.ccnum);
				historyRefNumber.setText(historyItem.transaction_num);
				transMode.setText(PaymentUtils.cardBrandName(historyItem.card_type));

				ippStatus.setText("");

				// Colour rule: any status containing pending wins; otherwise response code 0 gives
				// the approved colour and any other code, such as -108, gives the declined colour.
				if (historyItem.response_code.equalsIgnoreCase("0")) {
					if (historyItem.status.contains("pending")) {
						historyAmount.setTextColor(this.context.getResources().getColor(R.color.pending));
					} else {
						historyAmount.setTextColor(this.context.getResources().getColor(R.color.approve));
					}
				} else {
					if (historyItem.status.contains("pending")) {
						historyAmount.setTextColor(this.context.getResources().getColor(R.color.pending));
					} else {
						historyAmount.setTextColor(this.context.getResources().getColor(R.color.decline));
					}
				}

				// The pending checks use contains("pending"), which is case-sensitive, so a status
				// of Pending falls through to the type branches, while pendingSig itself is
				// matched ignoring case.
				if (historyItem.status.contains("pending")) {
					if (historyItem.status.equalsIgnoreCase("pendingSig")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_pending_sig));
					} else {
						historySettled.setText(this.context.getResources().getString(R.string.map_pending));
					}
				} else if (historyItem.type.equalsIgnoreCase("pay")) {
					if (historyItem.status.equalsIgnoreCase("settled")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_settled));
					} else if (historyItem.status.equalsIgnoreCase("done")) {
						historySettled.setText("");
					} else if (historyItem.status.equalsIgnoreCase("declined") || historyItem.status.equalsIgnoreCase("doneWithError") || historyItem.status.equalsIgnoreCase("reversed")) {
						// Among failed payments only response code -108 gets the no-record label;
						// other declined, doneWithError or reversed payments show an empty status.
						if (historyItem.response_code.equalsIgnoreCase("-108")) {
							historySettled.setText(this.context.getResources().getString(R.string.map_no_record));
						} else {
							historySettled.setText("");
						}
					} else if (historyItem.status.equalsIgnoreCase("voided")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_void));
					} else if (historyItem.status.equalsIgnoreCase("voidSettled")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_void_settled));
					}

					// Payment rows with an empty or null card number show the unknown-card string
					// instead of a blank.
					if (TextUtils.isEmpty(historyItem.ccnum)) {
						historyAccount.setText(this.context.getResources().getString(R.string.map_ccnum_unknown));
					}
				} else if (historyItem.type.equalsIgnoreCase("void")) {
					if (historyItem.status.equalsIgnoreCase("done")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_void_successful));
					} else if (historyItem.status.equalsIgnoreCase("declined") || historyItem.status.equalsIgnoreCase("doneWithError") || historyItem.status.equalsIgnoreCase("reversed")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_void_fail));
					} else if (historyItem.status.equalsIgnoreCase("settled")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_void_settled));
					}
				} else if (historyItem.type.equalsIgnoreCase("refund")) {
					if (historyItem.status.equalsIgnoreCase("done")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_refund_successful));
					} else if (historyItem.status.equalsIgnoreCase("declined") || historyItem.status.equalsIgnoreCase("doneWithError") || historyItem.status.equalsIgnoreCase("reversed")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_refund_declined));
					} else if (historyItem.status.equalsIgnoreCase("settled")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_refund_settled));
					}
				} else if (historyItem.type.equalsIgnoreCase("installment")) {
					// Installment and authorization rows also fill the ipp_status label, which was
					// blanked earlier in this row so that other types show nothing there.
					ippStatus.setText(this.context.getResources().getString(R.string.map_installment));

					if (historyItem.status.equalsIgnoreCase("settled")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_settled));
					} else if (historyItem.status.equalsIgnoreCase("done")) {
						historySettled.setText("");
					} else if (historyItem.status.equalsIgnoreCase("declined") || historyItem.status.equalsIgnoreCase("doneWithError") || historyItem.status.equalsIgnoreCase("reversed")) {
						historySettled.setText("");
					} else if (historyItem.status.equalsIgnoreCase("settled")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_settled));
					}
				} else if (historyItem.type.equalsIgnoreCase("authorization")) {
					ippStatus.setText(this.context.getResources().getString(R.string.map_authorization));

					if (historyItem.status.equalsIgnoreCase("settled")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_settled));
					} else if (historyItem.status.equalsIgnoreCase("done")) {
						historySettled.setText("");
					} else if (historyItem.status.equalsIgnoreCase("declined") || historyItem.status.equalsIgnoreCase("doneWithError") || historyItem.status.equalsIgnoreCase("reversed")) {
						historySettled.setText("");
					} else if (historyItem.status.equalsIgnoreCase("captured")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_captured));
					} else if (historyItem.status.equalsIgnoreCase("voided")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_void));
					}
				} else if (historyItem.type.equalsIgnoreCase("cash") || historyItem.type.equalsIgnoreCase("cheque")) {
					if (historyItem.status.equalsIgnoreCase("done")) {
						historySettled.setText("");
					} else if (historyItem.status.equalsIgnoreCase("settled")) {
						historySettled.setText(this.context.getResources().getString(R.string.map_settled));
					}
				}
			}
		}

		return view;
	}
}
