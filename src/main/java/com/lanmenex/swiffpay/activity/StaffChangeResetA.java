/*
 * Lets the user reset or change the PIN of one staff member without a session, using the user id
 * and names read once from the launching intent. A tap on the reset section opens a confirmation
 * that shows the staff name. A tap on the change section opens a dialog whose three PIN fields are
 * capped and checked against settings.fgsLimitOne. Each confirmed action shows the shared progress
 * indicator, takes a fresh nonce from settings and sends the request. The matching callback hides
 * the indicator and turns the response code into an alert.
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

/**
 * Screen for managing one staff member's PIN, named in the launching intent: a reset sends a new
 * PIN, and a change swaps the old PIN for a new one. It is passed as its own VelsafenInterface
 * listener, so the two PIN callbacks below report each outcome.
 */
public class StaffChangeResetA extends c implements VelsafenInterfaceListener{

	private LinearLayout resetStaffSection;
	private LinearLayout changeStaffSection;
	private TextView selectedStaffView;
	/**
	 * Sent as the UserId parameter in both requests; null when the intent lacks the user_id extra.
	 */
	String userId;
	private String firstName;
	private String lastName;
	
	/**
	 * Supplies a new nonce for each request and the fgsLimitOne length that every PIN entered here
	 * must match.
	 */
	MerchantPreferences settings;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.staff_changeresend);
		PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.manage_staffpin_label));	
		
		Intent i = getIntent();
		userId = i.getStringExtra("user_id");
		firstName = i.getStringExtra("first_name");
		lastName = i.getStringExtra("last_name");
		
		settings = new MerchantPreferences(this);
		
		selectedStaffView = (TextView) findViewById(R.id.selected_staff);
		// This display text is also appended to the reset confirmation message. A missing name
		// extra shows as "null", since string concatenation prints null that way.
		selectedStaffView.setText(firstName+" "+lastName);
		
		resetStaffSection = (LinearLayout) findViewById(R.id.reset_staff_section);
		changeStaffSection = (LinearLayout) findViewById(R.id.change_staff_section);
		
		resetStaffSection.setOnClickListener(resetClickListener);
		changeStaffSection.setOnClickListener(changeClickListener);
		// The progress indicator is held through static PaymentUtils calls rather than by this
		// activity, so one still showing from the previous screen is dismissed here.
		if (PaymentUtils.isProgressShowing())
			PaymentUtils.hideProgress();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The action bar's up arrow closes the screen, and returning true marks the item as
	    // handled.
	    case android.R.id.home:
	        finish();
	    return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}	
	
	@Override
	protected void onResume() {
		// Portrait is forced everywhere except on tablets running Honeycomb or later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& getResources().getBoolean(R.bool.is_tablet)) {
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}	
	
	@Override
	public void onReceiveChangeUserPin(String responseCode, String description) {
		// This pairs with the showProgress call made just before the request, so the indicator
		// clears whatever code comes back.
		PaymentUtils.hideProgress();
		// Codes are matched as exact strings: "-7" shows error_connection, "0" shows
		// change_successful and "-818" shows old_staff_pin_error_3. Any other code shows the
		// description from the response as is.
		if (responseCode.equals("-7")) {
			PaymentUtils.showAlert(this, "", getResources().getString(R.string.error_connection));
		} else if (responseCode.equals("0")) {
			PaymentUtils.showAlert(this, "", getResources().getString(R.string.change_successful));
		} else if (responseCode.equals("-818")){
			PaymentUtils.showAlert(this, "", getResources().getString(R.string.old_staff_pin_error_3));
		} else {
			PaymentUtils.showAlert(this, "", description);
		}

	}

	/**
	 * The body is empty because this screen never requests a user list.
	 */
	@Override
	public void onReceiveUserList(String responseCode, String description,
			ArrayList<UserInfo> users) {
		
	}
	
	/**
	 * Only opens the confirmation. Nothing is sent until its reset button fires
	 * resetConfirmListener.
	 */
	private View.OnClickListener resetClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PaymentUtils.showConfirmDialog(StaffChangeResetA.this, getResources().getString(R.string.header_reset_staff_pin), getResources().getString(R.string.alert_reset_staff_pin)+" "+selectedStaffView.getText(), resetConfirmListener, getResources().getString(R.string.reset_btn));
		}
		
	};
	
	/**
	 * Progress is shown before the call and cleared in onReceiveResendUserPin or
	 * onReceiveSSLError. Appending "" turns the nonce into the string the parameter map needs.
	 */
	private DialogInterface.OnClickListener resetConfirmListener =new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			
			PaymentUtils.showProgress(StaffChangeResetA.this);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("DeviceNonce", settings.nextNonce() + "");
			params.put("Reset", "true");
			params.put("UserId", userId);

			VelsafenInterface.getInstance().resendUserPinWithoutSession(StaffChangeResetA.this, StaffChangeResetA.this, params);
		}
	};

	/**
	 * Maps codes the same way as the change callback, but without a "-818" case: "-7" gives the
	 * connection error, "0" gives request_successful, and anything else gives the description.
	 */
	@Override
	public void onReceiveResendUserPin(String responseCode, String description) {
		PaymentUtils.hideProgress();
		if (responseCode.equals("-7")) {
			PaymentUtils.showAlert(this, "", getResources().getString(R.string.error_connection));
		} else if (responseCode.equals("0")) {
			PaymentUtils.showAlert(this, "", getResources().getString(R.string.request_successful));
		} else {
			PaymentUtils.showAlert(this, "", description);
		}
	}
	
	private View.OnClickListener changeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
	       
	       // The builder and layout are created again on every tap, so the three fields always
	       // start empty.
	       final AlertDialog.Builder alert = new AlertDialog.Builder(StaffChangeResetA.this);
	       LayoutInflater inflater = getLayoutInflater();  
		   final View alertLayout = inflater.inflate(R.layout.change_staffpin_dialog, null);
		   
		   final EditText oldPinEditText = (EditText) alertLayout.findViewById(R.id.staff_pin_old);
		   final EditText newPinEditText = (EditText) alertLayout.findViewById(R.id.staff_pin_new);
		   final EditText confirmPinEditText = (EditText) alertLayout.findViewById(R.id.staff_pin_confirm);
		   // Each length filter stops typing after fgsLimitOne characters. A PIN that is too long
		   // can't be entered, but one that is too short is still caught by the checks below.
		   oldPinEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(settings.fgsLimitOne)});
		   newPinEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(settings.fgsLimitOne)});
		   confirmPinEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(settings.fgsLimitOne)});
		   
		   // Each hint's format string gets fgsLimitOne, so the required length shows in the empty
		   // field.
		   oldPinEditText.setHint(String.format(getResources().getString(R.string.staff_pin_hint_old),settings.fgsLimitOne));
		   newPinEditText.setHint(String.format(getResources().getString(R.string.staff_pin_hint_new),settings.fgsLimitOne));
		   confirmPinEditText.setHint(String.format(getResources().getString(R.string.staff_pin_hint_confirm),settings.fgsLimitOne));
		   alert.setView(alertLayout)
		   	   .setTitle(R.string.header_staff_pin_change)
			   .setPositiveButton(R.string.change_btn_label, new DialogInterface.OnClickListener(){
				   public void onClick(DialogInterface dialog, int whichButton) {
						String oldPin = oldPinEditText.getText().toString();
						String newPin = newPinEditText.getText().toString();
						String confirmPin = confirmPinEditText.getText().toString();
						// The checks run in order, and only the first failure raises an alert. For
						// example, with fgsLimitOne 4, an old PIN "12" fails the length check and
						// shows old_staff_pin_error_2.
						boolean fieldsOK = false;
						if (oldPin.equals("")) {
							PaymentUtils.showAlert(StaffChangeResetA.this, "", String.format(getResources().getString(R.string.old_staff_pin_error_1), settings.fgsLimitOne));
						} else if (!(oldPin.length() == settings.fgsLimitOne)) {
							PaymentUtils.showAlert(StaffChangeResetA.this, "", String.format(getResources().getString(R.string.old_staff_pin_error_2), settings.fgsLimitOne));
						} else if (newPin.equals("")) {
							PaymentUtils.showAlert(StaffChangeResetA.this, "", String.format(getResources().getString(R.string.new_staff_pin_error_1), settings.fgsLimitOne));
						} else if (!(newPin.length() == settings.fgsLimitOne)) {
							PaymentUtils.showAlert(StaffChangeResetA.this, "", String.format(getResources().getString(R.string.new_staff_pin_error_2), settings.fgsLimitOne));
						} else if (!(newPin.equals(confirmPin))) {
							PaymentUtils.showAlert(StaffChangeResetA.this, "", String.format(getResources().getString(R.string.confirm_staff_pin_error_1), settings.fgsLimitOne));
						} else {
							fieldsOK = true;
						}
						
						// Builder buttons dismiss the dialog on click. After a failed check the
						// user must tap the change section again and re-enter all three fields.
						if (fieldsOK) {
							PaymentUtils.showProgress(StaffChangeResetA.this);

							HashMap<String, String> params = new HashMap<String, String>();
							// Each request takes its own nonce, and both the old and the new PIN
							// are sent with the user id.
							params.put("DeviceNonce", settings.nextNonce()+"");
							params.put("NewPin", newPin);
							params.put("OldPin", oldPin);
							params.put("UserId", userId);
		
							VelsafenInterface.getInstance().changeUserPinWithoutSession(StaffChangeResetA.this, StaffChangeResetA.this, params);
						}
				   }
			   })
			   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int whichButton) {
				            dialog.cancel();
				          }
				        });
		   
		   alert.show();
		   
		}
		
	};
	
	/**
	 * Clears the indicator shown before either request, then shows the message PaymentUtils gives
	 * for this error code.
	 */
	@Override
	public void onReceiveSSLError(int errorCode) {
		PaymentUtils.hideProgress();
		PaymentUtils.showAlert(this, "", PaymentUtils.getSslErrorMessage(this, errorCode));
	}
	 
 	/**
 	 * These callbacks stay empty because this screen only issues resend and change PIN requests.
 	 */
 	@Override
 	public void onReceiveChangeMerchantPin(String res, String description) {
 	}
 	@Override
 	public void onReceiveCheckAutoSettlement(HashMap<String, String> params) {
 	}
 	@Override
 	public void onReceiveCheckMerchantResult(String responseCode, String password) {
 	}
 	@Override
 	public void onReceiveCreateDevice(String responseCode, String description) {
 	}
 	@Override
 	public void onReceiveCreateUser(String responseCode, String description, String staffId, String staffPin) {
 	}
 	@Override
 	public void onReceiveDeviceDetail(String responseCode, String description, DeviceInfo deviceInfo) {
 	}
 	@Override
 	public void onReceiveDeviceList(String responseCode, String description, ArrayList<DeviceInfo> deviceInfo) {
 	} 	
 	@Override
 	public void onReceiveEditDevice(String responseCode, String description) {
 	}
 	@Override
 	public void onReceiveEditUser(String responseCode, String description) {
 	}
 	@Override
 	public void onReceiveLinkedUserList(String responseCode, String description, ArrayList<String> userList) {
 	}
 	@Override
 	public void onReceiveUserDetail(String responseCode, String description, UserInfo userInfo)	{
 	}
}
