/*
 * Outlines one rectangle with a red stroke: each call to a(Rect) replaces the stored rectangle and
 * requests a redraw, and onDraw then paints it.
 */
package com.lanmenex.swiffpay.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

public final class RectOverlayView extends View implements com.bobekos.bobek.scanner.a.a_2 {
	private Rect mRect = new Rect();
	private Paint mBorderPaint;

	public RectOverlayView(Context context) {
		super(context);

		// Need this to ensure that onDraw() is called
		setWillNotDraw(false);
		
		mBorderPaint = new Paint();
		mBorderPaint.setColor(Color.RED);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		// The stroke width is 3 dp converted to pixels, for example 6 px on a display with density
		// 2.
		mBorderPaint.setStrokeWidth(TypedValue.
				applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
						context.getResources().getDisplayMetrics()));
	}

	@Override
	public final void a(Rect r) {
		mRect = r;
		invalidate();
	}

	@Override
    protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// a(Rect) can store null, which leaves the view blank.
		if (mRect != null) canvas.drawRect(mRect, mBorderPaint);
	}
}
