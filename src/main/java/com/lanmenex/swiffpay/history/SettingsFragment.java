/*
 * Drives the settings screen of a payment app. It inflates the settingform layout and attaches a
 * listener, built in the constructor, to each row and checkbox. It talks to VelsafenInterface
 * through the four listener interfaces it implements. Activation sends an 8-character code; on
 * success it fetches merchant settings, stores them in config and calls host.refresh(). Any row
 * whose option is LOCKED goes through showMerchantPinDialog, and a correct PIN turns the static
 * lock flag off and enables the controls. updateEnabledStates turns the lock back on. config is
 * created in a(inflater, container), and every listener and callback relies on it.
 */
package com.lanmenex.swiffpay.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.activity.RKIActivity;
import com.lanmenex.swiffpay.activity.RTUActivity;
import com.lanmenex.swiffpay.activity.ReaderSettings;
import com.lanmenex.swiffpay.activity.ReaderSupportA;
import com.lanmenex.swiffpay.activity.SettingMerchantA;
import com.lanmenex.swiffpay.activity.StaffManageA;
import com.lanmenex.swiffpay.activity.StaffPinManageA;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.TransactionListenerRegistry;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.ActivationInterfaceListener;
import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.InitializeDeveloperInterfaceListener;
import com.velsafen.sdk.MerchantSettings;
import com.velsafen.sdk.MerchantSettings.SETTING_OPTION;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenInterfaceListener;
import com.velsafen.sdk.UserInfo;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The per-row SETTING_OPTION values come from static MerchantPreferences getters, while
 * per-merchant values such as support flags and checkbox states come from the config instance.
 * HIDDEN removes a row from view, and LOCKED makes a row ask for the merchant PIN while the lock
 * flag is set.
 */
