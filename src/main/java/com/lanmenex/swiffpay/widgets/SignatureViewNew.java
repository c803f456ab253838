package com.lanmenex.swiffpay.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.lanmenex.swiffpay.contract.Refreshable;

/**
 * Signature pad: finger strokes are added to path and drawn in black on a transparent background.
 * Each finished stroke calls the draw listener's refresh(). Resetting path and invalidating
 * clears the pad.
 */
public final class SignatureViewNew extends View {
	public Path path = new Path();
	private final Paint paint = new Paint();
	private Refreshable drawListener;

	public SignatureViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				context.getResources().getDisplayMetrics()));
	}

	public final void setDrawListener(Refreshable listener) {
		this.drawListener = listener;
	}

	/** The strokes as drawn on the view, at the view's size. */
	public final Bitmap getBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getHistorySize(); i++) {
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				if (drawListener != null) {
					drawListener.refresh();
				}
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}
}
