// Stand-in for the camera barcode scanner view (outside library and a device; not served): a frame for
// the app's overlay views with no camera behind it. While subscribed it looks every config.h ms for
// the barcode a run has put in front of the "camera" with scan(), shows its bounds on the overlay and
// emits it once.
package com.bobekos.bobek.scanner;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.f.a.a_2;

import io.a.Observable;
import io.a.b.b;
import io.a.d.e;

public class BarcodeView extends FrameLayout {
    private static a_2 next;
    /** overlay shown the bounds of a found code */
    public com.bobekos.bobek.scanner.a.a_2 b_3;
    private final Config config = new Config();

    public BarcodeView(Context context) {
        super(context);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts a barcode in front of the camera: the next look of a subscribed scanner finds it. */
    public static synchronized void scan(int format, String rawValue) {
        next = new a_2(format, rawValue);
    }

    private static synchronized a_2 take() {
        a_2 barcode = next;
        next = null;
        return barcode;
    }

    public Config getConfig() {
        return config;
    }

    /** found barcodes (com.google.android.gms.f.a.a_2) */
    public Observable getObservable() {
        return new Observable() {
            @Override
            public b a(final e onNext, e onError) {
                final Handler handler = new Handler(Looper.getMainLooper());
                Runnable look = new Runnable() {
                    @Override
                    public void run() {
                        a_2 barcode = take();
                        if (barcode == null) {
                            handler.postDelayed(this, config.h);
                            return;
                        }
                        if (b_3 != null)
                            b_3.a(new Rect(getWidth() / 4, getHeight() / 4, getWidth() * 3 / 4, getHeight() * 3 / 4));
                        onNext.a(barcode);
                    }
                };
                handler.post(look);
                return () -> handler.removeCallbacks(look);
            }
        };
    }

    /** scanner settings; the stand-in uses h, the rest are camera settings it has no camera for */
    public static class Config {
        public boolean b;
        public boolean g;
        public boolean a_5;
        /** ms between looks */
        public long h;
        /** rotation */
        public int d;
    }
}
