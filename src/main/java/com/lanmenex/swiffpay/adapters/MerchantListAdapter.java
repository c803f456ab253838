package com.lanmenex.swiffpay.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Merchant names for the merchant chooser, one merchant_list_row each, the name in
 * R.id.merchant_name; the current merchant is shown in bold. The filter keeps the names that
 * contain the typed text, ignoring case.
 */
public final class MerchantListAdapter extends BaseAdapter implements Filterable {
	private final Context context;
	private ArrayList<String> merchants;
	private ArrayList<String> shown;
	private String current;
	private CharSequence constraint = "";

	public MerchantListAdapter(Context context, ArrayList<String> merchants, String current) {
		this.context = context;
		setMerchants(merchants, current);
	}

	/** Replaces the names and keeps the filter last typed. */
	public final void setMerchants(ArrayList<String> merchants, String current) {
		this.merchants = merchants;
		this.current = current;
		this.shown = select(constraint);
		notifyDataSetChanged();
	}

	private ArrayList<String> select(CharSequence text) {
		String typed = text == null ? "" : text.toString().toLowerCase(Locale.getDefault());
		ArrayList<String> result = new ArrayList<String>();
		for (String name : merchants) {
			if (name.toLowerCase(Locale.getDefault()).contains(typed)) {
				result.add(name);
			}
		}
		return result;
	}

	@Override
	public final int getCount() {
		return shown.size();
	}

	@Override
	public final Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.merchant_list_row, parent, false);
		TextView name = (TextView) row.findViewById(R.id.merchant_name);
		String merchant = shown.get(position);
		name.setText(merchant);
		name.setTypeface(null, merchant.equals(current) ? Typeface.BOLD : Typeface.NORMAL);
		return row;
	}

	@Override
	public final Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence text) {
				FilterResults results = new FilterResults();
				ArrayList<String> found = select(text);
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence text, FilterResults results) {
				constraint = text;
				shown = (ArrayList<String>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
