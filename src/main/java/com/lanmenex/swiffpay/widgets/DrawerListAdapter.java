package com.lanmenex.swiffpay.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.settings.MenuResources;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the drawer menu, one per title, below the list header. Row i stands for the
 * TransactionType whose code is i + 1, the list position it takes after the header. Hidden rows
 * keep their position but take no height, so positions and types stay in step. The selected row
 * shows its white icon on the selected colour.
 */
public final class DrawerListAdapter extends BaseAdapter {
	private final Context context;
	private final String[] titles;
	private final Integer[] icons;
	private final Integer[] iconsWhite;
	private final HashMap<Integer, Integer> badgeCounts = new HashMap<Integer, Integer>();
	private ArrayList<Integer> hiddenPositions = new ArrayList<Integer>();
	private int selectedCode = -1;

	public DrawerListAdapter(Context context, String[] titles, Integer[] icons, Integer[] iconsWhite) {
		this.context = context;
		this.titles = titles;
		this.icons = icons;
		this.iconsWhite = iconsWhite;
	}

	/** A count of 0 hides the badge. */
	public final void setBadgeCount(AppConstants.TransactionType type, int count) {
		badgeCounts.put(type.code, count);
		notifyDataSetChanged();
	}

	public final void setSelectedItem(AppConstants.TransactionType type) {
		selectedCode = type.code;
		notifyDataSetChanged();
	}

	/** Takes TransactionType codes, which are the list positions of the rows. */
	public final void setHiddenPositions(ArrayList<Integer> positions) {
		hiddenPositions = positions;
		notifyDataSetChanged();
	}

	private boolean isHidden(int position) {
		return hiddenPositions.contains(position + 1);
	}

	@Override
	public final int getCount() {
		return titles.length;
	}

	@Override
	public final Object getItem(int position) {
		return titles[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		return isHidden(position) ? 1 : 0;
	}

	@Override
	public final boolean isEnabled(int position) {
		return !isHidden(position);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (isHidden(position)) {
			View empty = convertView != null ? convertView : new View(context);
			empty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
			return empty;
		}
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.drawer_list_row, parent, false);
		boolean selected = (position + 1) == selectedCode;
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		TextView badge = (TextView) row.findViewById(R.id.title_badge_count);
		((ImageView) row.findViewById(android.R.id.icon)).setImageResource(selected ? iconsWhite[position] : icons[position]);
		title.setText(titles[position]);
		title.setTextColor(selected ? MenuResources.colorWhite : MenuResources.colorNotSelected);
		row.setBackgroundColor(selected ? MenuResources.colorSelected : MenuResources.colorWhite);
		Integer count = badgeCounts.get(position + 1);
		badge.setText(count != null ? String.valueOf(count) : "");
		badge.setVisibility(count != null && count > 0 ? View.VISIBLE : View.GONE);
		return row;
	}
}
