/*
 * Merchant settings screen. On creation it binds its layout views and attaches click and
 * checked-change listeners. It then loads a MerchantPreferences instance and uses its flags to set
 * the checkboxes and to show or hide the void, refund, barcode and settle sections. Each checkbox
 * writes its new state straight through a static MerchantPreferences setter, so there is no
 * separate save step. Section clicks open the staff management, reader support and reader update
 * screens, or a PIN change dialog whose validated input goes to
 * VelsafenInterface.changeMerchantPin with this activity as the listener. The reply arrives in
 * onReceiveChangeMerchantPin or onReceiveSSLError, and both hide the progress indicator shown
 * before the request.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.c;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenInterfaceListener;
import com.velsafen.sdk.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingMerchantA extends c implements VelsafenInterfaceListener{
	/**
	 * Created in onCreate only after the listeners are attached. The PIN dialog reads its
	 * fgsLimitTwo at click time, so the dialog depends on onCreate having run first.
	 */
	MerchantPreferences preferences;
	
	private LinearLayout staffManagementSection;
	private LinearLayout tipSection;
	private LinearLayout voidSection;
	private LinearLayout refundSection;
	private LinearLayout referenceSection;
	private LinearLayout settleSection;
	private LinearLayout readerSelectionSection;
	private LinearLayout readerSection;
	private LinearLayout rkiSection;
	private LinearLayout barcodeSection;
	/**
	 * Besides opening the PIN dialog, this section's window token is used in
	 * onReceiveChangeMerchantPin to hide the soft keyboard.
	 */
	public LinearLayout merchantPinSection;
	
	private TextView staffManagementLabel;
	private TextView voidLabel;
	private TextView refundLabel;
	private TextView referenceFields;
	private TextView cardReaderSupportLabel;
	private TextView rkiLabel;
	private TextView barcodeLabel;
	
	public CompoundButton voidCheckbox;
	public CompoundButton refundCheckbox;
	public CompoundButton settleCheckbox;
	public CompoundButton tipCheckbox;
	public CompoundButton barcodeCheckbox;
	
	/**
	 * Each checked-change listener saves one toggle at once through a static setter. It fires on
	 * user taps and also on any programmatic setChecked call that changes the box's state,
	 * including those in onCreate.
	 */
	private OnCheckedChangeListener voidCheckListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	MerchantPreferences.setVoidEnabled(isChecked);
        }
    };
    private OnCheckedChangeListener refundCheckListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	MerchantPreferences.setRefundEnabled(isChecked);
        }
    };
    private OnCheckedChangeListener tipCheckListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	MerchantPreferences.setTipEnabled(isChecked);
        }
    };
    private OnCheckedChangeListener settleCheckListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	MerchantPreferences.setSettleEnabled(isChecked);
        }
    };
    
    private OnCheckedChangeListener barcodeCheckListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	MerchantPreferences.setBarcodeEnabled(isChecked);
        }
    };
	
	/**
	 * Each click-listener field opens a single screen or dialog. Only staff management is started
	 * for a result; the reader screens use plain startActivity.
	 */
	private View.OnClickListener staffManagementClickListener =   new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SettingMerchantA.this, StaffManageA.class);
			// Started with request code 3. onActivityResult in this class does nothing with it
			// except pass it on to the superclass.
			SettingMerchantA.this.startActivityForResult(intent, 3);
		}
	};
	private View.OnClickListener referenceClickListener =   new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	private View.OnClickListener readerSupportClickListener =   new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SettingMerchantA.this, ReaderSupportA.class);
			SettingMerchantA.this.startActivity(intent);
		}
	};
	private View.OnClickListener updateReaderClickListener =   new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SettingMerchantA.this, UpdateReaderA.class);
			SettingMerchantA.this.startActivity(intent);
		}
	}; 
	private View.OnClickListener changePinClickListener =   new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A fresh dialog and fresh inputs are built on every click, so all three fields always
			// start empty.
			AlertDialog.Builder alert = new AlertDialog.Builder(SettingMerchantA.this);
					
			LayoutInflater inflater = getLayoutInflater();
			View alertView = inflater.inflate(R.layout.change_merchantpin_dialog, null);
			
			final EditText oldPinInput = (EditText) alertView.findViewById(R.id.merchant_pin_old);
			final EditText newPinInput = (EditText) alertView.findViewById(R.id.merchant_pin_new);
			final EditText newPinConfirmInput = (EditText) alertView.findViewById(R.id.merchant_pin_confirm);
			
			// Limit input to the merchant PIN length
			oldPinInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(preferences.fgsLimitTwo) });
			// The length filter caps each input at fgsLimitTwo characters, so the later length
			// checks can only catch PINs that are too short.
			newPinInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(preferences.fgsLimitTwo) });
			newPinConfirmInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(preferences.fgsLimitTwo) });
			
			
			// The hint and error strings are format patterns that each receive fgsLimitTwo as
			// their only argument.
			oldPinInput.setHint(String.format(getResources().getString(R.string.merchant_pin_hint_old), preferences.fgsLimitTwo));
			newPinInput.setHint(String.format(getResources().getString(R.string.merchant_pin_hint_new), preferences.fgsLimitTwo));
			newPinConfirmInput.setHint(String.format(getResources().getString(R.string.merchant_pin_hint_confirm), preferences.fgsLimitTwo));
			
			alert.setView(alertView)
					.setTitle(R.string.header_merchant_pin_change)
					.setPositiveButton(R.string.change_btn_label, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Checks run in a fixed order and only the first failure is reported:
							// empty old PIN, wrong-length old PIN, empty new PIN, wrong-length new
							// PIN, then confirmation mismatch. With fgsLimitTwo of 4, old 1234,
							// new 5678 and confirm 5687, the first four checks pass and the
							// mismatch alert is shown. A builder-set positive button dismisses the
							// dialog after this handler returns, so after any error the user has
							// to reopen it.
							boolean doneChecking = false;
							boolean validPin = false;
							String oldPinString = oldPinInput.getText().toString();
							String newPinString = newPinInput.getText().toString();
							String newPinConfirmString = newPinConfirmInput.getText().toString();
							
							if(!validPin && !doneChecking) {
								if(oldPinString.equals("")) {
									PaymentUtils.showAlert(SettingMerchantA.this, "", String.format(getResources().getString(R.string.old_merchant_pin_error_1), preferences.fgsLimitTwo));
									doneChecking = true;
								} else if (oldPinString.length() != preferences.fgsLimitTwo) {
									PaymentUtils.showAlert(SettingMerchantA.this, "", String.format(getResources().getString(R.string.old_merchant_pin_error_2), preferences.fgsLimitTwo));
									doneChecking = true;
								} else if (newPinString.equals("")) {
									PaymentUtils.showAlert(SettingMerchantA.this, "", String.format(getResources().getString(R.string.new_merchant_pin_error_1), preferences.fgsLimitTwo));
									doneChecking = true;
								} else if(newPinString.length() != preferences.fgsLimitTwo) {
									PaymentUtils.showAlert(SettingMerchantA.this, "", String.format(getResources().getString(R.string.new_merchant_pin_error_2), preferences.fgsLimitTwo));
									doneChecking = true;
								} else {
									if(!newPinString.equals(newPinConfirmString)) {
										PaymentUtils.showAlert(SettingMerchantA.this, "", String.format(getResources().getString(R.string.confirm_merchant_pin_error_1), preferences.fgsLimitTwo));
									} else {
										validPin = true;
									}
									
									doneChecking = true;	
								}
							}
							
							// Only a fully validated PIN reaches the request. The progress
							// indicator shown here is later hidden by onReceiveChangeMerchantPin
							// or onReceiveSSLError.
							if(validPin) {
								PaymentUtils.showProgress(SettingMerchantA.this);
								
								HashMap<String, String> customFields = new HashMap<String, String>();
								// A new value from preferences.nextNonce() is sent as a decimal
								// string under DeviceNonce, alongside the new and old PIN text.
								String tempAmt = preferences.nextNonce() + "";
								customFields.put("DeviceNonce", tempAmt);
								customFields.put("NewPin", newPinInput.getText().toString());
								customFields.put("OldPin", oldPinInput.getText().toString());
								
								// The activity is passed both as context and as the
								// VelsafenInterfaceListener, which is how the reply comes back to
								// onReceiveChangeMerchantPin.
								VelsafenInterface.getInstance().changeMerchantPin(SettingMerchantA.this, SettingMerchantA.this, customFields);
							}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert.show();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingmerchantform);
		
		PaymentUtils.setActionBarTitle(SettingMerchantA.this, getResources().getString(R.string.merchant_setting_header));
		
		staffManagementSection = (LinearLayout) findViewById(R.id.staff_management_section);
		tipSection = (LinearLayout) findViewById(R.id.tip_section);
		refundSection = (LinearLayout) findViewById(R.id.refund_section);
		voidSection = (LinearLayout) findViewById(R.id.void_section);
		settleSection = (LinearLayout) findViewById(R.id.settle_section);
		referenceSection = (LinearLayout) findViewById(R.id.reference_section);
		readerSelectionSection = (LinearLayout) findViewById(R.id.reader_selection_section);
		readerSection = (LinearLayout) findViewById(R.id.reader_section);
		rkiSection = (LinearLayout) findViewById(R.id.rki_section);
		barcodeSection = (LinearLayout) findViewById(R.id.barcode_section);
		
		voidCheckbox = (CompoundButton) findViewById(R.id.void_checkbox);
		refundCheckbox = (CompoundButton) findViewById(R.id.refund_checkbox);
		tipCheckbox = (CompoundButton) findViewById(R.id.tip_checkbox);
		settleCheckbox = (CompoundButton) findViewById(R.id.settle_checkbox);
		barcodeCheckbox = (CompoundButton) findViewById(R.id.barcode_checkbox);
		
		merchantPinSection = (LinearLayout) findViewById(R.id.merchant_pin_section);
		
		staffManagementLabel = (TextView) findViewById(R.id.staff_management_label);
		voidLabel = (TextView) findViewById(R.id.void_label);
		refundLabel = (TextView) findViewById(R.id.refund_label);
		referenceFields = (TextView) findViewById(R.id.reference_fields);
		cardReaderSupportLabel = (TextView) findViewById(R.id.card_reader_support_label);
		rkiLabel = (TextView) findViewById(R.id.rki_label);
		barcodeLabel = (TextView) findViewById(R.id.barcode_label);
		
		
		staffManagementSection.setOnClickListener(staffManagementClickListener);
		referenceSection.setOnClickListener(referenceClickListener);
		readerSelectionSection.setOnClickListener(readerSupportClickListener);
		rkiSection.setOnClickListener(updateReaderClickListener);
		merchantPinSection.setOnClickListener(changePinClickListener);
		
		// Listeners are attached before the stored values are applied below. Any initial
		// setChecked call that flips a box therefore also runs the matching static setter, writing
		// the stored value straight back.
		voidCheckbox.setOnCheckedChangeListener(voidCheckListener);
		refundCheckbox.setOnCheckedChangeListener(refundCheckListener);
		tipCheckbox.setOnCheckedChangeListener(tipCheckListener);
		settleCheckbox.setOnCheckedChangeListener(settleCheckListener);
		barcodeCheckbox.setOnCheckedChangeListener(barcodeCheckListener);
		
		// Grab the preferences
		preferences = new MerchantPreferences(this);
		
		voidCheckbox.setChecked(preferences.voidEnabled);
		refundCheckbox.setChecked(preferences.refundEnabled);
		tipCheckbox.setChecked(preferences.tipEnabled);
		barcodeCheckbox.setChecked(preferences.barcodeEnabled);
		
		// Do not allow the settle option to be seen if this device is not the terminal (Make it Gone)
		if(preferences.settlementType.equalsIgnoreCase("TERMINAL")) {
			// Because of equalsIgnoreCase, any casing of TERMINAL matches. Only in that case is
			// the settle checkbox loaded from settleEnabled. Otherwise the section is gone and the
			// box keeps its layout default state.
			settleSection.setVisibility(View.VISIBLE);
			settleCheckbox.setChecked(preferences.settleEnabled);
		} else {
			settleSection.setVisibility(View.GONE);
		}
		
		// Visibility follows the support flags, independent of the enabled flags. A feature can be
		// enabled yet hidden when its support flag is false.
		if(preferences.voidSupported)
			voidSection.setVisibility(View.VISIBLE);
		else
			voidSection.setVisibility(View.GONE);
		
		if(preferences.refundSupported)
			refundSection.setVisibility(View.VISIBLE);
		else
			refundSection.setVisibility(View.GONE);
		
		if(preferences.barcodeSupported)
		{
			barcodeSection.setVisibility(View.VISIBLE);
		}
		else
		{
			barcodeSection.setVisibility(View.GONE);
		}
		
	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button closes this screen and reports the item as handled. Every
		// other item is left to the superclass.
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onResume() {
		// Phones, and any device below Honeycomb, are locked to portrait. Tablets on Honeycomb or
		// later keep their current orientation. The request is made before super.onResume() runs.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Integer.toString(requestCode);
		Integer.toString(resultCode);
		
		super.onActivityResult(requestCode, resultCode, data);
    } 



	@Override
	public void onReceiveChangeMerchantPin(String code, String message) {
		PaymentUtils.hideProgress();
		PaymentUtils.hideKeyboard(SettingMerchantA.this, merchantPinSection.getWindowToken());
		// "-7" signals a connection error
		if(code.equals("-7")) {
			PaymentUtils.showAlert(SettingMerchantA.this, "", getResources().getString(R.string.error_connection));
		} else {
			PaymentUtils.showAlert(SettingMerchantA.this, "", message);
		}
	}

	/**
	 * This screen only calls changeMerchantPin, so the other callbacks required by
	 * VelsafenInterfaceListener have nothing to handle here.
	 */
	@Override
	public void onReceiveResendUserPin(String status, String statusCode) {
		
	}

	@Override
	public void onReceiveUserList(String status, String statusCode, ArrayList<UserInfo> userList) {
		
	}

	@Override
	public void onReceiveLinkedUserList(String status, String statusCode, ArrayList<String> deviceList) {
		
	}

	@Override
	public void onReceiveUserDetail(String status, String statusCode, UserInfo userDetails) {
		
	}

	@Override
	public void onReceiveCheckMerchantResult(String status, String statusCode) {
		
	}

	@Override
	public void onReceiveCreateUser(String status, String statusMessage, String userId, String tempPin) {
		
	}

	@Override
	public void onReceiveEditUser(String status, String statusMessage) {
		
	}

	@Override
	public void onReceiveDeviceList(String status, String statusCode, ArrayList<DeviceInfo> deviceList) {
		
	}

	@Override
	public void onReceiveDeviceDetail(String status, String statusCode,
			DeviceInfo deviceDetails) {
		
	}

	@Override
	public void onReceiveCreateDevice(String status, String statusCode) {
		
	}

	@Override
	public void onReceiveEditDevice(String status, String statusCode) {
		
	}

	@Override
	public void onReceiveSSLError(int sslErrorFlag) {
		// This callback also ends a pending PIN change. The progress indicator is hidden and
		// PaymentUtils.getSslErrorMessage turns the flag into the text that is shown.
		PaymentUtils.hideProgress();
		PaymentUtils.showAlert(SettingMerchantA.this, "", PaymentUtils.getSslErrorMessage(SettingMerchantA.this, sslErrorFlag));
	}

	@Override
	public void onReceiveChangeUserPin(String status, String statusCode)
	{
		
	}

	@Override
	public void onReceiveCheckAutoSettlement(HashMap<String, String> retMap) {
	}
}
