/*
 * Checks whether the connected card reader (miura or ST100 type) has a remote update, shows its
 * current and available versions, and lets the user run the update. onCreate registers this
 * activity as the TransactionController's uiCallback and calls performDeviceAction.
 * setButtonsEnabled, a ProgressView callback, starts checkRTUVersion. The result arrives in
 * onReceiveTerminalStatus. After the user confirms, startRTU reports download, install, success or
 * failure through onReceiveStatus. Every screen change goes through Runnables posted to one
 * Handler, mostly built by postState, which also writes rtuState. onDestroy detaches the callback
 * and drops any Runnables still pending.
 */
package com.lanmenex.swiffpay.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants.ReaderType;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.ProgressView;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.velsafen.sdk.RemoteTCListener;
import com.velsafen.sdk.RemoteTUInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;

public class RTUActivity extends AppCompatActivity implements ProgressView, RemoteTCListener, RemoteTUInterfaceListener, VerifyServerInterfaceListener {

	private Button rtuButton, statusButton, readerNoneButton;
	private TransactionController deviceController;
    private LinearLayout loadingSection, infoSection, osInfoSection, noteSection;
	private TextView statusText, noteText, osVersionText, firmwareVersionText, osVersionStatus, firmwareVersionStatus;
    private Handler handler;
	/**
	 * Holds one of the RtuState constants. It is written directly in setButtonsEnabled and again
	 * when posted Runnables run, so for a moment the field can be ahead of what the screen shows.
	 */
	private int rtuState;
	/**
	 * Label of the update type taken from the last status-1 terminal response. It is used in the
	 * download and install headers, the update button and the success header, and stays null until
	 * such a response arrives.
	 */
	private String updateName;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle arg) {
		super.onCreate(arg);
		setContentView(R.layout.rtuview);
		PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.rtu_label));

		rtuButton = (Button) findViewById(R.id.rtu_button);
        readerNoneButton = (Button) findViewById(R.id.reader_none);
        loadingSection = (LinearLayout) findViewById(R.id.rtu_button_loading);
		rtuButton.setOnClickListener(confirmClickListener);
        readerNoneButton.setOnClickListener(readerNoneClickListener);

        infoSection = (LinearLayout) findViewById(R.id.info_section);
        osInfoSection = (LinearLayout) findViewById(R.id.info_os_section);
        noteSection = (LinearLayout) findViewById(R.id.note_section);
        osVersionText = (TextView) findViewById(R.id.os_version);
        firmwareVersionText = (TextView) findViewById(R.id.firmware_version);
        osVersionStatus = (TextView) findViewById(R.id.os_version_status);
        firmwareVersionStatus = (TextView) findViewById(R.id.firmware_version_status);
        noteText = (TextView) findViewById(R.id.note_text);
        statusText = (TextView) findViewById(R.id.status);
        statusButton = (Button) findViewById(R.id.status_button);

		// Starting at IDLE lets the first setButtonsEnabled(true, ...) call begin a version check.
		rtuState = RtuState.IDLE;
		handler = new Handler();
		deviceController = TransactionController.getInstance();
		// Registering before performDeviceAction lets any callback that the action triggers reach
		// this activity.
		deviceController.uiCallback = this;
        deviceController.performDeviceAction();
	}
	
	@Override
	public void onReceiveVerifyServerResponse(int response) {
		PaymentUtils.showAlert(this, "", PaymentUtils.getSslErrorMessage(RTUActivity.this, response));
	}

	@Override
	public final synchronized void setButtonsEnabled(boolean enabled, boolean withoutSwap) {
		if(enabled) {

		    if(deviceController.deviceType == ReaderType.miura) {

		        if(rtuState == RtuState.IDLE) {
		            // The field is set to UPDATING right away rather than waiting for the posted
		            // CHECKING Runnable. A second call arriving before that Runnable runs then
		            // finds a non-IDLE state and does nothing. The Runnable later overwrites the
		            // field with CHECKING.
		            rtuState = RtuState.UPDATING;
		            handler.post(postState(RtuState.CHECKING));
		            VelsafenInterface.getInstance().checkRTUVersion(RTUActivity.this, deviceController.readerManager.miuraReader, RTUActivity.this);
		        }

		    } else if(deviceController.deviceType == ReaderType.ST100) {

		        if (rtuState == RtuState.IDLE) {
		            // An ST100-type connection whose reader reports MP200 is shown as unsupported,
		            // and no version check is made.
		            if(deviceController.readerManager.getReaderType().contentEquals(ReaderType.MP200.toString())) {
		                rtuState = RtuState.UNSUPPORTED;
		                handler.post(postState(RtuState.UNSUPPORTED));
		                return;
		            }
		            rtuState = RtuState.UPDATING;
                    handler.post(postState(RtuState.CHECKING));
		            VelsafenInterface.getInstance().checkRTUVersion(RTUActivity.this, deviceController.readerManager.st100Reader, RTUActivity.this);
		        }

		    } else {
		        // Any other reader type, and a disabled call below, returns the screen to IDLE.
		        // This also resets rtuState, so a later enabled call can start a fresh check.
		        handler.post(postState(RtuState.IDLE));
		    }
		} else {
		    handler.post(postState(RtuState.IDLE));
		}
	}
	
	@Override
	public	void onReceiveTerminalStatus(int status, UPDATE_TYPE type, String osVersion, String firmwareVersion, boolean needsLatest) {
	    // Status 1 records the update type, fills in the version info and moves to DONE, which
	    // shows the update button. Status 2 shows the info section with no available versions and
	    // the OK status, then moves to UPDATING. Any other status only raises an alert and leaves
	    // the state unchanged.
	    PaymentUtils.hideProgress();

		if(status == 1) {
		    // A type outside OS, FIRMWARE and CONFIG leaves updateName at its previous value.
		    switch(type) {
                case OS:
                    updateName = getResources().getString(R.string.os_label);
                    break;
                case FIRMWARE:
                    updateName = getResources().getString(R.string.firmware_label);
                    break;
                case CONFIG:
                    updateName = getResources().getString(R.string.configuration_label);
                    break;
            }
			updateStatus(true, osVersion, firmwareVersion, needsLatest);
			handler.post(postState(RtuState.DONE));

		} else if(status == 2){
		    updateStatus(true, "", "", false);
            handler.post(postState(RtuState.UPDATING));

		} else {
		    PaymentUtils.showAlert(RTUActivity.this, "", getResources().getString(R.string.alert_others));
		}
	}
	
	@Override
	public void onReceiveStatus(int status) {
		// Progress codes from the update: 0 is failure, 1 is downloading, 3 is installing and 4 is
		// success. Any other value, 2 included, is ignored.
		switch(String.valueOf(status)) {

			case "0":
				handler.post(failureRunnable);
                break;

			case "1":
				String sb_text1 = String.format(getResources().getString(R.string.rtu_downloading_header), updateName);
                handler.post(showProgress(sb_text1, getResources().getString(R.string.rtu_downloading_message)));
				break;

			case "3":
				String sb_text2 = String.format(getResources().getString(R.string.rtu_installing_header), updateName);
                handler.post(showProgress(sb_text2, getResources().getString(R.string.rtu_installing_message)));
				break;

			case "4":
				// The Handler runs posts in order, so the screen resets to IDLE, and rtuState with
				// it, before the success alert appears.
				handler.post(postState(RtuState.IDLE));
				handler.post(successRunnable);
				break;
		}
	}

	/**
	 * rtuState is assigned when the Runnable runs, not when it is posted, so the last post to run
	 * decides the state. In every case except UNSUPPORTED, exactly one of the four controls is
	 * visible: readerNone for IDLE, the loading row for CHECKING, the status button for UPDATING
	 * and the update button for DONE. UNSUPPORTED shows the status button with its own text.
	 */
	private Runnable postState(final int state) {
		return new Runnable() {
			public void run() {
				rtuState = state;

				switch(state) {

					case RtuState.IDLE:
                        readerNoneButton.setVisibility(View.VISIBLE);
                        loadingSection.setVisibility(View.GONE);
						rtuButton.setVisibility(View.GONE);
                        statusButton.setVisibility(View.GONE);
                        // IDLE also hides the version info and shows the generic note.
                        updateStatus(false, "", "", false);
						break;

					case RtuState.CHECKING:
                        readerNoneButton.setVisibility(View.GONE);
                        loadingSection.setVisibility(View.VISIBLE);
						rtuButton.setVisibility(View.GONE);
                        statusButton.setVisibility(View.GONE);
						break;

					case RtuState.UPDATING:
                        readerNoneButton.setVisibility(View.GONE);
                        loadingSection.setVisibility(View.GONE);
						rtuButton.setVisibility(View.GONE);
                        statusButton.setVisibility(View.VISIBLE);
						statusButton.setText(getResources().getString(R.string.reader_status_ok));
						break;

					case RtuState.DONE:
                        readerNoneButton.setVisibility(View.GONE);
                        loadingSection.setVisibility(View.GONE);
						rtuButton.setVisibility(View.VISIBLE);
						rtuButton.setText(String.format(getResources().getString(R.string.rtu_button_label), updateName));
                        statusButton.setVisibility(View.GONE);
						break;

                    case RtuState.UNSUPPORTED:
                        readerNoneButton.setVisibility(View.GONE);
                        loadingSection.setVisibility(View.GONE);
                        rtuButton.setVisibility(View.GONE);
                        statusButton.setVisibility(View.VISIBLE);
                        statusButton.setText(getResources().getString(R.string.reader_status_unsupported));
                        String reader = TransactionController.getInstance().readerManager.getReaderType();
                        noteText.setText(String.format(getResources().getString(R.string.rtu_note_unsupported), reader));
                        break;
				}
			}
		};
	}

    /**
     * Any dialog still showing is dismissed before a new one is built, so the downloading message
     * is replaced by the installing one rather than stacked on top of it. The dialog is not
     * cancelable and stays up until failureRunnable or successRunnable dismisses it.
     */
    private Runnable showProgress(final String title, final String message) {
		return new Runnable() {
			public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(RTUActivity.this);
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        };
    }
	
	@Override
	public final void setLoading(boolean isLoading) {
		PaymentUtils.hideProgress();

		if(!isLoading) {
			runOnUiThread(new Runnable() {
				public void run() {
					String title = getResources().getString(R.string.header_connect_device);
					String alertOk = getResources().getString(R.string.rki_bluetooth_notconnected);
					PaymentUtils.showAlert(RTUActivity.this, title, alertOk);
				}
			});
		}
	}

    /**
     * Handles OK in the update confirmation. It posts the initializing progress dialog, then
     * starts the update on whichever reader object matches the device type, with this activity as
     * listener. For any other type it shows the not-connected alert instead.
     */
    private DialogInterface.OnClickListener startListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (deviceController.deviceType == ReaderType.miura) {
                handler.post(showProgress(getResources().getString(R.string.rki_initialize_device), getResources().getString(R.string.rki_please_wait)));
                VelsafenInterface.getInstance().startRTU(RTUActivity.this, TransactionController.getInstance().readerManager.miuraReader, RTUActivity.this);

            } else if (TransactionController.getInstance().deviceType == ReaderType.ST100) {
                handler.post(showProgress(getResources().getString(R.string.rki_initialize_device), getResources().getString(R.string.rki_please_wait)));
                VelsafenInterface.getInstance().startRTU(RTUActivity.this, TransactionController.getInstance().readerManager.st100Reader, RTUActivity.this);

            } else {
                String alertHeader = "";
                String alertMsgOk = getResources().getString(R.string.rki_bluetooth_notconnected);
                PaymentUtils.showAlert(RTUActivity.this, alertHeader, alertMsgOk);
            }
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String message = getResources().getString(R.string.alert_confirm_rtu);
            // The confirmation text's placeholder is filled with the miura label, the ST100
            // reader's reported type, or an empty string for other types.
            String name = "";
            if(deviceController.deviceType == ReaderType.miura) {
                name = getResources().getString(R.string.miura_label);
            } else if(deviceController.deviceType == ReaderType.ST100) {
                name = deviceController.readerManager.getReaderType();
            }
            message = String.format(message, name);
            PaymentUtils.showConfirmDialog(
                    RTUActivity.this,
                    getResources().getString(R.string.header_confirm_rtu),
                    message,
                    startListener,
                    getResources().getString(R.string.ok)
            );
        }
    };

    /**
     * Same flow as startListener, but it first closes the failure dialog that offered the retry.
     */
    private DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            if(TransactionController.getInstance().deviceType == ReaderType.miura){
                handler.post(showProgress(getResources().getString(R.string.rki_initialize_device), getResources().getString(R.string.rki_please_wait)));
                VelsafenInterface.getInstance().startRTU(RTUActivity.this, TransactionController.getInstance().readerManager.miuraReader, RTUActivity.this);

            } else if(TransactionController.getInstance().deviceType == ReaderType.ST100) {
                handler.post(showProgress(getResources().getString(R.string.rki_initialize_device), getResources().getString(R.string.rki_please_wait)));
				VelsafenInterface.getInstance().startRTU(RTUActivity.this, TransactionController.getInstance().readerManager.st100Reader, RTUActivity.this);

            } else {
                String alertHeader = "";
                String alertMsgOk = getResources().getString(R.string.rki_bluetooth_notconnected);
                PaymentUtils.showAlert(RTUActivity.this, alertHeader, alertMsgOk);
            }
        }
    };

    private View.OnClickListener readerNoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes any open alert, then asks the controller to reset the terminal.
            PaymentUtils.dismissAlertDialog();
            TransactionController.getInstance().resetTerminal();
        }
    };

	private Runnable failureRunnable = new Runnable() {
		public void run() {
            // progressDialog was set by the showProgress Runnable posted before startRTU. It runs
            // earlier on the same Handler, before any status callback is posted.
            progressDialog.dismiss();
            String header = getResources().getString(R.string.rtu_unsuccessful_header);
            String message = getResources().getString(R.string.rtu_unsuccessful_message);
            String label = getResources().getString(R.string.rki_retry_label);
            PaymentUtils.showConfirmDialog(RTUActivity.this, header, message, retryListener, label);
		}
	};

    private Runnable successRunnable = new Runnable() {
        public void run() {
            progressDialog.dismiss();
            // ST100 updates get one message for a configuration update and another for anything
            // else. Other reader types get the generic success message.
            String header = String.format(getResources().getString(R.string.rtu_successful_header), updateName);
            String message = "";
            if(TransactionController.getInstance().deviceType == ReaderType.ST100) {
                if(updateName.equalsIgnoreCase(getResources().getString(R.string.configuration_label))) {
                    message = getResources().getString(R.string.rtu_st100_successful_message);
                } else {
                    message = getResources().getString(R.string.rtu_st100_fw_successful_message);
                }
            } else {
                message = getResources().getString(R.string.rtu_successful_message);
            }
            PaymentUtils.showAlert(RTUActivity.this, header, message);
        }
    };

	/**
	 * With true, it shows the reader's installed versions next to the available ones and sets the
	 * status line bold when needsLatest is true. With false, it hides the info and shows only the
	 * note. An empty installed version leaves the text view's previous content in place. For
	 * example, firmware "1.2" is displayed as "v1.2". ST100 readers report no OS version, so their
	 * OS row is hidden.
	 */
	private void updateStatus(boolean remoteResponseReceived, String availableOs, String availableFirmware, boolean needsLatest) {

		if(remoteResponseReceived) {
			infoSection.setVisibility(View.VISIBLE);
            noteSection.setVisibility(View.GONE);

			String os = "";
            String firmware = "";

			if(TransactionController.getInstance().deviceType == ReaderType.miura) {
				osInfoSection.setVisibility(View.VISIBLE);
				os = deviceController.readerManager.miuraReader.getOSVersion();
                firmware = deviceController.readerManager.miuraReader.getFirmwareVersion();

			} else if(TransactionController.getInstance().deviceType == ReaderType.ST100) {
				osInfoSection.setVisibility(View.GONE);
				firmware = deviceController.readerManager.st100Reader.getFirmwareVersion();
			}

			if(!TextUtils.isEmpty(os)) {
                osVersionText.setText("v" + os);
            }

			if(!TextUtils.isEmpty(firmware)) {
                firmwareVersionText.setText("v" + firmware);
            }

			setVersionStatus(osVersionStatus, availableOs);
            setVersionStatus(firmwareVersionStatus, availableFirmware);

            if(needsLatest) {
				statusText.setText(getResources().getString(R.string.configuration_status_update));
				statusText.setTypeface(null, Typeface.BOLD);
			} else {
				statusText.setText(getResources().getString(R.string.configuration_status_ok));
				statusText.setTypeface(null, Typeface.NORMAL);
			}
		} else {
			noteText.setText(getResources().getString(R.string.rki_note));
            infoSection.setVisibility(View.GONE);
            noteSection.setVisibility(View.VISIBLE);
		}
	}

    /**
     * A null or empty available version hides the label. For example, "2.0" is formatted into the
     * available-version text and the label is shown.
     */
    private void setVersionStatus(TextView textView, String availableVersion) {
        if(TextUtils.isEmpty(availableVersion)) {
            textView.setVisibility(View.GONE);
        } else {
            String desc = String.format(getResources().getString(R.string.available_version_label), availableVersion);
            textView.setText(desc);
            textView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Plain int identifiers for the screen states. The values only need to be distinct, because
	 * they are compared in switch cases and equality tests.
	 */
	static final class RtuState {
		public static final int IDLE=1;
		public static final int CHECKING=2;
		public static final int DONE=3;
		public static final int UPDATING=4;
		public static final int UNSUPPORTED=5;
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
        // Locks portrait on phones and on pre-Honeycomb devices, while tablets may rotate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The callback is cleared only if it still points here, so a newer screen that has
		// registered itself is not detached. Clearing pending posts stops queued Runnables from
		// touching this activity's views after it is destroyed.
		if (deviceController != null && deviceController.uiCallback == this) {
			deviceController.uiCallback = null;
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
