/*
 * Single-method contract for objects that can be asked to refresh.
 */
package com.lanmenex.swiffpay.contract;

public interface Refreshable {
    void refresh();
}
