package com.lanmenex.swiffpay.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			int padding = dp(12);
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			ImageView icon = new ImageView(context);
			row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
			TextView title = new TextView(context);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			title.setPadding(padding, 0, padding, 0);
			row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			TextView badge = new TextView(context);
			badge.setTextColor(MenuResources.colorWhite);
			badge.setBackgroundColor(MenuResources.colorGrey);
			badge.setPadding(dp(6), 0, dp(6), 0);
			row.addView(badge);
		}
		boolean selected = (position + 1) == selectedCode;
		ImageView icon = (ImageView) row.getChildAt(0);
		TextView title = (TextView) row.getChildAt(1);
		TextView badge = (TextView) row.getChildAt(2);
		icon.setImageResource(selected ? iconsWhite[position] : icons[position]);
		title.setText(titles[position]);
		title.setTextColor(selected ? MenuResources.colorWhite : MenuResources.colorNotSelected);
		row.setBackgroundColor(selected ? MenuResources.colorSelected : MenuResources.colorWhite);
		Integer count = badgeCounts.get(position + 1);
		badge.setText(count != null ? String.valueOf(count) : "");
		badge.setVisibility(count != null && count > 0 ? View.VISIBLE : View.GONE);
		return row;
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}
}
