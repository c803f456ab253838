/*
 * Reader settings menu. It shows an audio-reader entry and a Bluetooth-reader entry depending on
 * which reader names the Velsafen SDK lists as supported. Tapping audio opens ReaderSupportA, and
 * tapping Bluetooth opens UpdateReaderA. When launched with the isRemoteUpdate extra, the first
 * onResume opens UpdateReaderA straight away and passes the flag on.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.VelsafenInterface;

import java.util.ArrayList;

public class ReaderSettings extends AppCompatActivity {
	
	LinearLayout audioSection, bluetoothSection;
	/**
	 * Read from the launching Intent in onCreate and consumed by the first onResume.
	 */
	private boolean isRemoteUpdate;
	
	@Override
    protected void onCreate(Bundle arg) {
		super.onCreate(arg);
		setContentView(R.layout.reader_settings);
		PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.reader_settings_title));
		
		audioSection = (LinearLayout) findViewById(R.id.audio_section);
		bluetoothSection = (LinearLayout) findViewById(R.id.bluetooth_section);

		audioSection.setOnClickListener(audioClickListener);
		bluetoothSection.setOnClickListener(bluetoothClickListener);
        MerchantPreferences readerConfig = new MerchantPreferences(this);

        //Display reader support for Audio readers if more than 1 reader is supported
        ArrayList<String> audioReaders = new ArrayList<>();
        audioReaders.add("bbpos");
        audioReaders.add("unimag");
        audioReaders.add("goldenseed");
        ArrayList<String> readerSupportedList = VelsafenInterface.getInstance().getReaderSupportList();

        // Counts how many of the three audio names appear in the SDK list. For example, with bbpos
        // and unimag supported the count is 2 and the section is shown, while with only bbpos it
        // is 1 and the section is hidden.
        int audioSupportedCount = 0;
        for(String reader : audioReaders) {
            if(readerSupportedList.contains(reader)) {
                audioSupportedCount += 1;
            }
        }

		if(audioSupportedCount > 1) {
			audioSection.setVisibility(View.VISIBLE);
		} else {
            audioSection.setVisibility(View.GONE);
        }

		//Display the bluetooth section if miura, st100 or st400 is supported and the preference flag is set
		if(readerSupportedList.contains("miura")
				|| readerSupportedList.contains("st100")
				|| readerSupportedList.contains("st400")) {

			if(readerConfig.fgsFlagOne) {
				bluetoothSection.setVisibility(View.VISIBLE);
			} else {
				bluetoothSection.setVisibility(View.GONE);
			}

		} else {
			// None of the three Bluetooth names is supported, so fgsFlagOne is not consulted.
			bluetoothSection.setVisibility(View.GONE);
		}

		isRemoteUpdate = getIntent().getBooleanExtra("isRemoteUpdate", false);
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
	
	@Override
	protected void onResume() {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Clearing the flag afterward means returning from UpdateReaderA does not open it again. A
		// later Bluetooth tap therefore passes false.
		if(isRemoteUpdate) {
			openUpdateReader();
		}

		isRemoteUpdate = false;
		super.onResume();
	}
	
	private View.OnClickListener audioClickListener = new View.OnClickListener() {
		public void onClick(View view) {
            Intent intent = new Intent(ReaderSettings.this, ReaderSupportA.class);
            startActivity(intent);
          }
      };
      
      private View.OnClickListener bluetoothClickListener = new View.OnClickListener() {
          public void onClick(View view) {
        	  openUpdateReader();
          }
      };

	  private void openUpdateReader() {
		  Intent intent = new Intent(ReaderSettings.this, UpdateReaderA.class);
		  // Forwards the current flag, which is true only on the automatic open from onResume.
		  intent.putExtra("isRemoteUpdate", isRemoteUpdate);
		  startActivity(intent);
	  }

}
