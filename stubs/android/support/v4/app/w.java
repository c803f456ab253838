// Stand-in for the Android support library's ListFragment (outside library; obfuscated name): a
// fragment showing a ListView, its own (with a progress bar for a(boolean, boolean)) unless the
// subclass makes a view holding a ListView with id android.R.id.list.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

public class w extends i {
    /** the list view */
    public ListView b;
    private ListAdapter adapter;
    private View progress;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container) {
        FrameLayout root = new FrameLayout(i());
        ProgressBar progressBar = new ProgressBar(i());
        progressBar.setId(android.R.id.progress);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new FrameLayout.LayoutParams(-2, -2, android.view.Gravity.CENTER));
        ListView list = new ListView(i());
        list.setId(android.R.id.list);
        root.addView(list, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        N();
    }

    @Override
    public void onDestroyView() {
        b = null;
        progress = null;
        super.onDestroyView();
    }

    /** ensureList() */
    public void N() {
        if (b != null) return;
        View root = getView();
        b = root instanceof ListView ? (ListView) root : (ListView) root.findViewById(android.R.id.list);
        progress = root.findViewById(android.R.id.progress);
        b.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                a((ListView) parent, view, position, id);
            }
        });
        if (adapter != null) b.setAdapter(adapter);
    }

    /** onListItemClick */
    public void a(ListView l, View v, int position, long id) {
    }

    /** getListView() */
    public ListView c() {
        N();
        return b;
    }

    /** setListAdapter */
    public void a(ListAdapter adapter) {
        this.adapter = adapter;
        if (b != null) b.setAdapter(adapter);
    }

    /** setListShown(shown, animate); the stand-in shows or hides at once */
    public void a(boolean shown, boolean animate) {
        N();
        if (progress != null) progress.setVisibility(shown ? View.GONE : View.VISIBLE);
        b.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
