/*
 * Contract for a slide view: its time range, its text, an out-of-bounds flag, and copying values
 * from a TimeSlot or from another item.
 */
package com.lanmenex.swiffpay.dateslider;

public interface TimeSlotItem {
    long getEndTime();

    long getStartTime();

    String getTimeText();

    boolean isOutOfBounds();

    void setOutOfBounds(boolean outOfBounds);

    void setVals(TimeSlot timeSlot);

    void setVals(TimeSlotItem timeSlotItem);
}
