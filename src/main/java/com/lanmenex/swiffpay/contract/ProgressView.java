/*
 * Contract for switching a loading state and the enabled state of two buttons.
 */
package com.lanmenex.swiffpay.contract;

public interface ProgressView {
    void setButtonsEnabled(boolean first, boolean second);

    void setLoading(boolean loading);
}
