package com.lanmenex.swiffpay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.SS;
import com.lanmenex.swiffpay.adapters.LabelDbHelper;
import com.lanmenex.swiffpay.adapters.ServerConfig;
import com.velsafen.gateway.GatewayServer;
import com.velsafen.sdk.SdkTestSupport;
import com.velsafen.sdk.Vellero;
import com.vellero.auth.FGInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the program as a user would under Robolectric: the gateway stand-in on this machine, SS
 * launched as the launcher launches it (the Application first), its start-up against the gateway.
 * SS stops at the developer-ID check, as written; behindLicenceCheck() then puts the state that a
 * passed check leaves and hands SS the login result it would have had, so SS goes on to Main.
 */
public final class AppRun {

    public static GatewayServer gateway;
    public static ActivityController<SS> ss;

    /** Launches SS and lets start-up run until it shows its message (the licence check's refusal). */
    public static SS launch() throws Exception {
        gateway = GatewayServer.start(0, 0);
        gateway.writeAppSettings(Environment.getExternalStorageDirectory());
        SdkTestSupport.freshSdk();   // the SDK's singletons outlive a test: each launch starts them anew
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0f3c9b7d2e41");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ss = Robolectric.buildActivity(SS.class, launcher).setup();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "SS's start-up message");
        return ss.get();
    }

    /**
     * The state a passed developer-ID check leaves (the SDK's initialized flag, developer id and
     * provider), then SS's login callback with the result a passed check gives. Returns Main as SS
     * starts it.
     */
    public static Main behindLicenceCheck() throws Exception {
        SS activity = ss.get();
        ShadowDialog.getLatestDialog().dismiss();
        SdkTestSupport.passLicenceCheck(ServerConfig.instance.firstKey, ServerConfig.instance.realm);
        java.lang.reflect.Field failed = SS.class.getDeclaredField("loginFailed");
        failed.setAccessible(true);
        failed.set(activity, false);
        activity.onReceiveLoginServerResponse(0);
        return (Main) next(activity, Main.class);
    }

    /**
     * The state a passed FGS (auth library) licence check leaves, on top of behindLicenceCheck: the
     * library initialised and activated with the device key its session would load (staff PINs
     * then pass the local check), SS told so by its callback, and the given staff members linked
     * with this device (their names in the staff list).
     */
    public static void behindFgsCheck(String... staff) {
        FGInterface.getInstance().registerListener(Vellero.getInstance());
        com.vellero.config.AppConstants.activated = true;
        com.vellero.config.AppConstants.aesKey = "5a1e0f3c9b7d2e41";
        ss.get().onReceiveFGSLoginServerResponse(true);
        for (String name : staff)
            new LabelDbHelper(RuntimeEnvironment.getApplication()).insertLabel(name);
    }

    /** Builds the activity that `from` started last, as the system would, and runs it to resumed. */
    public static Activity next(Activity from, Class<? extends Activity> type) {
        until(() -> peek(from, type) != null, type.getSimpleName() + " started");
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent peek(Activity from, Class<?> type) {
        Intent i = shadowOf(from).peekNextStartedActivity();
        return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()) ? i : null;
    }

    /** Lets the screen settle: the main looper runs half a second of its clock. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper (and its clock) while background work goes on, until the condition holds. */
    public static void until(BooleanSupplier condition, String what) {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out waiting for " + what);
    }

    /** The texts a user sees: the activity's visible views, then a showing dialog's. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing())
            collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Draws the activity's window (needs @GraphicsMode(NATIVE)) into a PNG. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            Canvas c = new Canvas(b);
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
