/*
 * Shows one help question and its answer, chosen by the intent extras "header" and "item", by
 * building string resource names at runtime and looking them up with getIdentifier. For example,
 * header "2" and item "3" read header2, header2_question3 and header2_answer3.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.c;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;

public class HelpDetailA extends c {

	TextView questionView, answerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_detail);

		questionView = (TextView) findViewById(R.id.help_question);
		answerView = (TextView) findViewById(R.id.help_answer);

		Intent intent = getIntent();
		// An unknown name gives identifier 0, and getString then throws; the exception is only
		// printed, so any views not yet set stay blank.
		try {
			PaymentUtils.setActionBarTitle(this,
					getResources().getString(
							getResources().getIdentifier(
									"header" + intent.getStringExtra("header"),
									"string", getPackageName())));
			questionView
					.setText(getResources().getString(
							getResources().getIdentifier(
									"header" + intent.getStringExtra("header")
											+ "_question"
											+ intent.getStringExtra("item"),
									"string", getPackageName())));
			answerView
					.setText(getResources().getString(
							getResources().getIdentifier(
									"header" + intent.getStringExtra("header")
											+ "_answer"
											+ intent.getStringExtra("item"),
									"string", getPackageName())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
