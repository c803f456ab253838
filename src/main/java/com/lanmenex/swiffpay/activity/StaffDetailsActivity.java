/*
 * Gives the same reset and change PIN actions for the staff member whose user_id arrives in the
 * intent extras, but calls the session versions resendUserPin and changeUserPin. The reset
 * confirmation omits the staff name. The change dialog fields have no length filter or formatted
 * hint, so only the validation checks enforce fgsLimitOne. Each request shows the progress
 * indicator and uses a fresh nonce from settings. The resend, change and SSL callbacks hide the
 * indicator and show an alert. The change and resend callbacks use the response description for
 * every code.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.c;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenInterfaceListener;
import com.velsafen.sdk.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class StaffDetailsActivity extends c implements VelsafenInterfaceListener {

	/**
	 * Source of the nonce for each request and of the fgsLimitOne length used in validation.
	 */
	MerchantPreferences settings;
	
	private LinearLayout resetStaffPinView;
	private LinearLayout changeStaffPinView;
	/**
	 * Sent as UserId in both requests; read once at the end of onCreate.
	 */
	String userId;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingstaff);
		
		resetStaffPinView = (LinearLayout) findViewById(R.id.reset_staff_pin);
		changeStaffPinView = (LinearLayout) findViewById(R.id.change_staff_pin);
		resetStaffPinView.setOnClickListener(resetClickListener);
		changeStaffPinView.setOnClickListener(changeClickListener);			
		PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.staff_setting_label));
		settings = new MerchantPreferences(this);
		// Reading this after the listeners are attached is fine, because click events reach the
		// main thread only after onCreate returns.
		userId = getIntent().getExtras().getString("user_id");
		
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
	
	private View.OnClickListener resetClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The message carries no staff name, unlike the other PIN screen.
			PaymentUtils.showConfirmDialog(StaffDetailsActivity.this, getResources().getString(R.string.header_reset_staff_pin), getResources().getString(R.string.alert_reset_staff_pin), resetConfirmListener, getResources().getString(R.string.reset_btn));
		}
		
	};
	
	/**
	 * Progress shown here is cleared by onReceiveResendUserPin or onReceiveSSLError when the
	 * response arrives.
	 */
	private DialogInterface.OnClickListener resetConfirmListener =new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			
			PaymentUtils.showProgress(StaffDetailsActivity.this);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("DeviceNonce", settings.nextNonce() + "");
			params.put("Reset", "true");
			params.put("UserId", userId);

			VelsafenInterface.getInstance().resendUserPin(StaffDetailsActivity.this, StaffDetailsActivity.this, params);
		}
	};
	
	private View.OnClickListener changeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
	       
	       final AlertDialog.Builder alert = new AlertDialog.Builder(StaffDetailsActivity.this);
	       LayoutInflater inflater = getLayoutInflater();  
		   // The fields accept input of any length. The checks in the positive button enforce
		   // fgsLimitOne.
		   final View alertLayout = inflater.inflate(R.layout.change_staffpin_dialog, null);
		   
		   final EditText oldPinEditText = (EditText) alertLayout.findViewById(R.id.staff_pin_old);
		   final EditText newPinEditText = (EditText) alertLayout.findViewById(R.id.staff_pin_new);
		   final EditText confirmPinEditText = (EditText) alertLayout.findViewById(R.id.staff_pin_confirm);
		   
		   alert.setView(alertLayout)
		   	   .setTitle(R.string.header_staff_pin_change)
			   .setPositiveButton(R.string.change_btn_label, new DialogInterface.OnClickListener(){
				   public void onClick(DialogInterface dialog, int whichButton) {
						String oldPin = oldPinEditText.getText().toString();
						String newPin = newPinEditText.getText().toString();
						String confirmPin = confirmPinEditText.getText().toString();
						boolean fieldsOK = false;
						// Only the first failing check shows its message, with the fgsLimitOne value.
						if (oldPin.equals("")) {
							PaymentUtils.showAlert(StaffDetailsActivity.this, "", String.format(getResources().getString(R.string.old_staff_pin_error_1), settings.fgsLimitOne));
						} else if (!(oldPin.length() == settings.fgsLimitOne)) {
							// For example, with fgsLimitOne 6, an old PIN "1234" fails here even
							// though it is not empty.
							PaymentUtils.showAlert(StaffDetailsActivity.this, "", String.format(getResources().getString(R.string.old_staff_pin_error_2), settings.fgsLimitOne));
						} else if (newPin.equals("")) {
							PaymentUtils.showAlert(StaffDetailsActivity.this, "", String.format(getResources().getString(R.string.new_staff_pin_error_1), settings.fgsLimitOne));
						} else if (!(newPin.length() == settings.fgsLimitOne)) {
							PaymentUtils.showAlert(StaffDetailsActivity.this, "", String.format(getResources().getString(R.string.new_staff_pin_error_2), settings.fgsLimitOne));
						} else if (!(newPin.equals(confirmPin))) {
							// This is an exact string comparison of the new PIN with its
							// confirmation, reached only after the new PIN has passed both its
							// checks.
							PaymentUtils.showAlert(StaffDetailsActivity.this, "", String.format(getResources().getString(R.string.confirm_staff_pin_error_1), settings.fgsLimitOne));
						} else {
							fieldsOK = true;
						}				
						
						// On failure the dialog has already closed, so the user reopens it and
						// starts with empty fields.
						if (fieldsOK) {
							PaymentUtils.showProgress(StaffDetailsActivity.this);

							HashMap<String, String> params = new HashMap<String, String>();
							// A new nonce is drawn for this request, separate from the one any
							// reset request uses.
							params.put("DeviceNonce", settings.nextNonce()+"");
							params.put("NewPin", newPin);
							params.put("OldPin", oldPin);
							params.put("UserId", userId);
		
							VelsafenInterface.getInstance().changeUserPin(StaffDetailsActivity.this, StaffDetailsActivity.this, params);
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
	 * These callbacks are empty because this screen only sends resend and change PIN requests.
	 */
	@Override
	public void onReceiveCheckMerchantResult(String responseCode,
			String description) {
	}
		
	@Override
	public void onReceiveUserList(String responseCode, String responseDesc,
			ArrayList<UserInfo> users) {
	}
	
	@Override
	public void onReceiveUserDetail(String responseCode, String responseDesc,
			UserInfo user) {
	}
	
	@Override
	public void onReceiveCreateUser(String responseCode, String responseDesc,
			String userid, String password) {
	}
	
	@Override
	public void onReceiveEditUser(String responseCode, String responseDesc) {
	}
	
	@Override
	public void onReceiveChangeMerchantPin(String responseCode, String description) {
	}

	/**
	 * Hides the indicator left by either request and shows the message PaymentUtils maps from the
	 * SSL error code.
	 */
	@Override
	public void onReceiveSSLError(int errorCode) {
		PaymentUtils.hideProgress();
		PaymentUtils.showAlert(this, "",PaymentUtils.getSslErrorMessage(this, errorCode));

	}

	@Override
	public void onReceiveCreateDevice(String responseCode, String description) {
	}
	
	@Override
	public void onReceiveDeviceList(String responseCode, String responseDesc, ArrayList<DeviceInfo> devices) {
	}
	
	@Override
	public void onReceiveDeviceDetail(String responseCode, String responseDesc, DeviceInfo devices) {
	}	
	
	@Override
	public void onReceiveEditDevice(String responseCode, String responseDesc) {
	}

	@Override
	public void onReceiveCheckAutoSettlement(HashMap<String, String> params) {
	}

	@Override
	public void onReceiveLinkedUserList(String responseCode,String description, ArrayList<String> params) {
	}

	/**
	 * The response code isn't examined, so the alert text on success or failure comes entirely
	 * from the description.
	 */
	@Override
	public void onReceiveChangeUserPin(String responseCode, String description) {
		PaymentUtils.hideProgress();
		PaymentUtils.showAlert(this, "", description);

	}

	/**
	 * As with the change callback, only the description is shown, whatever the code.
	 */
	@Override
	public void onReceiveResendUserPin(String responseCode, String description) {
		PaymentUtils.hideProgress();
		PaymentUtils.showAlert(this, "", description);
	}
	
	
		
}
