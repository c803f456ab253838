package com.lanmenex.swiffpay.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.ActivationViewA;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.SS;
import com.lanmenex.swiffpay.activity.Staffpinform;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Runs of the reader jobs: the program started behind the licence check, with a Bluetooth reader
 * paired as the test sets, the merchant's reader settings open to it on the gateway, the device
 * activated with the merchant code on the activation screen the card screen opens, behind the auth
 * library's check, and staff Ann Lee (linked) logged in; the merchant asks a staff PIN per sale.
 */
final class ReaderRun {

    /** Starts the program; setUp runs before Main does (a reader paired, a stored setting). */
    static Main start(Step setUp) throws Exception {
        SS ss = AppRun.launch();
        setUp.run();
        JSONObject settings = AppRun.gateway.firstMerchant().settings;
        settings.put("AppAccessControl", 3).put("MultimerchantSupported", false).put("TipsSupported", false);
        for (String option : new String[]{"KeyInjection", "UpdateReader", "SelectAJReaderType"})
            settings.getJSONObject("MerchantAppSettingAccess").put(option, 0);
        Main main = AppRun.behindLicenceCheck();
        Activity activation = AppRun.next(main, ActivationViewA.class);
        ((EditText) activation.findViewById(R.id.activation_code)).setText("MRCH1001");
        activation.findViewById(R.id.activate_button).performClick();
        AppRun.until(() -> AppRun.texts(activation).contains("The device is activated."), "activation");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.result(main, activation);
        AppRun.behindAuthCheck();
        ss.onReceiveFGSLoginServerResponse(true);    // the auth library's login, as a passed credential check leaves it
        AppRun.annLinked(main);
        staffPin(main);
        return main;
    }

    /** Ann Lee's PIN on the staff PIN screen main opened. */
    static void staffPin(Main main) {
        Activity staffPin = AppRun.next(main, Staffpinform.class);
        AppRun.until(() -> ((Spinner) staffPin.findViewById(R.id.staff_spinner)).getSelectedItemPosition() >= 0, "the staff");
        for (int key : new int[]{R.id.num_two, R.id.num_four, R.id.num_six, R.id.num_eight})
            staffPin.findViewById(key).performClick();
        AppRun.until(staffPin::isFinishing, "the staff PIN taken");
        AppRun.result(main, staffPin);
    }

    /** A Bluetooth reader paired with the phone: its stand-in on the link's streams, or none (null). */
    static void pair(String name, BiConsumer<InputStream, OutputStream> device) throws Exception {
        ShadowBluetoothDevice.reset();           // the link Robolectric keeps outlives a test
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothSocket link = paired.createRfcommSocketToServiceRecord(UUID.randomUUID());
        if (device != null)
            device.accept(shadowOf(link).getOutputStreamSink(), shadowOf(link).getInputStreamFeeder());
    }

    static void drawer(Main main, int position) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, 0);
        AppRun.settle();
    }

    /**
     * On the card screen: $10.00 on the keypad, Continue, the staff PIN, the card presented and each
     * choice the sale asks for (a list or a button in a dialog) made; returns the receipt screen's intent.
     */
    static Intent sale(Main main, Step card, String... choices) throws Exception {
        drawer(main, 1);
        for (int key : new int[]{R.id.btn_one, R.id.btn_zero, R.id.btn_doublezero, R.id.reader_continue})
            main.findViewById(key).performClick();
        staffPin(main);
        card.run();
        for (String choice : choices) {
            AppRun.until(() -> row(choice) != null, choice);
            if (row(choice) instanceof Button) {
                row(choice).performClick();
                continue;
            }
            ListView list = (ListView) row(choice).getParent();
            list.performItemClick(row(choice), list.indexOfChild(row(choice)), 0);
        }
        AppRun.until(() -> next(main) != null, "the receipt screen");
        return next(main);
    }

    /** The row of a list, or the button, in the showing dialog that reads text. */
    private static View row(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        if (d != null && d.isShowing())
            d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v.getParent() instanceof ListView || v instanceof Button && ((Button) v).getText().toString().equals(text))
                return v;
        return null;
    }

    interface Step {
        void run() throws Exception;
    }

    private static Intent next(Main main) {
        Intent i = shadowOf(main).peekNextStartedActivity();
        return i != null && i.getComponent().getClassName().equals(PaymentReceiptA.class.getName()) ? i : null;
    }
}
