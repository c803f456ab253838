/*
 * TextView that shows one time slot and keeps its start and end times next to its text. The
 * constructor gives header items a bold face and their own color. setVals copies the text and
 * times from either a TimeSlot or another item. setOutOfBounds changes the text color when the
 * flag flips.
 */
package com.lanmenex.swiffpay.dateslider;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

public final class TimeSlotView extends TextView implements TimeSlotItem {
    protected long endTime;
    protected boolean outOfBounds = false;
    protected long startTime;

    /**
     * Text size is fixed in dip units. Header items return early, so they keep their own color
     * instead of the non-header color set below.
     */
    public TimeSlotView(Context context, boolean header) {
        super(context);
        setGravity(17);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0f);
        if (header) {
            setTypeface(Typeface.DEFAULT_BOLD);
            setTextColor(-13421773);
            return;
        }
        setTextColor(-10066330);
    }

    @Override
    public final void setVals(TimeSlot slot) {
        setText(slot.text);
        this.startTime = slot.startTime;
        this.endTime = slot.endTime;
    }

    @Override
    public final void setVals(TimeSlotItem slot) {
        setText(slot.getTimeText());
        this.startTime = slot.getStartTime();
        this.endTime = slot.getEndTime();
    }

    @Override
    public final long getStartTime() {
        return this.startTime;
    }

    @Override
    public final long getEndTime() {
        return this.endTime;
    }

    @Override
    public final String getTimeText() {
        return getText().toString();
    }

    @Override
    public final boolean isOutOfBounds() {
        return this.outOfBounds;
    }

    @Override
    public final void setOutOfBounds(boolean outOfBounds) {
        // The color changes only on a transition, so setting the same value twice leaves the color
        // alone. Clearing the flag restores the color the constructor gives non-header items.
        if (outOfBounds && !this.outOfBounds) {
            setTextColor(1147561574);
        } else if (!outOfBounds && this.outOfBounds) {
            setTextColor(-10066330);
        }
        this.outOfBounds = outOfBounds;
    }
}
