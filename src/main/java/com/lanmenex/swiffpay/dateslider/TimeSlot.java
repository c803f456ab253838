/*
 * Plain holder for one slide: its start time, end time and display text.
 */
package com.lanmenex.swiffpay.dateslider;

public final class TimeSlot {
    public long endTime;
    public long startTime;
    public CharSequence text;
}