public final class SettingsFragment extends android.support.v4.app.i implements ActivationInterfaceListener, VelsafenInterfaceListener,
        VerifyServerInterfaceListener, InitializeDeveloperInterfaceListener {
    private Button activateButton;
    private EditText activationCode;
    private LinearLayout activatedView;
    private ImageView activationInfo;
    /**
     * Starts true, so the first g_() call schedules one refreshState. g_() clears it, so later
     * calls skip the refresh.
     */
    boolean pendingRefresh;
    /**
     * Cast from i() in a(inflater, container). Its refresh() is called once merchant settings
     * arrive with code "0".
     */
    private TransactionListenerRegistry host;

    private LinearLayout audioSection;
    private LinearLayout barcodeSection;
    public CompoundButton barcodeCheckbox;
    private TextView barcodeLabel;
    private LinearLayout bluetoothSection;

    /**
     * Created at view creation and replaced in refreshState. Every listener, the server callbacks
     * and SettingsOpener dereference it, so none of them may run before a(inflater, container) has
     * returned.
     */
    MerchantPreferences config;
    private LinearLayout generalSettings;
    private LinearLayout merchantSection;
    private TextView merchantNameLabel;
    private TextView merchantPinValue;
    private LinearLayout merchantPinSection;
    private LinearLayout staffManageSection;
    private TextView staffManageLabel;
    private LinearLayout staffPinManageSection;
    private TextView staffPinManageLabel;
    private LinearLayout staffSection;

    private LinearLayout readerSection;
    private LinearLayout refundSection;
    public CompoundButton refundCheckbox;
    private TextView refundLabel;
    /**
     * Read at view creation from the "isRemoteUpdate" extra of i().getIntent(), defaulting to
     * false, and passed on unchanged to RTUActivity.
     */
    private boolean remoteUpdate;

    private LinearLayout rkiSection;
    private TextView rkiLabel;
    private LinearLayout settleSection;
    public CompoundButton settleCheckbox;
    private TextView settleLabel;
    private TextView selectAudioLabel;
    private LinearLayout unactivatedView;
    private TextView updateReaderLabel;
    private LinearLayout voidSection;
    public CompoundButton voidCheckbox;
    private TextView voidLabel;

    /**
     * Only builds listener objects. None of them touches a view or config until it fires, and they
     * are attached to views only in a(inflater, container).
     */
    public SettingsFragment() {
        pendingRefresh = true;

        activateListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                // Without an active session no code is sent; the init-failed message is shown
                // instead.
                if (!AppConstants.sessionActive) {
                    PaymentUtils.showAlert(i(), "", j().getString(R.string.error_fgs_init_failed));
                    return;
                }
                // The raw text must be exactly 8 characters. For example, "12ab34cd" passes and is
                // sent as "12AB34CD", while 7 or 9 characters fall through to the length alert
                // below.
                if (activationCode.getText().length() == 8) {
                    // The code is upper-cased before verification. Progress is shown before the
                    // call, since an expired session is answered before it returns; if the call
                    // reports it did not start, progress is hidden and no reply is awaited.
                    PaymentUtils.showProgress(i());
                    if (!VelsafenInterface.getInstance().verifyActivationCode(i(), SettingsFragment.this, activationCode
                            .getText().toString().toUpperCase(), SettingsFragment.this))
                        PaymentUtils.hideProgress();
                    return;
                }

                PaymentUtils.showAlert(i(), "", j().getString(R.string.error_activation_length));
            }
        };

        pinListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                showMerchantPinDialog();
            }
        };

        dismissListener = new android.content.DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                unactivatedView.setVisibility(View.GONE);
            }
        };

        staffPinListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                // The PIN prompt appears only when the lock flag is set and the staff-PIN option
                // is LOCKED. In every other case StaffPinManageA is passed to a(intent, 2).
                if (config.isLockAccessSetting() && MerchantPreferences.getManageStaffPinOption() == SETTING_OPTION.LOCKED) {
                    showMerchantPinDialog();
                    return;
                }
                Intent intent = new Intent(i(), StaffPinManageA.class);
                a(intent, 2);
            }
        };

        readerSettingsListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                Intent intent = new Intent(i(), ReaderSettings.class);
                // The reader-settings row has no lock check and always opens ReaderSettings.
                a(intent);
            }
        };

        voidToggleListener = new android.widget.CompoundButton.OnCheckedChangeListener() {

            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each checkbox writes straight through to config. When refreshState's setChecked
                // changes a box, the listener fires and writes the stored value back unchanged.
                config.setVoidEnabled(isChecked);
            }
        };

        refundToggleListener = new android.widget.CompoundButton.OnCheckedChangeListener() {

            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setRefundEnabled(isChecked);
            }
        };

        settleToggleListener = new android.widget.CompoundButton.OnCheckedChangeListener() {

            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setSettleEnabled(isChecked);
            }
        };

        barcodeToggleListener = new android.widget.CompoundButton.OnCheckedChangeListener() {

            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setBarcodeEnabled(isChecked);
            }
        };

        staffManageListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                // Unlike the other gated rows, staff management ignores its own option and asks
                // for the PIN whenever the lock flag is set.
                if (config.isLockAccessSetting()) {
                    showMerchantPinDialog();
                    return;
                }
                Intent intent = new Intent(i(), StaffManageA.class);
                a(intent, 3);
            }
        };

        readerSupportListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                // The same gate pattern holds for the reader rows: the lock flag plus this row's
                // own option decide between the PIN prompt and opening the screen.
                if (config.isLockAccessSetting() && MerchantPreferences.getSelectAjReaderOption() == SETTING_OPTION.LOCKED) {
                    showMerchantPinDialog();
                    return;
                }
                Intent intent = new Intent(i(), ReaderSupportA.class);
                a(intent);
            }
        };

        rtuListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                if (config.isLockAccessSetting() && MerchantPreferences.getUpdateReaderOption() == SETTING_OPTION.LOCKED) {
                    showMerchantPinDialog();
                    return;
                }
                Intent intent = new Intent(i(), RTUActivity.class);
                // Passes on the flag read at view creation, so RTUActivity gets the value from
                // this screen's own starting intent.
                intent.putExtra("isRemoteUpdate", remoteUpdate);
                a(intent);
            }
        };

        rkiListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                if (config.isLockAccessSetting() && MerchantPreferences.getKeyInjectionOption() == SETTING_OPTION.LOCKED) {
                    showMerchantPinDialog();
                    return;
                }
                Intent intent = new Intent(i(), RKIActivity.class);
                a(intent);
            }
        };

        changePinListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                // The change-PIN dialog can only be reached after a correct merchant PIN has
                // cleared the lock flag.
                if (config.isLockAccessSetting()) {
                    showMerchantPinDialog();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        i());
                LayoutInflater inflater = i().getLayoutInflater();
                View outerView = inflater.inflate(R.layout.change_merchantpin_dialog, null);
                final EditText editTextOldPin = (EditText) outerView.findViewById(R.id.merchant_pin_old);
                final EditText editTextNewPin = (EditText) outerView.findViewById(R.id.merchant_pin_new);
                final EditText editTextConfirmPin = (EditText) outerView.findViewById(R.id.merchant_pin_confirm);
                InputFilter filter[] = new InputFilter[1];
                // All three fields are capped at config.fgsLimitTwo characters, each with its own
                // single-filter array. The same number fills the format argument of each hint.
                InputFilter inputFilter = new android.text.InputFilter.LengthFilter(config.fgsLimitTwo);
                filter[0] = inputFilter;
                editTextOldPin.setFilters(filter);
                InputFilter filter1[] = new InputFilter[1];
                InputFilter inputFilter1 = new android.text.InputFilter.LengthFilter(config.fgsLimitTwo);
                filter1[0] = inputFilter1;
                editTextNewPin.setFilters(filter1);
                InputFilter filter2[] = new InputFilter[1];
                InputFilter inputFilter2 = new android.text.InputFilter.LengthFilter(config.fgsLimitTwo);
                filter2[0] = inputFilter2;
                editTextConfirmPin.setFilters(filter2);
                String pHint = String.format(j().getString(R.string.merchant_pin_hint_old), new Object[] { Integer.valueOf(config.fgsLimitTwo) });
                editTextOldPin.setHint(pHint);
                String pHintNew = String.format(j().getString(R.string.merchant_pin_hint_new), new Object[] { Integer.valueOf(config.fgsLimitTwo) });
                editTextNewPin.setHint(pHintNew);
                String pHintConfirm = String.format(j().getString(R.string.merchant_pin_hint_confirm), new Object[] { Integer.valueOf(config.fgsLimitTwo) });
                editTextConfirmPin.setHint(pHintConfirm);
                builder.setView(outerView)
                        .setTitle(R.string.header_merchant_pin_change)
                        .setPositiveButton(R.string.change_btn_label, new android.content.DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int which) {
                                String oldPin = editTextOldPin.getText().toString();
                                String newPin = editTextNewPin.getText().toString();
                                String confirmPin = editTextConfirmPin.getText().toString();
                                boolean ok = true;
                                // The checks run in order and stop at the first failure, so only
                                // one alert appears: empty old PIN, wrong old length, empty new
                                // PIN, wrong new length, then mismatch with the confirmation. For
                                // example, with a limit of 4, old "1234", new "5678" and confirm
                                // "5679" reach only the mismatch alert. An empty confirmation is
                                // caught only by that last check.
                                if (oldPin.equals("")) {
                                    String message = String.format(j().getString(R.string.old_merchant_pin_error_1), new Object[] { Integer.valueOf(config.fgsLimitTwo) });
                                    PaymentUtils.showAlert(i(), "", message);
                                    ok = false;
                                } else if (oldPin.length() != config.fgsLimitTwo) {
                                    String message = String.format(j().getString(R.string.old_merchant_pin_error_2), new Object[] { Integer.valueOf(config.fgsLimitTwo) });
                                    PaymentUtils.showAlert(i(), "", message);
                                    ok = false;
                                } else if (newPin.equals("")) {
                                    String message = String.format(j().getString(R.string.new_merchant_pin_error_1), new Object[] { Integer.valueOf(config.fgsLimitTwo) });
                                    PaymentUtils.showAlert(i(), "", message);
                                    ok = false;
                                } else if (newPin.length() != config.fgsLimitTwo) {
                                    String message = String.format(j().getString(R.string.new_merchant_pin_error_2), new Object[] { Integer.valueOf(config.fgsLimitTwo) });
                                    PaymentUtils.showAlert(i(), "", message);
                                    ok = false;
                                } else if (!newPin.equals(confirmPin)) {
                                    String message = String.format(j().getString(R.string.confirm_merchant_pin_error_1), new Object[] { Integer.valueOf(config.fgsLimitTwo) });
                                    PaymentUtils.showAlert(i(), "", message);
                                    ok = false;
                                }
                                if (ok) {
                                    // Progress stays up until onReceiveChangeMerchantPin hides it.
                                    PaymentUtils.showProgress(i());
                                    HashMap params = new HashMap();
                                    // Each request carries a fresh value from config.nextNonce(),
                                    // sent as text. Its keys are DeviceNonce, NewPin and OldPin.
                                    params.put("DeviceNonce", (new StringBuilder(String.valueOf(config.nextNonce()))).toString());
                                    params.put("NewPin", editTextNewPin.getText().toString());
                                    params.put("OldPin", editTextOldPin.getText().toString());
                                    VelsafenInterface.getInstance().changeMerchantPin(i(), SettingsFragment.this, params);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        };

        refundSectionListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                // A tap on the row itself matters only while the lock flag is set and the refund
                // option is LOCKED. Any other case returns at once and leaves input to the
                // checkbox.
                if (!config.isLockAccessSetting()) {
                    return;
                }
                if (MerchantPreferences.getChangeRefundPermissionOption() == SETTING_OPTION.LOCKED) {
                    showMerchantPinDialog();
                    return;
                } else {
                    return;
                }
            }
        };

        voidSectionListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                // Same gate as the refund row, keyed on the void option.
                if (!config.isLockAccessSetting()) {
                    return;
                }
                if (MerchantPreferences.getChangeVoidPermissionOption() == SETTING_OPTION.LOCKED) {
                    showMerchantPinDialog();
                    return;
                } else {
                    return;
                }
            }
        };

        settleSectionListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                // Same gate, keyed on the settlement option.
                if (!config.isLockAccessSetting()) {
                    return;
                }
                if (MerchantPreferences.getChangeSettlementPermissionOption() == SETTING_OPTION.LOCKED) {
                    showMerchantPinDialog();
                    return;
                } else {
                    return;
                }
            }
        };

        barcodeSectionListener = new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                // Same gate, keyed on the barcode option.
                if (!config.isLockAccessSetting()) {
                    return;
                }
                if (MerchantPreferences.getBarcodeOption() == SETTING_OPTION.LOCKED) {
                    showMerchantPinDialog();
                    return;
                } else {
                    return;
                }
            }
        };
    }

    /**
     * Each listener field is set once in the constructor and attached to its view in a(inflater,
     * container).
     */
    private View.OnClickListener activateListener;
    private View.OnClickListener pinListener;
    private DialogInterface.OnClickListener dismissListener;
    private View.OnClickListener staffPinListener;
    private View.OnClickListener readerSettingsListener;
    private CompoundButton.OnCheckedChangeListener voidToggleListener;
    private CompoundButton.OnCheckedChangeListener refundToggleListener;
    private CompoundButton.OnCheckedChangeListener settleToggleListener;
    private CompoundButton.OnCheckedChangeListener barcodeToggleListener;
    private View.OnClickListener staffManageListener;
    private View.OnClickListener readerSupportListener;
    private View.OnClickListener rtuListener;
    private View.OnClickListener rkiListener;
    private View.OnClickListener changePinListener;
    private View.OnClickListener refundSectionListener;
    private View.OnClickListener voidSectionListener;
    private View.OnClickListener settleSectionListener;
    private View.OnClickListener barcodeSectionListener;

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.settingform, container, false);
        activationInfo = (ImageView) rootView.findViewById(R.id.activation_info);
        unactivatedView = (LinearLayout) rootView.findViewById(R.id.unactivated_view);
        activationCode = (EditText) rootView.findViewById(R.id.activation_code);
        activateButton = (Button) rootView.findViewById(R.id.activate_btn);
        activatedView = (LinearLayout) rootView.findViewById(R.id.activated_view);
        merchantPinSection = (LinearLayout) rootView.findViewById(R.id.merchant_pin_section);
        staffPinManageSection = (LinearLayout) rootView.findViewById(R.id.staffpin_management_section);
        generalSettings = (LinearLayout) rootView.findViewById(R.id.general_settings);
        refundSection = (LinearLayout) rootView.findViewById(R.id.refund_section);
        voidSection = (LinearLayout) rootView.findViewById(R.id.void_section);
        settleSection = (LinearLayout) rootView.findViewById(R.id.settle_section);
        barcodeSection = (LinearLayout) rootView.findViewById(R.id.barcode_section);
        refundLabel = (TextView) rootView.findViewById(R.id.refund_label);
        settleLabel = (TextView) rootView.findViewById(R.id.settle_label);
        voidLabel = (TextView) rootView.findViewById(R.id.void_label);
        voidCheckbox = (CompoundButton) rootView.findViewById(R.id.void_checkbox);
        refundCheckbox = (CompoundButton) rootView.findViewById(R.id.refund_checkbox);
        settleCheckbox = (CompoundButton) rootView.findViewById(R.id.settle_checkbox);
        barcodeCheckbox = (CompoundButton) rootView.findViewById(R.id.barcode_checkbox);
        staffSection = (LinearLayout) rootView.findViewById(R.id.staff_section);
        staffManageSection = (LinearLayout) rootView.findViewById(R.id.staff_management_section);
        staffManageLabel = (TextView) rootView.findViewById(R.id.staff_management_label);
        staffPinManageLabel = (TextView) rootView.findViewById(R.id.staffpin_management_label);
        readerSection = (LinearLayout) rootView.findViewById(R.id.reader_section);
        audioSection = (LinearLayout) rootView.findViewById(R.id.audio_section);
        bluetoothSection = (LinearLayout) rootView.findViewById(R.id.bluetooth_section);
        rkiSection = (LinearLayout) rootView.findViewById(R.id.rki_section);
        selectAudioLabel = (TextView) rootView.findViewById(R.id.select_audio_label);
        updateReaderLabel = (TextView) rootView.findViewById(R.id.update_reader_label);
        rkiLabel = (TextView) rootView.findViewById(R.id.rki_label);
        barcodeLabel = (TextView) rootView.findViewById(R.id.barcode_label);
        // audioSection opens ReaderSupportA, bluetoothSection opens RTUActivity and rkiSection
        // opens RKIActivity through the listeners below.
        audioSection.setOnClickListener(readerSupportListener);
        bluetoothSection.setOnClickListener(rtuListener);
        rkiSection.setOnClickListener(rkiListener);
        readerSection.setOnClickListener(readerSettingsListener);
        merchantSection = (LinearLayout) rootView.findViewById(R.id.merchant_section);
        merchantNameLabel = (TextView) rootView.findViewById(R.id.merchant_name_label);
        // The merchant's name opens the merchant's own settings, request code 1, whose result logs out.
        merchantNameLabel.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                if (config.isLockAccessSetting()) {
                    showMerchantPinDialog();
                    return;
                }
                a(new Intent(i(), SettingMerchantA.class), 1);
            }
        });
        merchantPinValue = (TextView) rootView.findViewById(R.id.merchant_pin);
        activateButton.setOnClickListener(activateListener);
        staffPinManageSection.setOnClickListener(staffPinListener);
        refundSection.setOnClickListener(refundSectionListener);
        voidSection.setOnClickListener(voidSectionListener);
        settleSection.setOnClickListener(settleSectionListener);
        barcodeSection.setOnClickListener(barcodeSectionListener);
        voidCheckbox.setOnCheckedChangeListener(voidToggleListener);
        refundCheckbox.setOnCheckedChangeListener(refundToggleListener);
        settleCheckbox.setOnCheckedChangeListener(settleToggleListener);
        barcodeCheckbox.setOnCheckedChangeListener(barcodeToggleListener);
        staffManageSection.setOnClickListener(staffManageListener);
        // The merchant-PIN row opens the change-PIN dialog.
        merchantPinSection.setOnClickListener(changePinListener);
        remoteUpdate = i().getIntent().getBooleanExtra("isRemoteUpdate", false);
        host = (TransactionListenerRegistry) i();
        config = new MerchantPreferences(i());
        return rootView;
    }

    @Override
    public final void a(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                public final void run() {
                    String s = (new StringBuilder())
                            .append(config.isLockAccessSetting()).toString();
                    // Already locked means there is nothing to redo. If the PIN unlocked the
                    // settings earlier, showing the page again locks them once more.
                    if (config.isLockAccessSetting()) {
                        return;
                    } else {
                        updateEnabledStates();
                        return;
                    }
                }
            }, 250L);
        }
        super.a(isVisibleToUser);
    }

    @Override
    public final void g_() {
        // Only the first call schedules refreshState, 500 ms later. The flag is cleared at once,
        // so repeated calls within that delay do not queue a second refresh.
        if (pendingRefresh) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                public final void run() {
                    refreshState();
                }
            }, 500L);
            pendingRefresh = false;
        }
        super.g_();
    }

    @Override
    public final void a(int requestCode, int resultCode, Intent data) {
        Integer.toString(requestCode);
        Integer.toString(resultCode);
        // resultCode is not checked, so any outcome of request code 1 leads to Logout.
        if (requestCode == 1) {
            VelsafenInterface.getInstance().Logout(i());
        }
        super.a(requestCode, resultCode, data);
    }

    /**
     * Shows the merchant-PIN prompt used by every LOCKED gate. Input is capped at
     * config.fgsLimitTwo characters, and only an entry of exactly that length is sent to
     * checkMerchantPin. The answer arrives in onReceiveCheckMerchantResult.
     */
    public final void showMerchantPinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(i());
        LayoutInflater inflater = i().getLayoutInflater();
        View outerView = inflater.inflate(R.layout.merchantpin_dialog, null);
        final EditText editTextPin = (EditText) outerView.findViewById(R.id.merchant_pin);
        String pHint = String.format(j().getString(R.string.merchant_pin_hint), new Object[] { Integer.valueOf(config.fgsLimitTwo) });
        editTextPin.setHint(pHint);
        InputFilter filters[] = new InputFilter[1];
        InputFilter inputFilter = new android.text.InputFilter.LengthFilter(config.fgsLimitTwo);
        filters[0] = inputFilter;
        editTextPin.setFilters(filters);
        builder.setView(outerView)
                .setTitle(R.string.header_merchant_pin)
                .setMessage(R.string.alert_merchant_pin)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        boolean isValid = true;
                        String pin = editTextPin.getText().toString();
                        (new StringBuilder())
                                .append(pin.length()).toString();
                        // The filter already blocks longer input, so this check rejects shorter
                        // entries. For example, with a limit of 6, "1234" shows the length error
                        // and nothing is sent.
                        if (pin.length() != config.fgsLimitTwo) {
                            String message = String.format(j().getString(R.string.error_merchant_pin_length), new Object[] { Integer.valueOf(config.fgsLimitTwo) });
                            PaymentUtils.showAlert(i(), j().getString(R.string.error), message);
                            isValid = false;
                        } else {
                            isValid = true;
                        }
                        if (isValid) {
                            // Progress stays up until onReceiveCheckMerchantResult hides it.
                            PaymentUtils.showProgress(i());
                            HashMap params = new HashMap();
                            // The keys here are device_nonce and merchant_pin, which differ from
                            // the keys of the change-PIN request.
                            params.put("device_nonce", String.valueOf(config.nextNonce()));
                            params.put("merchant_pin", pin);
                            VelsafenInterface.getInstance().checkMerchantPin(i(), SettingsFragment.this, params);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // The message view is looked up on the dialog returned by show(), so the adjustments apply
        // to the dialog being displayed.
        AlertDialog alertDialog = builder.show();
        TextView messageText = (TextView) alertDialog.findViewById(0x1020003);
        messageText.setGravity(0x800003);
        messageText.setTextDirection(5);
    }

    /**
     * Rebuilds config from storage. If the device is activated, it copies the stored values into
     * the checkboxes and shows or hides each row from its support flag and HIDDEN option.
     * updateEnabledStates runs whether or not the device is activated.
     */
    public final void refreshState() {
        config = new MerchantPreferences(i());
        VelsafenInterface velsafenInterface = VelsafenInterface.getInstance();
        Context context = i();
        if (velsafenInterface.isActivated(context)) {
            unactivatedView.setVisibility(View.GONE);
            merchantNameLabel.setText(config.defaultMerchantName);
            voidCheckbox.setChecked(config.voidEnabled);
            refundCheckbox.setChecked(config.refundEnabled);
            barcodeCheckbox.setChecked(config.barcodeEnabled);
            // Settlement is offered only when settlementType equals "TERMINAL", ignoring case; any
            // other value hides the row.
            if (config.settlementType.equalsIgnoreCase("TERMINAL")) {
                settleSection.setVisibility(View.VISIBLE);
                settleCheckbox.setChecked(config.settleEnabled);
            } else {
                settleSection.setVisibility(View.GONE);
            }
            if (config.voidSupported) {
                voidSection.setVisibility(View.VISIBLE);
            } else {
                voidSection.setVisibility(View.GONE);
            }
            if (config.refundSupported) {
                refundSection.setVisibility(View.VISIBLE);
            } else {
                refundSection.setVisibility(View.GONE);
            }
            if (config.barcodeSupported) {
                barcodeSection.setVisibility(View.VISIBLE);
            } else {
                barcodeSection.setVisibility(View.GONE);
            }
            (new StringBuilder()).append(isHidden(MerchantPreferences.getBarcodeOption())).toString();
            // General settings appear if at least one of void, settlement, barcode or refund is
            // both supported and not HIDDEN. For example, if void is supported but its option is
            // HIDDEN and the other three are unsupported, the whole group is hidden.
            if ((config.voidSupported && !isHidden(MerchantPreferences.getChangeVoidPermissionOption())) || (config.settlementType.equalsIgnoreCase("TERMINAL") && !isHidden(MerchantPreferences.getChangeSettlementPermissionOption())) || (config.barcodeSupported && !isHidden(MerchantPreferences.getBarcodeOption())) || (config.refundSupported && !isHidden(MerchantPreferences.getChangeRefundPermissionOption()))) {
                generalSettings.setVisibility(View.VISIBLE);
            } else {
                generalSettings.setVisibility(View.GONE);
            }
            // These checks set each row's final visibility over the support-only pass above, so a
            // supported row whose option is HIDDEN ends up GONE.
            if (config.settlementType.equalsIgnoreCase("TERMINAL") && !isHidden(MerchantPreferences.getChangeSettlementPermissionOption())) {
                settleSection.setVisibility(View.VISIBLE);
            } else {
                settleSection.setVisibility(View.GONE);
            }
            if (config.refundSupported && !isHidden(MerchantPreferences.getChangeRefundPermissionOption())) {
                refundSection.setVisibility(View.VISIBLE);
            } else {
                refundSection.setVisibility(View.GONE);
            }
            if (config.voidSupported && !isHidden(MerchantPreferences.getChangeVoidPermissionOption())) {
                voidSection.setVisibility(View.VISIBLE);
            } else {
                voidSection.setVisibility(View.GONE);
            }
            if (config.barcodeSupported && !isHidden(MerchantPreferences.getBarcodeOption())) {
                barcodeSection.setVisibility(View.VISIBLE);
            } else {
                barcodeSection.setVisibility(View.GONE);
            }
            // A parent group is hidden only when all of its child options are HIDDEN; each child
            // row then follows its own option. The reader group below works the same way with
            // three children.
            if (isHidden(MerchantPreferences.getManageStaffPinOption()) && isHidden(MerchantPreferences.getStaffManagementOption())) {
                staffSection.setVisibility(View.GONE);
            } else {
                staffSection.setVisibility(View.VISIBLE);
            }
            if (isHidden(MerchantPreferences.getManageStaffPinOption())) {
                staffPinManageSection.setVisibility(View.GONE);
            } else {
                staffPinManageSection.setVisibility(View.VISIBLE);
            }
            if (isHidden(MerchantPreferences.getStaffManagementOption())) {
                staffManageSection.setVisibility(View.GONE);
            } else {
                staffManageSection.setVisibility(View.VISIBLE);
            }
            if (isHidden(MerchantPreferences.getSelectAjReaderOption()) && isHidden(MerchantPreferences.getUpdateReaderOption()) && isHidden(MerchantPreferences.getKeyInjectionOption())) {
                readerSection.setVisibility(View.GONE);
            } else {
                readerSection.setVisibility(View.VISIBLE);
            }
            if (isHidden(MerchantPreferences.getSelectAjReaderOption())) {
                audioSection.setVisibility(View.GONE);
            } else {
                audioSection.setVisibility(View.VISIBLE);
            }
            if (isHidden(MerchantPreferences.getUpdateReaderOption())) {
                bluetoothSection.setVisibility(View.GONE);
            } else {
                bluetoothSection.setVisibility(View.VISIBLE);
            }
            if (isHidden(MerchantPreferences.getKeyInjectionOption())) {
                rkiSection.setVisibility(View.GONE);
            } else {
                rkiSection.setVisibility(View.VISIBLE);
            }
            // Only the HIDDEN case is handled here; otherwise merchantSection keeps whatever
            // visibility it already has.
            if (isHidden(MerchantPreferences.getChangeMerchantPinOption())) {
                merchantSection.setVisibility(View.GONE);
            }
        }
        updateEnabledStates();
    }

    private static boolean isLocked(SETTING_OPTION value) {
        return value == SETTING_OPTION.LOCKED;
    }

    private static boolean isHidden(SETTING_OPTION value) {
        return value == SETTING_OPTION.HIDDEN;
    }

    // Locks the settings again and disables every control whose option is locked.
    public final void updateEnabledStates() {
        // Rebuilds the options menu, then sets the static lock flag that every listener's gate
        // reads.
        i().invalidateOptionsMenu();
        MerchantPreferences.setLockAccessSetting(true);
        // Controls are only disabled here, never enabled. An item whose option is not LOCKED keeps
        // its current state, for example enabled after a PIN unlock.
        if (isLocked(MerchantPreferences.getChangeSettlementPermissionOption())) {
            settleLabel.setEnabled(false);
            settleCheckbox.setEnabled(false);
        }
        if (isLocked(MerchantPreferences.getChangeRefundPermissionOption())) {
            refundLabel.setEnabled(false);
            refundCheckbox.setEnabled(false);
        }
        if (isLocked(MerchantPreferences.getChangeVoidPermissionOption())) {
            voidLabel.setEnabled(false);
            voidCheckbox.setEnabled(false);
        }
        if (isLocked(MerchantPreferences.getBarcodeOption())) {
            barcodeLabel.setEnabled(false);
            barcodeCheckbox.setEnabled(false);
        }

        if (isLocked(MerchantPreferences.getManageStaffPinOption())) {
            staffPinManageLabel.setEnabled(false);
        }

        // The staff-management label is disabled whatever its option, matching its listener, which
        // gates on the lock flag alone.
        staffManageLabel.setEnabled(false);
        if (isLocked(MerchantPreferences.getSelectAjReaderOption())) {
            selectAudioLabel.setEnabled(false);
        }
        if (isLocked(MerchantPreferences.getUpdateReaderOption())) {
            updateReaderLabel.setEnabled(false);
        }

        if (isLocked(MerchantPreferences.getKeyInjectionOption())) {
            rkiLabel.setEnabled(false);
        }

        // Disabled in every case; onReceiveCheckMerchantResult enables it again after a correct
        // PIN.
        merchantPinValue.setEnabled(false);
    }

    /**
     * Handles the activation reply. config.activate receives two builders; when it returns false,
     * their text becomes the alert title and message. On success, progress stays up through the
     * follow-up merchant-settings request, whose callback hides it.
     */
    public final void onReceiveActivationResponse(HashMap<String, String> data) {
        (new StringBuilder("response from server = ")).append(data).toString();
        StringBuilder errorCode = new StringBuilder("");
        StringBuilder errorMessage = new StringBuilder("");
        if (config.activate(data, errorCode, errorMessage)) {
            merchantNameLabel.setText(config.defaultMerchantName);
            VelsafenInterface velsafenInterface = VelsafenInterface.getInstance();
            Context context = i();
            velsafenInterface.getMerchantSettings(context, this, String.valueOf(config.nextNonce()));
        } else {
            PaymentUtils.hideProgress();
            PaymentUtils.showAlert(i(), errorCode.toString(), errorMessage.toString());
        }
    }

    /**
     * Handles the checkMerchantPin result. "0" unlocks. "-7" reports a connection error without
     * touching the attempt count. Any other code saves the attempt count, raising it first only
     * for "-801".
     */
    public final void onReceiveCheckMerchantResult(String errorCode, String errorMessage) {
        PaymentUtils.hideProgress();
        if (errorCode.equals("0")) {
            // Correct merchant PIN: unlock the settings and enable all controls.
            i().invalidateOptionsMenu();
            MerchantPreferences.setLockAccessSetting(false);
            settleLabel.setEnabled(true);
            settleCheckbox.setEnabled(true);
            refundLabel.setEnabled(true);
            refundCheckbox.setEnabled(true);
            voidLabel.setEnabled(true);
            voidCheckbox.setEnabled(true);
            barcodeLabel.setEnabled(true);
            barcodeCheckbox.setEnabled(true);
            staffPinManageLabel.setEnabled(true);
            staffManageLabel.setEnabled(true);
            audioSection.setEnabled(true);
            selectAudioLabel.setEnabled(true);
            bluetoothSection.setEnabled(true);
            updateReaderLabel.setEnabled(true);
            rkiLabel.setEnabled(true);
            merchantPinSection.setEnabled(true);
            merchantPinValue.setEnabled(true);
            // A correct PIN resets the failed-attempt counter to 0 and saves it.
            config.currentPinEnter = 0;
            config.savePinEnter();
        } else if (errorCode.equals("-7")) {
            PaymentUtils.showAlert(i(), "", j().getString(R.string.error_connection));
        } else {
            if (errorCode.equals("-801")) {
                config.currentPinEnter++;
            }
            config.savePinEnter();
            // Once currentPinEnter reaches maxPinEnter, the application-block close dialog
            // replaces the server message. For example, with a maximum of 3, the third "-801"
            // reply in a row triggers it. Other error codes are not counted and trigger it only if
            // the count has already reached the limit.
            if (config.maxPinEnter <= config.currentPinEnter) {
                PaymentUtils.showCloseDialog(i(), "", j().getString(R.string.error_application_block));
            } else {
                PaymentUtils.showAlert(i(), "", errorMessage);
            }
        }
    }

    /**
     * Every reply other than "-7", including success, shows the server's errorMessage as it is.
     */
    public final void onReceiveChangeMerchantPin(String errorCode, String errorMessage) {
        PaymentUtils.hideProgress();
        if (errorCode.equals("-7")) {
            PaymentUtils.showAlert(i(), "", j().getString(R.string.error_connection));
            return;
        } else {
            PaymentUtils.showAlert(i(), "", errorMessage);
            return;
        }
    }

    /**
     * An SSL failure hides progress and ends in a close dialog whose text comes from
     * getSslErrorMessage for that sslError. onReceiveVerifyServerResponse does the same.
     */
    public final void onReceiveSSLError(int sslError) {
        PaymentUtils.hideProgress();
        PaymentUtils.showCloseDialog(i(), "", PaymentUtils.getSslErrorMessage(i(), sslError));
    }

    public final void onReceiveVerifyServerResponse(int sslError) {
        PaymentUtils.hideProgress();
        PaymentUtils.showCloseDialog(i(), "", PaymentUtils.getSslErrorMessage(i(), sslError));
    }

    /**
     * The callbacks below with empty bodies ignore replies of their kind on this screen.
     */
    public final void onReceiveChangeUserPin(String errorCode, String errorMessage) {
    }

    public final void onReceiveCheckAutoSettlement(HashMap<String, String> data) {
    }

    public final void onReceiveCreateDevice(String errorCode, String errorMessage) {
    }

    public final void onReceiveCreateUser(String errorCode, String errorMessage, String userId, String userPin) {
    }

    public final void onReceiveDeviceDetail(String deviceId, String merchantId, DeviceInfo device) {
    }

    public final void onReceiveDeviceList(String pageNumber,
                                          String totalPage,
                                          ArrayList<DeviceInfo> devices) {
    }

    public final void onReceiveEditDevice(String errorCode, String errorMessage) {
    }

    public final void onReceiveEditUser(String errorCode, String errorMessage) {
    }

    public final void onReceiveFGSLoginServerResponse(Boolean response) {
    }

    public final void onReceiveLinkedUserList(String pageNumber,
                                              String totalPage,
                                              ArrayList<String> userList) {
    }

    public final void onReceiveLoginServerResponse(int sslError) {
    }

    /**
     * Runs after activation. On "0", the received settings are stored in config and host is
     * refreshed. Progress is then hidden and the activate_success dialog is shown with
     * dismissListener, which hides the unactivated panel.
     */
    public final void onReceiveGetMerchantSettings(String errorCode,
                                                   String errorMessage,
                                                   MerchantSettings settings) {
        if (errorCode.equals("0")) {
            config.updateFromSettings(settings);
            host.refresh();
        }
        PaymentUtils.hideProgress();
        PaymentUtils.showAlertDialogWithCancel(i(), "", j().getString(R.string.activate_success), null, dismissListener, null, j().getString(R.string.ok));
    }

    public final void onReceiveResendUserPin(String errorCode, String errorMessage) {
    }

    public final void onReceiveUserDetail(String userId, String userPin, UserInfo user) {
    }

    public final void onReceiveUserList(String pageNumber,
                                        String totalPage,
                                        ArrayList<UserInfo> userList) {
    }

    /**
     * Hides progress and shows the device-block alert; the sslError value does not change the
     * message.
     */
    public final void onReceiveDeviceBlock(int sslError) {
        PaymentUtils.hideProgress();
        PaymentUtils.showAlert(i(), "", i().getResources().getString(R.string.alert_activation_device_block));
    }

    public final void onReceiveUpdateOSVersionResult(String errorCode, String errorMessage) {
    }
}
