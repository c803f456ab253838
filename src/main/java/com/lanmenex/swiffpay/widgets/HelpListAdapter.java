/*
 * Supplies list rows from the strings in items. Each position found in headerPositions uses a
 * header layout and every other position uses a question layout. Callers fill the public items and
 * headerPositions directly, and the count, item lookup and view binding all read items, so header
 * positions are indexes into it. Views are recycled through a ViewHolder stored as each view's
 * tag. The rows list filled by addEntry is a separate store, reached only through getRow.
 */
package com.lanmenex.swiffpay.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Adapter which uses two different layouts:
 * 
 * <li>Headers, at the positions listed in headerPositions.
 * 
 * <li>Normal questions, at all other positions.
 */
public final class HelpListAdapter extends BaseAdapter {

	public ArrayList<String> items = new ArrayList<String>();
	/**
	 * Indexes into items that render as headers; the TreeSet drops duplicate positions.
	 */
	public TreeSet<Integer> headerPositions = new TreeSet<Integer>();
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

	public HelpListAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final void addEntry(final String faq_title, final String faq_body) {
		HashMap<String, String> faq = new HashMap<String, String>();
		faq.put("header", faq_title);
		faq.put("item", faq_body);
		rows.add(faq);

	}
	
	public final HashMap<String, String> getRow(final int position) {
		return rows.get(position);
	}

	// The constants that allow to know the type of a view
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	@Override
	public final int getItemViewType(int position) {
		// With headerPositions {0, 4}, position 4 gives TYPE_SEPARATOR and position 3 gives
		// TYPE_ITEM.
		return headerPositions.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public final int getViewTypeCount() {
		// Must cover both type constants, since the framework expects view types from 0 up to this
		// count minus one.
		return 2;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	public static final class ViewHolder {
		public TextView textView;
	}

	@Override
	public final View getView(final int position, View convertView,
			final ViewGroup parent) {

		ViewHolder holder;
		int rowType = getItemViewType(position);

		// The framework hands back only a recycled view of the same view type, so a reused view
		// already carries the holder for the right layout.
		if (null == convertView) {
			holder = new ViewHolder();

			switch (rowType) {

			case TYPE_ITEM:
				convertView = inflater.inflate(R.layout.help_question, null);
				holder.textView = (TextView) convertView.findViewById(R.id.text);
				break;

			case TYPE_SEPARATOR:
				convertView = inflater.inflate(R.layout.help_header, null);
				holder.textView = (TextView) convertView.findViewById(R.id.textSeparator);
				break;

			default:
				break;
			}
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView.setText(items.get(position));

		return convertView;
	}
}
