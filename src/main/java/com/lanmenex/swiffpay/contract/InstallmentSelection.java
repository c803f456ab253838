/*
 * Contract for reading the chosen installment plan and schedule as text.
 */
package com.lanmenex.swiffpay.contract;

public interface InstallmentSelection {
    String getPlanSelection();

    String getScheduleSelection();
}
