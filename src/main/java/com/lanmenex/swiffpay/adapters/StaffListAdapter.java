package com.lanmenex.swiffpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.velsafen.sdk.UserInfo;

import java.util.ArrayList;

/**
 * Staff members by first and last name. The R.id.icon_link mark of a row is visible when the
 * member is linked to this device, that is when linkedIds holds its user ID, and gone otherwise.
 * linkedIds may be null: then no row is marked.
 */
public final class StaffListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<UserInfo> users;
	private final ArrayList<String> linkedIds;

	public StaffListAdapter(Context context, ArrayList<UserInfo> users, ArrayList<String> linkedIds) {
		this.context = context;
		this.users = users;
		this.linkedIds = linkedIds;
	}

	@Override
	public final int getCount() {
		return users == null ? 0 : users.size();
	}

	@Override
	public final Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.staff_list_row, parent, false);
		UserInfo user = users.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(user.firstname + " " + user.lastname);
		boolean linked = linkedIds != null && linkedIds.contains(user.userid);
		row.findViewById(R.id.icon_link).setVisibility(linked ? View.VISIBLE : View.GONE);
		return row;
	}
}
