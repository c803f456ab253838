/*
 * Shows the transaction history list and routes selections to a detail view. When a load finishes,
 * the records are stored in allHistory and shown, and the parent historyPage's empty-state views
 * and settle button are updated. filterHistory narrows the rows by card name or reference. A
 * selected row is shown in detailView when a detail pane exists; otherwise it opens HVDA with
 * request code 17, and an OK result makes historyPage refresh. historyPage and detailView are not
 * assigned here, so they must be set before c(Bundle) runs.
 */
package com.lanmenex.swiffpay.history;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.w;
import android.support.v4.app.x;
import android.view.View;
import android.widget.ListView;

import com.lanmenex.swiffpay.activity.HVDA;
import com.lanmenex.swiffpay.adapters.HistoryAdapter;
import com.lanmenex.swiffpay.adapters.HistoryLoader;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.History;
import com.velsafen.sdk.SecurePreferences;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public final class HistoryListFragment extends w implements x.a_2
{

	private List<History> allHistory;
	private HistoryAdapter adapter;
	private boolean hasDetailPane;

	/**
	 * Row index into whichever list is shown; saved under "curChoice" across state restores.
	 */
	private int selectedPosition;

	HistoryFragment historyPage;
	HistoryDetailFragment detailView;
	private MerchantPreferences settings;

	/**
	 * When non-empty, list positions index into this list instead of allHistory.
	 */
	List<History> filteredHistory;

	public HistoryListFragment()
	{
		this.hasDetailPane = false;
		this.selectedPosition = 0;
	}

	@Override
	public final void a(Object data)
	{
		// Receives the result of a finished load and shows the full, unfiltered data.
		allHistory = (List<History>) data;
		// Any earlier filter is dropped, so positions again index into allHistory.
		filteredHistory.clear();
		adapter.setData(allHistory);

		if (k_2 >= 5)
		{
			super.a(true, true);
		} else
		{
			super.a(true, false);
		}

		// The old checked row may not exist in the new data, so the check is cleared and the
		// selection resets to the top.
		c().setItemChecked(selectedPosition, false);
		selectedPosition = 0;

		DBModel dbModel = DBModel.getInstance(historyPage.i().getApplication());
		try
		{
			Cursor historyCursor = (Cursor) dbModel.getHistory();
			String.valueOf(historyCursor.getCount());
			historyPage.pendingLoads = historyCursor.getCount();
			if (historyCursor != null)
			{
				if (historyCursor.getCount() == 0)
				{
					historyPage.historyContainer.setVisibility(View.GONE);
					historyPage.noRecordView.setVisibility(View.VISIBLE);
					historyPage.resetSearchAndList();
				} else
				{
					historyPage.historyContainer.setVisibility(View.VISIBLE);
					historyPage.noRecordView.setVisibility(View.GONE);
				}
			}
			historyCursor.close();
		} catch (Exception e)
		{
			e.getStackTrace();
		}

		// The settle button is hidden whenever no unsettled transaction exists, regardless of
		// settings.
		if (History.unsettledTransactionExist(dbModel.getDatabase(false)))
		{
			MerchantPreferences pagePreferences = historyPage.settings;
			// Stored values win; the page's own settings serve only as defaults for missing keys.
			SharedPreferences preferences = new SecurePreferences(MerchantPreferences.appContext);
			// settlement is offered only when it is enabled and done from the terminal
			if (preferences.getString("settlement_type", pagePreferences.settlementType).equalsIgnoreCase("TERMINAL")
					&& preferences.getBoolean("settle_enable", pagePreferences.settleEnabled))
			{
				historyPage.settleButton.setVisibility(View.VISIBLE);
			} else
			{
				historyPage.settleButton.setVisibility(View.GONE);
			}
		} else
		{
			historyPage.settleButton.setVisibility(View.GONE);
		}

		l_().a();
	}

	@Override
	public final void c(Bundle savedInstanceState)
	{
		super.c(savedInstanceState);

		settings = new MerchantPreferences(i());
		adapter = new HistoryAdapter(i(), settings);
		this.a(adapter);
		allHistory = null;
		filteredHistory = new ArrayList<History>();

		this.M = true;

		c().setCacheColorHint(0);
		// Two-pane mode is fixed here, based on whether detailView was set before this call.
		hasDetailPane = (detailView != null);

		if (savedInstanceState != null)
		{
			selectedPosition = savedInstanceState.getInt("curChoice", 0);
		}

		if (hasDetailPane)
		{
			c().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if (allHistory != null)
			{
				d(selectedPosition);
			}
		}
	}

	@Override
	public final void g_()
	{
		super.g_();
	}

	@Override
	public final void d(Bundle outState)
	{
		super.d(outState);

		outState.putInt("curChoice", selectedPosition);

	}

	@Override
	public final void a(ListView l, View v, int position, long id)
	{
		d(position);
	}

	@Override
	public final android.support.v4.content.c<List<History>> d_()
	{
		return new HistoryLoader(i());
	}

	@Override
	public final void e_()
	{
		allHistory = null;
		adapter.setData(null);
	}

	/**
	 * Restarts the history load. In two-pane mode it also hides the stale detail until a row is
	 * chosen again.
	 */
	public final synchronized void refreshHistory()
	{
		super.a(false, true);
		l_().a(this).f();

		if (hasDetailPane)
		{
			allHistory = null;
			detailView.setViewHidden(true);
		}
	}

	/**
	 * If filtering "visa" left three matches, position 1 picks filteredHistory.get(1), the second
	 * match, not the second record overall.
	 */
	private void d(int position)
	{

		selectedPosition = position;
		if (hasDetailPane)
		{
			c().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			c().setItemChecked(position, true);

			super.N();

			b.setSelection(position);

			if (filteredHistory.size() > 0)
			{
				if (filteredHistory != null && detailView != null)
				{
					MerchantPreferences pref = new MerchantPreferences(i());
					detailView.displayHistory(filteredHistory.get(position), pref);
				}
			} else
			{
				if (allHistory != null && detailView != null)
				{
					MerchantPreferences pref = new MerchantPreferences(i());
					detailView.displayHistory(allHistory.get(position), pref);
				}
			}

		} else
		{
			if (filteredHistory.size() > 0)
			{

				History selectedHistory = filteredHistory.get(position);
				Intent i = new Intent(i(), HVDA.class);
				i.putExtra("history", selectedHistory);

				// 17 is the request code checked in a(int, int, Intent).
				a(i, 17);

			} else
			{
				History selectedHistory = allHistory.get(position);

				Intent i = new Intent(i(), HVDA.class);
				i.putExtra("history", selectedHistory);

				a(i, 17);

			}

		}
	}

	/**
	 * Does a case-insensitive substring match on ccname or transaction_ref. For example, "AB12"
	 * becomes "ab12" and matches a reference "xab12y".
	 */
	public final void filterHistory(String text)
	{
		if (filteredHistory != null)
		{
			filteredHistory.clear();
		}
		if (allHistory != null)
		{
			text = text.toLowerCase();

			for (int x = 0; x < allHistory.size(); x++)
			{
				if (allHistory.get(x).ccname.toLowerCase().contains(text) || allHistory.get(x).transaction_ref.toLowerCase().contains(text))
				{
					filteredHistory.add(allHistory.get(x));
				}
			}

			// Rows shift after filtering, so the old selection is cleared.
			c().setItemChecked(selectedPosition, false);
			selectedPosition = 0;

			// Any non-empty text shows the filtered list, even when it is empty. Empty text
			// matches every record, so the full list is shown and filteredHistory holds the same
			// records in the same order.
			if (!text.equals("") && filteredHistory.size() == 0)
			{
				adapter.setData(filteredHistory);

			} else if (!text.equals("") && filteredHistory.size() > 0)
			{
				adapter.setData(filteredHistory);
			} else
			{
				adapter.setData(allHistory);
			}
		}
	}

	@Override
	public final void a(int requestCode, int resultCode, Intent data)
	{
		super.a(requestCode, resultCode, data);

		// An OK result from the screen opened by d reloads the history.
		if (requestCode == 17 && resultCode == Activity.RESULT_OK)
		{
			historyPage.refreshHistory();
		}
	}
}
