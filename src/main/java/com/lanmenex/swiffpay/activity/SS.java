/*
 * Startup screen that brings up the payment SDK, gates the app on permissions, device state and
 * the merchant's location rules, then opens Main and relays its payment result. onStart shows a
 * blinking initializing message and, on Android M and later, chains the phone-state (105) and
 * audio (106) permission requests before initializeSdk; older versions initialize at once. The
 * SDK's login reply either stops with an alert or, for FGS-activated devices, fetches
 * auto-settlement status and merchant settings, whose location option may add a location
 * permission request (107) and a location-services check. The successful paths end in
 * checkDeviceAndProceed, which after a short delay rejects rooted devices or ones whose PIN
 * attempt count has reached its maximum, and otherwise starts Main once. When Main returns,
 * onActivityResult copies its result extras into this activity's result and finishes.
 */
package com.lanmenex.swiffpay.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.permission.PermissionRequester;
import com.lanmenex.swiffpay.settings.MenuResources;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.adapters.ServerConfig;
import com.velsafen.sdk.CheckAutoSettlementInterfaceListener;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.InitializeDeveloperInterfaceListener;
import com.velsafen.sdk.MerchantSettings;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Called before anything else on startup and activated to give SDK a chance to cold start
 */
public class SS extends Activity
        implements CheckAutoSettlementInterfaceListener, InitializeDeveloperInterfaceListener, VerifyServerInterfaceListener {
    /**
     * Shared ServerConfig singleton that supplies the keys, realm, URLs and key modulus passed to
     * the SDK in initializeSdk.
     */
    private ServerConfig developerConfig;
    /**
     * Rebuilt on each onStart. It holds the merchant id, the nonce source and the PIN attempt
     * counters that are read later in the flow.
     */
    MerchantPreferences appState;
    /**
     * Set only when the SDK login reply is non-zero. From then on checkDeviceAndProceed never
     * launches Main, so the error alert stays the final state.
     */
    private boolean loginFailed = false;
    /**
     * Set right after Main is started, so a second checkDeviceAndProceed run does not start it
     * again.
     */
    private boolean mainLaunched = false;
    /**
     * True when the merchant's location option is OPTIONAL. In onRequestPermissionsResult it
     * decides whether a denied location permission still lets startup continue or finishes the
     * activity.
     */
    private boolean locationOptional = false;

    /**
     * Created only on Android M and later in onStart. Every use of it is reached only on those
     * versions.
     */
    private PermissionRequester permissionHelper;

    /**
     * Delay in milliseconds before checkDeviceAndProceed runs its checks and launches Main.
     */
    private final int delayMs = 100;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the brought-to-front check, so it is active even for an
        // instance that finishes at once.
        Fabric.with(this, new Crashlytics.Builder().core(
                new CrashlyticsCore.Builder().disabled(false).build()
        ).build());

        // If this activity was only brought to the front of an existing task, close it
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Calling finish() in onCreate makes Android destroy the activity without running
            // onStart, so no second SDK startup begins.
            finish();
            return;
        }

        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.initialize);
    }

    @Override
    protected void onStart() {
        super.onStart();

        appState = new MerchantPreferences(this);
        // The config singleton is created only the first time; later starts reuse the same
        // instance.
        if (ServerConfig.instance == null)
            ServerConfig.instance = new ServerConfig();
        developerConfig = ServerConfig.instance;

        // Needs the layout set in onCreate, because it looks up the bodyMessage view.
        showInitializingMessage();

        // Allow network and disk access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Load the merchant's logo
        MenuResources res = new MenuResources(this);
        // The bitmap goes into a static field of MenuResources, so it is shared rather than held
        // by this activity.
        MenuResources.logo = res.loadBitmap(MenuResources.logoNormal);

        // Runtime permissions exist only from Android M; on earlier versions they are granted at
        // install, so the SDK starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionHelper = new PermissionRequester(this);
            // If requestPermission returns false, startup continues only from
            // onRequestPermissionsResult with request code 105.
            if (permissionHelper.requestPermission(Manifest.permission.READ_PHONE_STATE, 105))
                checkAudioPermission();
        } else {
            initializeSdk();
        }
    }

    /**
     * callback from logging in to FGS
     */
    @Override
    public void onReceiveFGSLoginServerResponse(Boolean sessionActive) {
        // Stored in a static field for other code to read; startup here does not wait on this
        // reply.
        AppConstants.sessionActive = sessionActive;
    }

    private Runnable showMessageTask = new Runnable() {
        @Override
        public final void run() {
            showInitializingMessage();
        }
    };

    /***
     * Called with the merchant settings received from the server
     * @param aString    if "0", then merchant setting requests were successful
     * @param s1
     * @param merchantSettings
     */
    @Override
    public void onReceiveGetMerchantSettings(String transResCode, String transMessage, MerchantSettings merchantSettings) {

        new StringBuilder("onReceiveGetMerchantSettings=").append(VelsafenInterface.getInstance().getLocationOption(this));
        if (null != merchantSettings)
            merchantSettings.toString();
        // Only a "0" result code applies the settings and checks location; any other code skips
        // straight to the device check. A null code would throw here.
        if (transResCode.equals("0")) {
            appState.updateFromSettings(merchantSettings);


            // A location option other than MANDATORY or OPTIONAL adds no location step.
            if (VelsafenInterface.getInstance().getLocationOption(this) == MerchantSettings.OPTION.MANDATORY ||
                    VelsafenInterface.getInstance().getLocationOption(this) == MerchantSettings.OPTION.OPTIONAL) {

                if (VelsafenInterface.getInstance().getLocationOption(this) == MerchantSettings.OPTION.OPTIONAL)
                    locationOptional = true;
                else
                    locationOptional = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Startup pauses here. onRequestPermissionsResult with code 107 resumes it
                        // through checkLocationServices(true), or finishes the activity if the
                        // permission is denied and location is mandatory.
                        permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 107);
                        return;
                    }
                }
                // Mandatory: checkLocationServices proceeds on its own when a provider is on; if
                // both providers are off, the dialog shows and startup stops here. Optional: the
                // dialog may show, and startup goes on below either way.
                if (!locationOptional) {
                    checkLocationServices(true);
                    return;
                }
                checkLocationServices(false);
            }
        }
        checkDeviceAndProceed();
    }

    @Override
    public void onReceiveLoginServerResponse(int response) {
        // Zero means the SDK started. Any other value stops startup with an alert, and network
        // availability picks the message.
        if (response == 0) {
            if (VelsafenInterface.getInstance().isActivatedWithFGS(this)) {
                // request the auto-settlement status and the merchant settings from the FGS
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("mid", appState.merchantId);
                parameters.put("device_id", VelsafenInterface.getInstance().getDeviceId(SS.this));
                parameters.put("random_no", String.valueOf(PaymentUtils.generateRandomNumber()));
                // Only the merchant-settings reply continues startup; onReceiveCheckAutoSettlement
                // just stores its result.
                VelsafenInterface.getInstance().CheckAutoSettlement(SS.this, SS.this,
                        parameters, this);
                VelsafenInterface.getInstance().getMerchantSettings(this, this, String.valueOf(appState.nextNonce()));
            } else {
                // Devices not activated with FGS skip the settings and location steps.
                checkDeviceAndProceed();
            }
        } else {
            // Set before the alert, so no later checkDeviceAndProceed run opens Main behind it.
            loginFailed = true;
            if (!VelsafenInterface.getInstance().isNetworkAvailable(this)) {
                PaymentUtils.showAlert(this, "", getResources().getString(R.string.error_no_internet));
            } else {
                PaymentUtils.showAlert(this, "", getResources().getString(R.string.error_initialize_sdk));
            }
        }
    }

    private void checkDeviceAndProceed() {
        // The checks run delayMs later on this Handler's looper. The two calls below therefore run
        // first, and the PIN counters are read after loadPreferences.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The branches are exclusive: a rooted device or a blocked app shows an alert and
                // never reaches Main.
                if (VelsafenInterface.getInstance().isDeviceRooted()) {
                    PaymentUtils.showAlert(SS.this, "", getResources().getString(R.string.error_rooted_device));
                } else if (appState.maxPinEnter <= appState.currentPinEnter) {
                    PaymentUtils.showAlert(SS.this, "", getResources().getString(R.string.error_application_block));
                } else if (loginFailed || mainLaunched) {
                    // will show login failed dialog, or Main runs already (a kept login reply
                    // answered before the server's), so do nothing here
                } else {
                    Intent i = new Intent(SS.this, Main.class);
                    Intent intent = getIntent();
                    // A non-empty "source" extra marks a launch by another app, so all caller
                    // extras go on to Main and interAppMode is set. Otherwise the static flag is
                    // reset so an earlier value does not linger.
                    if (!TextUtils.isEmpty(intent.getStringExtra("source"))) {
                        i.putExtras(intent.getExtras());
                        AppConstants.interAppMode = true;
                    } else {
                        AppConstants.interAppMode = false;
                    }
                    // Started for a result so onActivityResult can relay Main's outcome; the
                    // request code 1 is not checked there.
                    startActivityForResult(i, 1);
                    mainLaunched = true;
                }
            }
        }, delayMs);

        MerchantPreferences.ensureSupportedReader();
        appState.loadPreferences();
    }

    /**
     * Makes the body text visible with the initializing text and the blink animation. It looks the
     * view up on each call, so it works only after setContentView.
     */
    private void showInitializingMessage() {
        ((TextView) findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.bodyMessage)).setText(getResources().getString(R.string.msg_initializing));
        ((TextView) findViewById(R.id.bodyMessage)).setAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
    }

    @Override
    public void onReceiveCheckAutoSettlement(String result) {

        // Only stores the result; startup does not wait on this reply.
        MerchantPreferences.setAutoSettlement(result);
    }

    @Override
    public void onReceiveUpdateOSVersionResult(String arg0, String arg1) {
    }

    private void initializeSdk() {
        // SQLCipher's native libraries must be loaded before any encrypted database is opened, so
        // this runs before DBModel and the SDK start.
        SQLiteDatabase.loadLibs(getApplication().getApplicationContext());
        DBModel.getInstance(getApplication());
        // The activity passes itself as both context and listener, so the SDK's replies come back
        // to the callbacks in this class.
        VelsafenInterface.getInstance().initializeWithDeveloperID(this,
                developerConfig.firstKey,
                developerConfig.secondKey,
                developerConfig.realm,
                this,
                developerConfig.transactionUrl,
                developerConfig.authUrl,
                false, this,
                developerConfig.publicKeyModulus, 256);
    }

    @Override
    protected void onResume() {
        // Phones, and all devices before Honeycomb, are locked to portrait; tablets on Honeycomb
        // or later keep free rotation. This is set before super.onResume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When Main returns null data, no result is set, so the caller gets Android's default
        // canceled result; the activity still finishes.
        if (null != data) {

            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            intent.putExtra("amount", data.getStringExtra("amount"));
            // Any command other than "void", including a missing one, is reported as "pay".
            String Command = data.getStringExtra("command");
            if (null != Command && Command.equals("void"))
                intent.putExtra("command", "void");
            else
                intent.putExtra("command", "pay");
            intent.putExtra("amount", data.getStringExtra("amount"));
            intent.putExtra("transaction_response_code", data.getStringExtra("transaction_response_code"));

            intent.putExtra("transaction_number", data.getStringExtra("transaction_number"));
            intent.putExtra("transaction_ref", data.getStringExtra("transaction_ref"));
            intent.putExtra("order_info", data.getStringExtra("order_info"));
            intent.putExtra("auth_code", data.getStringExtra("auth_code"));
            intent.putExtra("card_type", data.getStringExtra("card_type"));
            intent.putExtra("cc_name", data.getStringExtra("cc_name"));
            intent.putExtra("cc_number", data.getStringExtra("cc_number"));
            intent.putExtra("currency", data.getStringExtra("currency"));
            intent.putExtra("TSI", data.getStringExtra("TSI"));
            intent.putExtra("TVR", data.getStringExtra("TVR"));
            intent.putExtra("CVMResult", data.getStringExtra("CVMResult"));
            intent.putExtra("customer_email", data.getStringExtra("customer_email"));
            intent.putExtra("email", data.getStringExtra("email"));
            intent.putExtra("sms", data.getStringExtra("sms"));
            intent.putExtra("mobile", data.getStringExtra("mobile"));
            intent.putExtra("ref1", data.getStringExtra("ref1"));
            intent.putExtra("ref_1", data.getStringExtra("ref_1"));
            intent.putExtra("ref2", data.getStringExtra("ref2"));
            intent.putExtra("ref_2", data.getStringExtra("ref_2"));
            intent.putExtra("ref3", data.getStringExtra("ref3"));
            intent.putExtra("ref_3", data.getStringExtra("ref_3"));
            intent.putExtra("ref4", data.getStringExtra("ref4"));
            intent.putExtra("ref_4", data.getStringExtra("ref_4"));
            intent.putExtra("extra", data.getStringExtra("extra"));
            // The merchant name is relayed only when multi-merchant support is on.
            if (MerchantPreferences.isMultiMerchantSupported())
                intent.putExtra("Merchant_Name_ne", data.getStringExtra("Merchant_Name_ne"));

        }

        // Always finishes, so this screen never stays behind once Main returns.
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceiveVerifyServerResponse(int response) {

        // Every verify-server reply ends in an alert. With no network it shows the no-internet
        // text; otherwise the response code selects an SSL error message.
        if (!VelsafenInterface.getInstance().isNetworkAvailable(this)) {
            PaymentUtils.showAlert(this, "", getResources().getString(R.string.error_no_internet));
        } else {
            PaymentUtils.showAlert(this, "", PaymentUtils.getSslErrorMessage(this, response));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 105: phone state, 106: audio, 107: location
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Phone state granted: the request is made once more, and if it returns true the audio
            // step follows and then initializeSdk.
            if (requestCode == 105) {
                if (permissionHelper.requestPermission(Manifest.permission.READ_PHONE_STATE, 105))
                    checkAudioPermission();
                return;
            } else if (requestCode == 106) {
                // Audio granted: all startup permissions are handled, so the SDK starts.
                initializeSdk();
                return;
            } else if (requestCode == 107) {
                // Location granted: startup proceeds if a provider is on, otherwise the enable
                // dialog is shown.
                checkLocationServices(true);
                return;
            }
        } else if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // The inner check on 106 is the whole body of this if. A denied audio permission still
            // starts the SDK when phone state is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                if (requestCode == 106) {
                    initializeSdk();
                    return;
                }
            // A denied location permission lets startup go on only if location is optional.
            // Mandatory location, or denied phone state, ends the activity. An empty grantResults
            // array, as on a canceled request, does nothing.
            if (requestCode == 107) {
                if (locationOptional)
                    checkLocationServices(true);
                else
                    finish();
            } else if (requestCode == 105) {
                finish();
            }
            return;
        }

    }

    private void checkAudioPermission() {
        // If requestPermission returns false, onRequestPermissionsResult with code 106 takes over.
        if (permissionHelper.requestPermission(Manifest.permission.RECORD_AUDIO, 106))
            initializeSdk();
    }

    /**
     * With both providers off, either button finishes the activity, so startup does not continue
     * from here; "yes" first opens the system location settings.
     */
    private void checkLocationServices(boolean proceedIfEnabled) {
        // ask user to activate GPS
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // One provider is enough: GPS off with network on counts as enabled.
        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.location_service_disabled));
            dialog.setMessage(getResources().getString(R.string.location_service_enable_message));
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                    finish();
                }
            });
            dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    finish();
                }
            });
            dialog.create().show();
        } else {
            // Proceeds only when the caller asks for it.
            if (proceedIfEnabled)
                checkDeviceAndProceed();
        }
    }
}
