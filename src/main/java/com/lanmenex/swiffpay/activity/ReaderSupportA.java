/*
 * Lists the audio reader types that both this screen and the Velsafen SDK support, and lets the
 * user pick one. Choosing a different reader stops and releases the shared bbpos handler, saves
 * the choice through MerchantPreferences, and restarts the handler under the new name. Everything
 * is rebuilt in onResume from freshly loaded preferences, so the highlighted entry matches the
 * stored reader.
 */
package com.lanmenex.swiffpay.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.adapters.ReaderListAdapter;
import com.lanmenex.swiffpay.reader.VelsafenReaderHandler;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.VelsafenInterface;

import java.util.ArrayList;

public class ReaderSupportA extends AppCompatActivity {

	private ListView readerListView;
	private ArrayList<String> supportedReaders;
	String selectedReader;
	MerchantPreferences readerConfig;
	
	@Override
    protected void onCreate(Bundle arg) {
		
		super.onCreate(arg);
		setContentView(R.layout.readersupportview);
		PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.card_reader_support_label));

		readerListView = (ListView) findViewById(R.id.audioreaderlistview);

		// Fixed set of audio reader ids that the SDK's list is filtered against.
		supportedReaders = new ArrayList<>();
		supportedReaders.add("bbpos");
		supportedReaders.add("unimag");
		supportedReaders.add("goldenseed");
	}
	
	@Override
    protected void onResume() {
        readerConfig = new MerchantPreferences(this);
        // Detaches the old adapter before a new one is built from current data.
        readerListView.setAdapter(null);

        ArrayList<String> readerSupportedList = VelsafenInterface.getInstance().getReaderSupportList();
        selectedReader = readerConfig.reader;

        // Filtering a copy leaves the SDK's own list untouched and keeps the SDK's order. For
        // example, [miura, unimag, bbpos] becomes [unimag, bbpos].
        ArrayList<String> displayList = new ArrayList<>(readerSupportedList);
        displayList.retainAll(supportedReaders);

        final ReaderListAdapter readerAdapter = new ReaderListAdapter(ReaderSupportA.this, displayList, selectedReader);
        readerListView.setAdapter(readerAdapter);

        readerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the displayed label back to a reader id by string comparison. A label
                // matching none of the three leaves the adapter's selection as it was.
                TextView selectedView = (TextView) view.findViewById(R.id.readername);
                String reader = selectedView.getText().toString();

                if(reader.equals(getResources().getString(R.string.bbpos_label))) {
                    readerAdapter.selectedReader = "bbpos";
                } else if(reader.equals(getResources().getString(R.string.unimag_label))) {
                    readerAdapter.selectedReader = "unimag";
                } else if(reader.equals(getResources().getString(R.string.goldenseed_label))) {
                    readerAdapter.selectedReader = "goldenseed";
                }

                selectedReader = readerAdapter.selectedReader;
                readerAdapter.notifyDataSetChanged();

                VelsafenReaderHandler velsafenReader = TransactionController.getInstance().bbposHandler;

                // Nothing is restarted when the same reader is tapped again. The old reader is
                // stopped and released before the name changes, and only then is the new one
                // started.
                if(!selectedReader.equals(readerConfig.reader)) {

                    velsafenReader.stopListening();
                    velsafenReader.releaseReader();

                    readerConfig.reader = selectedReader;
                    MerchantPreferences.setReader(readerConfig.reader);
                    // Reloads after the static save so readerConfig's fields reflect what was
                    // stored.
                    readerConfig.loadPreferences();

                    velsafenReader.readerName = readerConfig.reader;
                    velsafenReader.startReader();
                }
            }
        });

        // Locks portrait on phones and on pre-Honeycomb devices, while tablets may rotate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      	}
        
        super.onResume();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
             case android.R.id.home:
                this.finish();
                return true;
             default:
                 return super.onOptionsItemSelected(item);
         }
    }
}
