/*
 * Payment screen for installment transactions. After loading, it fills the schedule spinner, and
 * also the plan spinner when plans are supported. It then validates the amount, the references and
 * the selections before paying. In card mode without a per-transaction PIN, it submits directly;
 * otherwise it opens a PIN prompt, whose result comes back through a(). It also stores itself on
 * the controller and adds installment months and plan to the receipt intent.
 */
package com.lanmenex.swiffpay.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.adapters.AppConstants.DialogIntent;
import com.lanmenex.swiffpay.contract.InstallmentSelection;
import com.lanmenex.swiffpay.settings.MerchantPreferences;

import java.util.HashMap;
import java.util.List;

public final class InstallmentScreen extends PaymentFragment implements InstallmentSelection {
    private LinearLayout installmentSection;
    private LinearLayout planSection;
    private LinearLayout scheduleSection;
    private Spinner planSpinner;
    private Spinner scheduleSpinner;

    @Override
    protected final void onViewReady(View view) {
        installmentSection = view.findViewById(R.id.installment_section);
        scheduleSection = view.findViewById(R.id.schedule_section);
        planSection = view.findViewById(R.id.plan_section);
        scheduleSpinner = view.findViewById(R.id.schedule_spinner);
        planSpinner = view.findViewById(R.id.plan_spinner);
    }

    @Override
    protected final void routeToPayment() {
        if (PaymentUtils.isCardMode() && !MerchantPreferences.isPinPerTransactionSupported()) {
            submitTransaction();
        } else {
            openPinPrompt();
        }
    }

    @Override
    protected final void ensureHandler() {
        if (this.uiHandler == null) {
            this.uiHandler = new Handler();
        }
        this.command = "installment";
        installmentSection.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onLoadingChanged(boolean loading) {
        setupReferenceFields();
        populateSpinner(scheduleSpinner, MerchantPreferences.getScheduleList());
        // The plan section is shown only when plans are supported; otherwise the plan spinner gets
        // no adapter.
        if (MerchantPreferences.isPlanSupported()) {
            populateSpinner(planSpinner, MerchantPreferences.getPlanList());
            planSection.setVisibility(View.VISIBLE);
        }
        // The controller now holds this screen, through which getPlanSelection and
        // getScheduleSelection can be read.
        controller.installmentHelper = this;
        continueButton.setText(getContext().getString(R.string.reader_detected_install));
        if (MerchantPreferences.isMultiMerchantSupported()) {
            openMerchantList();
        }
    }

    @Override
    protected final void validateAndPay() {
        if (amount.equals("")) {
            PaymentUtils.showAlert(getActivity(), getActivity().getResources().getString(R.string.header_enter_amount), getActivity().getResources().getString(R.string.alert_amount_msg));
        } else if (!areRequiredRefsFilled()) {
            PaymentUtils.showAlert(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.error_ref_required_field));
        } else if ((scheduleSpinner.getSelectedItemPosition() == -1 ? 0 : 1) == 0) {
            PaymentUtils.showAlert(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.error_schedule_empty));
        } else if (!((MerchantPreferences.isPlanSupported() && planSpinner.getSelectedItemPosition() == -1) == false)) {
            PaymentUtils.showAlert(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.error_plan_empty));
        } else {
            routeToPayment();
        }
    }

    private void populateSpinner(Spinner spinner, List<String> items) {
        items.toString();
        // The closed spinner uses the screen's own item layout, and the open list uses the
        // platform dropdown layout.
        ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), R.layout.installment_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    @Override
    protected final Intent buildReceiptIntent(HashMap<String, String> fields, Class target) {
        Intent intent = super.buildReceiptIntent(fields, target);
        intent.putExtra("installment_months", fields.get("installment_months"));
        intent.putExtra("installment_plan", fields.get("installment_plan"));
        return intent;
    }

    @Override
    public final void a(int requestCode, int resultCode, Intent data) {
        switch (DialogIntent.values()[requestCode]) {
            case pin_dialog_intent:
                if (resultCode == Activity.RESULT_OK) {
                    staffPin = data.getStringExtra("staff_pin");
                    submitTransaction();
                    return;
                }
                return;
            case none:
                return;
            case result_dialog_intent:
                if (resultCode == Activity.RESULT_OK) {
                    this.uiHandler.post(this.refreshRunnable);
                    return;
                }
                return;
            case merchant_list_intent:
                if (resultCode == Activity.RESULT_OK) {
                    merchantNameView.setText(data.getStringExtra("selected_merchant_name"));
                    return;
                }
                return;
            default:
                super.a(requestCode, resultCode, data);
                return;
        }
    }

    @Override
    public final String getPlanSelection() {
        return planSpinner.getSelectedItem().toString();
    }

    @Override
    public final String getScheduleSelection() {
        return scheduleSpinner.getSelectedItem().toString();
    }
}
