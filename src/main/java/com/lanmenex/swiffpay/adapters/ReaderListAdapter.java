package com.lanmenex.swiffpay.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;

import java.util.ArrayList;

/**
 * Audio reader keys ("bbpos", "unimag", "goldenseed"), each shown by its label in a reader_list_row,
 * the TextView R.id.readername. The row of selectedReader is bold.
 */
public final class ReaderListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<String> readers;
	public String selectedReader;

	public ReaderListAdapter(Context context, ArrayList<String> readers, String selectedReader) {
		this.context = context;
		this.readers = readers;
		this.selectedReader = selectedReader;
	}

	@Override
	public final int getCount() {
		return readers.size();
	}

	@Override
	public final Object getItem(int position) {
		return readers.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.reader_list_row, parent, false));
		String reader = readers.get(position);
		row.setText(label(reader));
		row.setTypeface(null, reader.equals(selectedReader) ? Typeface.BOLD : Typeface.NORMAL);
		return row;
	}

	private String label(String reader) {
		if (reader.equals("bbpos")) {
			return context.getResources().getString(R.string.bbpos_label);
		} else if (reader.equals("unimag")) {
			return context.getResources().getString(R.string.unimag_label);
		} else if (reader.equals("goldenseed")) {
			return context.getResources().getString(R.string.goldenseed_label);
		}
		return reader;
	}
}
