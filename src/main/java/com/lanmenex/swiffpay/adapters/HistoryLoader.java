/*
 * Loads transaction history from the SDK database: d reads rows through DBModel's cursor and
 * converts them to History objects, and a passes the list on only while i is set.
 */
package com.lanmenex.swiffpay.adapters;

import android.content.Context;
import android.support.v4.content.a_2;

import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.History;

import java.util.List;

public final class HistoryLoader extends a_2 {
	private Context context;

	public HistoryLoader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public final List<History> d() {
		return History.initWithCursor(DBModel.getInstance(this.context).getHistory());
	}

	@Override
	public final void a(Object data) {
		List<History> history = (List<History>) data;
		if (this.i) {

			super.a(history);
		}
	}
}
