package com.lanmenex.swiffpay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.activity.ActivationViewA;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.SS;
import com.lanmenex.swiffpay.activity.Staffpinform;
import com.lanmenex.swiffpay.adapters.LabelDbHelper;
import com.lanmenex.swiffpay.adapters.ServerConfig;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.vellero.auth.AccountManager;
import com.vellero.auth.FGAccount;
import com.vellero.auth.FGAccountList;
import com.vellero.auth.crypto.CryptoHelper;
import com.velsafen.gateway.GatewayServer;
import com.velsafen.sdk.FGSInitializationTask;
import com.velsafen.sdk.SdkTestSupport;
import com.velsafen.sdk.Vellero;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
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
        return launch(null);
    }

    /** Launches SS with the intent another app starts it with (null: the launcher's), as launch() does. */
    public static SS launch(Intent caller) throws Exception {
        until(AppRun::lastRunEnded, "the last run's background work to end");   // a new process starts after the old one
        SdkTestSupport.freshSdk();                      // a test's launch starts anew, as a new process would
        MerchantPreferences.appContext = null;
        for (Field f : com.vellero.config.AppConstants.class.getFields())
            if (!Modifier.isFinal(f.getModifiers()))
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
        Field accounts = FGAccountList.class.getDeclaredField("instance");
        accounts.setAccessible(true);
        accounts.set(null, null);
        gateway = GatewayServer.start(0, 0);
        ServerConfig.instance = new ServerConfig();     // the start-up values SS hands to the SDK, at the stand-in
        ServerConfig.instance.transactionUrl = gateway.url();
        ServerConfig.instance.publicKeyModulus = gateway.modulusHex();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();     // none of the last run's starts are pending
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0f3c9b7d2e41");
        Intent launcher = caller != null ? caller : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ss = Robolectric.buildActivity(SS.class, launcher).setup();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "SS's start-up message");
        return ss.get();
    }

    /**
     * The last run's process has ended: none of its AsyncTasks runs (SS's auto-settlement check
     * posts a second after start-up, and no screen waits for it) and the main looper has run their
     * answers, which may start more. One still running would make the next run's SDK settings anew
     * on the last run's storage (an activated device), or answer into the next run.
     */
    private static boolean lastRunEnded() {
        return shadowOf(Looper.getMainLooper()).isIdle()
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle();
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
        new FGSInitializationTask(activity, null).execute();   // what the SDK starts after a passed check; refused by FGNative
        return (Main) next(activity, Main.class);
    }

    /**
     * The state that a passed auth-library credential check (FGNative) and auth activation leave:
     * the server key and account registration address, which point at the gateway stand-in, the
     * device's key (which the auth server, here the stand-in, also holds) and its main account; and
     * the init's report that SS takes.
     */
    public static void behindAuthCheck() {
        com.vellero.config.AppConstants.publicPem = gateway.authPublicPem();
        com.vellero.config.AppConstants.publicKey = CryptoHelper.getInstance().decodePublicKey(gateway.authPublicPem());
        com.vellero.config.AppConstants.addAccountUrl = gateway.url() + "fgs/AddAccount";
        com.vellero.config.AppConstants.aesKey = CryptoHelper.randomCode(16);
        gateway.authActivated(udid(), com.vellero.config.AppConstants.aesKey);
        com.vellero.config.AppConstants.token = "T0KEN000";
        com.vellero.config.AppConstants.activated = true;
        AccountManager.getInstance().addAccount(new FGAccount("MAIN_ACCOUNT", "-"));
        Vellero.getInstance().initSucceeded();   // the passed init's report: SS learns the auth session runs
    }

    /** Staff Ann Lee linked with this device, as Staff management leaves her: in Staffpinform's list and at the gateway. */
    public static void annLinked(Activity activity) {
        new LabelDbHelper(activity).insertLabel("Ann Lee");
        gateway.link("Ann", udid());
    }

    static String udid() {
        return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Behind the licence check, the Card screen's ActivationViewA takes the gateway's merchant
     * code, as a merchant activates a new device; its result goes back to Main. Returns Main.
     */
    public static Main activated() throws Exception {
        launch();
        Main main = behindLicenceCheck();
        ActivationViewA a = (ActivationViewA) next(main, ActivationViewA.class);
        ((EditText) a.findViewById(R.id.activation_code)).setText("MRCH1001");
        a.findViewById(R.id.activate_button).performClick();
        until(() -> texts(a).contains(a.getString(R.string.activate_success)), "the device activated");
        press(AlertDialog.BUTTON_POSITIVE);
        result(main, a);
        return main;
    }

    /** Ann Lee's PIN (2468), or the keys given, on the staff PIN screen that `caller` opened; its answer goes back to `caller`. */
    public static void staffPin(Activity caller, int... keys) {
        Activity pin = next(caller, Staffpinform.class);
        until(() -> ((Spinner) pin.findViewById(R.id.staff_spinner)).getSelectedItemPosition() >= 0, "the staff list");
        for (int key : keys.length > 0 ? keys : new int[]{R.id.num_two, R.id.num_four, R.id.num_six, R.id.num_eight})
            pin.findViewById(key).performClick();
        until(pin::isFinishing, "the PIN checked");
        result(caller, pin);
    }

    /** Hands back the result that `child` finished with to `parent`, which started it for a result. */
    public static void result(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, _NEGATIVE) of the alert dialog showing last. */
    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /**
     * Builds the activity of this type that `from` started last, as the system would, and runs it
     * to resumed; the other starts up to it are passed over.
     */
    public static Activity next(Activity from, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                    found[0] = i;
            return found[0] != null;
        }, type.getSimpleName() + " started");
        return Robolectric.buildActivity(type, found[0]).setup().get();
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

    /** Export from Main's menu, as the action bar prepares it to open: the CSV that the share hands on, as text. */
    public static String exported(Main main) throws Exception {
        main.invalidateOptionsMenu();
        settle();
        if (!shadowOf(main).getOptionsMenu().findItem(R.id.export).isVisible()) throw new AssertionError("Export not offered");
        shadowOf(main).clickMenuItem(R.id.export);
        Intent share = shadowOf(main).getNextStartedActivity();
        if (!Intent.ACTION_SEND.equals(share.getAction())) throw new AssertionError("no share: " + share);
        Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        return new String(Files.readAllBytes(new File(main.getFilesDir(), csv.getLastPathSegment()).toPath()), "UTF-8");
    }

    /** The view of that id that the user sees (screens of Main's other sections keep theirs hidden). */
    public static View shown(Activity a, int id) {
        ArrayDeque<View> q = new ArrayDeque<>(List.of(a.getWindow().getDecorView()));
        while (!q.isEmpty()) {
            View v = q.poll();
            if (v.getId() == id && v.isShown()) return v;
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) q.add(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no " + a.getResources().getResourceEntryName(id) + " shown");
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
