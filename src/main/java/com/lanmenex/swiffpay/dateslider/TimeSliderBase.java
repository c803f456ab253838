package com.lanmenex.swiffpay.dateslider;

import java.util.Calendar;

/**
 * Base for slide sources. Subclasses build the slide for a time and report the current one, and position holds
 * the index set by setPosition.
 */
public abstract class TimeSliderBase {
    int endIndex;
    protected int position;
    int startIndex;

    public final TimeSlot getSlideForTime(long time) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        return createSlide(date);
    }

    public final void setPosition(int slideIndex) {
        this.position = slideIndex;
    }

    public abstract TimeSlot getCurrentSlide();

    protected abstract TimeSlot createSlide(Calendar date);
}
