/*
 * Builds a sectioned help list from string array resources. Each title in help_header_list is
 * added as a header row, followed by its question rows from an array whose name is built from the
 * header's 1-based index. Clicking a row that is not a header opens HelpDetailA with that row's
 * header and item values.
 */
package com.lanmenex.swiffpay.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.w;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.activity.HelpDetailA;
import com.lanmenex.swiffpay.widgets.HelpListAdapter;

public final class HelpListFragment extends w
{
	private HelpListAdapter adapter;
	private String[] headerNames;
	private String[] questionNames;

	@Override
	public final void a(ListView l, View v, int position, long id)
	{
		// view type 1 marks a section header, which has no detail page
		if (adapter.getItemViewType(position) != 1)
		{
			Intent i = new Intent(i(), HelpDetailA.class);
			// These are the 1-based numbers stored for the row by addEntry in c, not the visible
			// text.
			i.putExtra("header", (String) adapter.getRow(position).get("header"));
			i.putExtra("item", (String) adapter.getRow(position).get("item"));
			a(i);
		}

		super.a(l, v, position, id);
	}

	@Override
	public final View a(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.help_list, container, false);
		return view;
	}

	@Override
	public final void c(Bundle savedInstanceState)
	{
		super.c(savedInstanceState);

		adapter = new HelpListAdapter(i());

		headerNames = j().getStringArray(R.array.help_header_list);
		for (int i = 0; i < headerNames.length; i++)
		{
			adapter.items.add(headerNames[i]);
			// Records the header's index in items, which is the last slot just filled.
			adapter.headerPositions.add(adapter.items.size() - 1);
			adapter.notifyDataSetChanged();
			// Header rows get the entry ("0","0"), keeping the entries aligned one-to-one with
			// items.
			adapter.addEntry("0", "0");
			try
			{
				// For the third header (i = 2) this looks up "help_header3_questions". If no such
				// array exists, the lookup throws, the catch swallows it, and the header stays
				// without questions.
				questionNames = j().getStringArray(j().getIdentifier("help_header" + (i + 1) + "_questions", "array", i().getPackageName()));
				if (questionNames.length > 0)
				{
					for (int x = 0; x < questionNames.length; x++)
					{
						adapter.items.add(questionNames[x]);
						adapter.notifyDataSetChanged();
						// The second question of the first header is stored as ("1","2").
						adapter.addEntry((i + 1) + "", (x + 1) + "");
					}
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			} finally
			{
				// Cleared so that a failed lookup for the next header cannot reuse this header's
				// questions.
				questionNames = null;
			}
		}

		this.a(adapter);
	}
}
