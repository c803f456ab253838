/*
 * Offers two reader-update actions: the RKI section opens RKIActivity and the RTU section opens
 * RTUActivity. When the screen is started with the extra isRemoteUpdate set to true, onResume
 * launches the RTU update without a tap and passes the flag on to RTUActivity.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.c;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;

public class UpdateReaderA extends c {
	LinearLayout rkiSection, rtuSection;
	private boolean isRemoteUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readerupdateview);
		PaymentUtils.setActionBarTitle(this,
				getResources().getString(R.string.update_reader_label));

		this.rkiSection = ((LinearLayout) findViewById(R.id.rki_section));
		this.rtuSection = ((LinearLayout) findViewById(R.id.rtu_section));

		this.rkiSection.setOnClickListener(this.rkiClickListener);
		this.rtuSection.setOnClickListener(this.rtuClickListener);
		
		Intent from = getIntent();
		this.isRemoteUpdate = from.getBooleanExtra("isRemoteUpdate", false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == 16908332) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onResume() {
		// Phones and pre-Honeycomb devices are locked to portrait; tablets on Honeycomb or later
		// keep free rotation.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				|| (!getResources().getBoolean(R.bool.is_tablet)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// launchRtuUpdate reads the flag before it is cleared, so only the first resume forwards
		// true. Later resumes and manual taps send false, so returning from RTUActivity does not
		// start it again.
		if (this.isRemoteUpdate) {
            launchRtuUpdate();
        }
        this.isRemoteUpdate = false;
		super.onResume();
	}

	private OnClickListener rkiClickListener = new OnClickListener() {
		public final void onClick(View v) {
			Intent rkiIntent = new Intent(UpdateReaderA.this,
					RKIActivity.class);
			UpdateReaderA.this.startActivity(rkiIntent);
		}
	};

	private OnClickListener rtuClickListener = new OnClickListener() {
		public final void onClick(View v) {
            launchRtuUpdate();
		}
	};

    private void launchRtuUpdate() {
        Intent svcIntent = new Intent(this, RTUActivity.class);
        svcIntent.putExtra("isRemoteUpdate", this.isRemoteUpdate);
        this.startActivity(svcIntent);
    }
}
