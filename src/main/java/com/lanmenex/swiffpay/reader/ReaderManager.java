/*
 * Connects to a bonded Bluetooth card reader and passes its status and card-data callbacks to a
 * PaymentPresenter. connectPairedReader matches bonded devices by name, builds the matching reader
 * object, and then blocks on lock. The wait ends when a status callback (onReceiveSerialStatus or
 * onReceiveMiuraStatus) calls notify, or when the timeout runs out. A status-3 callback also sets
 * readerType. The isSt100Reader and isMiuraReader checks read readerType to route transaction,
 * PIN, AID and cancel calls to one reader. Card events move the TransactionState and hand field
 * maps to the view. The constructor registers a broadcast receiver that retries the connection
 * after Bluetooth changes, and release unregisters it.
 */
package com.lanmenex.swiffpay.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.PaymentPresenter;
import com.lanmenex.swiffpay.contract.TransactionListenerRegistry;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.BluetoothInterfaceListener;
import com.velsafen.sdk.MiuraInterfaceListener;
import com.velsafen.sdk.MyApplication;
import com.velsafen.sdk.ReaderMiura;
import com.velsafen.sdk.ReaderST100;
import com.velsafen.sdk.SerialInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class ReaderManager implements BluetoothInterfaceListener, MiuraInterfaceListener, SerialInterfaceListener
{

    /**
     * Static, so it is shared by every ReaderManager. The ST100 branch of connectPairedReader
     * replaces it with a new MyApplication, while the ReaderMiura branch takes
     * MyApplication.getInstance(). After the wait, connectPairedReader reads the connection status
     * from whichever instance it holds.
     */
    public static MyApplication application = null;

    /**
     * Each connect branch nulls the other two reader fields before it connects, so after a name
     * match only the reader for that branch is set.
     */
    public ReaderMiura miuraReader = null;

    public ReaderST100 st100Reader = null;

    public WisepadReaderHandler wppReader = null;

    /**
     * connectPairedReader and checkConnection call this adapter directly. getDefaultAdapter gives
     * null on a device without Bluetooth, so both methods expect an adapter to exist.
     */
    public BluetoothAdapter bluetoothAdapter = null;

    /**
     * Holds the go-online map from onReceiveRequestGoOnline. onReceiveResponseReader merges the
     * final reader response into it, and beginTransaction sets it back to null.
     */
    public HashMap<String,String> responseData;

    /**
     * Drives how the status callbacks react. The same status can reset silently, refresh the view,
     * or show an error result, depending on whether the state is none, start, online or receive.
     */
    public TransactionState state;

    /**
     * Last raw status from either status callback. checkConnection starts a connect attempt only
     * while this is 0 or 1.
     */
    public int serialStatus = 0;

    /**
     * True on the chip paths and false for swipe. resumeTransaction uses it to choose between
     * trmData and transactionData. continueWithAmount uses it to choose between calling the reader
     * and just updating the view.
     */
    public boolean emvMode;

    /**
     * Set by startContactless and cleared by the cancel, timeout and not-possible statuses. While
     * it is true, swipe and card-present events go straight to view.setResult.
     */
    public boolean contactless;

    public Context context;

    /**
     * beginTransaction sets this only when it is empty, and nothing in this class clears it.
     * Retries and contactless restarts therefore reuse the first amount.
     */
    protected String amount;

    /**
     * Fields for the current card. Swipe data or the go-online map replace it,
     * onReceivePinBlockResponse adds PIN fields to it, and beginTransaction clears it.
     */
    protected HashMap<String, String> transactionData;

    /**
     * An empty string means no reader has reported status 3. connectPairedReader returns at once
     * while this is non-empty. A status-3 callback sets it to an AppConstants.ReaderType name, and
     * status 0 clears it.
     */
    protected String readerType = "";

    /**
     * True only while connectPairedReader is inside lock.wait. The status callbacks check it so
     * they notify only when a scan is waiting.
     */
    protected boolean waitingForResponse = false;

    protected PaymentPresenter view;

    protected MerchantPreferences config;

    /**
     * Monitor shared by the timed waits in connectPairedReader and the notify calls in the status
     * callbacks.
     */
    final Object lock = new Object();

    /**
     * Counts chip failures reported by status 5 or 6 in onReceiveMiuraStatus. It is reset by
     * beginTransaction and by status 10.
     */
    int chipErrorCount = 0;

    /**
     * When true, submitData sends card fields to view.showDetails instead of continuing the card
     * flow.
     */
    private boolean manualEntry;

    /**
     * Also decides whether selectBankAccount pauses the flow to show the bank account list.
     */
    private boolean offlineAllowed;

    /**
     * Set once chip failures reach config.fgsCountOne, and cleared only by beginTransaction. It
     * lets isAllowedServiceCode accept chip service codes, and it tags swipe data with
     * fallback_msr.
     */
    boolean fallbackMsr;

    /**
     * Gate for card events on the ReaderMiura path. Swipes, card-present (status 4) and status 10
     * are ignored unless it is true. Each accepted event clears it, so a second card event is not
     * handled twice.
     */
    private boolean acceptingCard;

    /**
     * Masked card data from the last accepted swipe. requestPin sends it to the ReaderMiura reader
     * as masked_data.
     */
    private String maskedData;

    /**
     * Chip data from onReceiveTRMResponse, tagged with reader and mode. resumeTransaction submits
     * it when emvMode is true.
     */
    private HashMap<String, String> trmData;

    /**
     * AID keys in the order onReceiveSelectAIDs received them. A position chosen from the
     * displayed label list maps to the key at the same index.
     */
    private ArrayList<String> aidList;

    /**
     * Loaded once, at the first beginTransaction, and then kept. selectBankAccount shows it when
     * offline use is allowed.
     */
    private LinkedHashMap<String, String> bankAccounts;

    /**
     * Runs on a new thread started for each broadcast. Each branch sleeps before connecting, which
     * gives the stack time to settle: 1 s after ACL connect, adapter on or connection change, and
     * 5 s after bonding completes.
     */
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        // Each broadcast gets its own thread, because the sleeps and connectPairedReader block for
        // seconds. ACL_DISCONNECTED is registered too, but it matches none of the branches below
        // and its thread ends without action.
        public final void onReceive(Context context1, final Intent intent) {
            (new Thread() {
            public final void run() {
            intent.getAction();
            if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED))
            {
                // Only this ACL branch is skipped when a wppReader already exists. The bond,
                // adapter and connection branches still call connectPairedReader.
                if(wppReader != null)
                    return;
                try
                {
                    Thread.sleep(1000L);
                }
                catch(InterruptedException interruptedexception)
                {
                    // An interrupt only prints the trace. The connect attempt below still runs.
                    interruptedexception.printStackTrace();
                }
                connectPairedReader();
                return;
            }
            if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            {
                // Bond broadcasts for other bond states, or with the extra missing (-1), end
                // without a connect.
                int i = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
                (new StringBuilder()).append(i);
                if(i == BluetoothDevice.BOND_BONDED)
                {
                    try
                    {
                        Thread.sleep(5000L);
                    }
                    catch(InterruptedException interruptedexception1)
                    {
                        interruptedexception1.printStackTrace();
                    }
                    connectPairedReader();
                }
                return;
            }
            if(intent.getAction().equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED"))
            {
                int j = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                (new StringBuilder()).append(j);
                // Only STATE_ON triggers a reconnect. Turning the adapter off is ignored here.
                if(j == BluetoothAdapter.STATE_ON)
                {
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch(InterruptedException interruptedexception2)
                    {
                        interruptedexception2.printStackTrace();
                    }
                    connectPairedReader();
                }
                return;
            }
            if(intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))
            {
                int k = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                (new StringBuilder()).append(k);
                // Only a change to STATE_CONNECTED triggers a reconnect.
                if(k == BluetoothAdapter.STATE_CONNECTED)
                {
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch(InterruptedException interruptedexception3)
                    {
                        interruptedexception3.printStackTrace();
                    }
                    connectPairedReader();
                }
            }
            }
            }).start();
        }
    };

    /**
     * The same receiver is registered once per action, so one instance handles all five
     * broadcasts. Its threads can start calling connectPairedReader as soon as a matching
     * broadcast arrives.
     */
    public ReaderManager(Context context1, PaymentPresenter view)
    {
        context = context1;
        this.view = view;
        fallbackMsr = false;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        acceptingCard = false;
        transactionData = new HashMap<String, String>();
        state = TransactionState.none;
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"));
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
        config = new MerchantPreferences(context1);
    }

    /**
     * With the adapter off, this only tells the view, and only if notifyView is set. For a
     * serialStatus other than 0 or 1 it does nothing and gives the view no update. The connect
     * runs off the calling thread because it can block for 3 or 6 seconds for each matching
     * device.
     */
    public final void checkConnection(final boolean notifyView)
    {
        if(!bluetoothAdapter.isEnabled())
        {
            if(notifyView)
                view.setEnabled(false);
        } else
        if(serialStatus == 0 || serialStatus == 1)
            (new Thread() {
                public final void run()
                {
                    connectPairedReader();
                    // Reported as enabled only if the scan left status 3, or left a wppReader that
                    // says it is connected.
                    boolean readerStatus = serialStatus == 3 || serialStatus == 3 || wppReader != null && wppReader.isConnected();
                    if(notifyView)
                        view.setEnabled(readerStatus);
                }
            }).start();
    }

    /**
     * synchronized, so broadcast threads and checkConnection threads scan one at a time. A caller
     * that waited its turn returns here if the previous scan already set readerType.
     */
    private synchronized void connectPairedReader()
    {
        if(!readerType.equals(""))
        {
            return;
        }
        // An empty bonded set falls through with no connect and no change to the reader fields.
        Set<BluetoothDevice> bondedDevice = bluetoothAdapter.getBondedDevices();
        if(bondedDevice.size() > 0)
        {
            for (BluetoothDevice device : bondedDevice)
            {
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                // Devices are tried in the set's iteration order. For example, with an unreachable
                // ST100 and a WPP2 bonded, the ST100 try waits up to 3 s without status 3 and
                // continues. The WPP2 branch then nulls st100Reader and connects wppReader.
                if(deviceName.contains("ST100") || deviceName.contains("BCR100") || deviceName.contains("MP200"))
                {
                    miuraReader = null;
                    wppReader = null;
                    if(st100Reader == null)
                    {
                        st100Reader = new ReaderST100(context, this, deviceName);
                        application = new MyApplication();
                        application.setVelsafenConnectedThread(st100Reader);
                    } else
                    {
                        // An existing ST100 object is re-initialized with this device's name
                        // instead of being rebuilt. Its MyApplication binding is kept.
                        st100Reader.initialize(deviceName);
                    }
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    st100Reader.connect(bluetoothDevice, true);
                    // Wait until the reader reports its status or the timeout runs out
                    synchronized(lock)
                    {
                        waitingForResponse = true;
                        try
                        {
                            lock.wait(3000L);
                        }
                        catch(InterruptedException interruptedexception1)
                        {
                            interruptedexception1.printStackTrace();
                        }
                        waitingForResponse = false;
                    }
                    // Only status 3 from this instance ends the scan. Any other status, including
                    // a timeout, moves on to the next bonded device.
                    if(application.getVelsafenConnectionStatus() != 3) {
                        continue;
                    }
                    break;
                }
                if(deviceName.contains("Miura"))
                {
                    st100Reader = null;
                    wppReader = null;
                    if(miuraReader == null)
                    {
                        miuraReader = new ReaderMiura(context, this);
                        // The ReaderMiura reader uses the shared getInstance rather than a new
                        // MyApplication. An existing miuraReader is reused without re-initializing
                        // it.
                        application = MyApplication.getInstance();
                        application.setBluetoothConnectedThread(miuraReader);
                    }
                    BluetoothDevice bluetoothdevice2 = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    miuraReader.connect(bluetoothdevice2);
                    synchronized(lock)
                    {
                        waitingForResponse = true;
                        try
                        {
                            // Six seconds here, twice the ST100 wait. onReceiveMiuraStatus ends
                            // the wait early on status 0, 1 or 3.
                            lock.wait(6000L);
                        }
                        catch(InterruptedException interruptedexception2)
                        {
                            interruptedexception2.printStackTrace();
                        }
                        waitingForResponse = false;
                    }
                    if(application.getBluetoothConnectionStatus() != 3) {
                        continue;
                    }
                    break;
                }
                if(deviceName.contains("WPP2") || deviceName.contains("WP2"))
                {
                    st100Reader = null;
                    miuraReader = null;
                    if(wppReader == null)
                    {
                        wppReader = new WisepadReaderHandler(context, deviceName, this);
                    }

                    BluetoothDevice bluetoothdevice3 = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    wppReader.connect(bluetoothdevice3);
                    synchronized(lock)
                    {
                        waitingForResponse = true;
                        try
                        {
                            lock.wait(6000L);
                        }
                        catch(InterruptedException interruptedexception3)
                        {
                            interruptedexception3.printStackTrace();
                        }
                        waitingForResponse = false;
                    }
                    // Success on this path is judged by wppReader.isConnected(), not by a status
                    // number.
                    if(!wppReader.isConnected())
                    {
                        continue;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Status callback for the ST100 family. Statuses 2, 4 and 5 only update serialStatus. The
     * other statuses change the connection state or the transaction state.
     */
    public final void onReceiveSerialStatus(int status)
    {
        (new StringBuilder()).append(status);
        serialStatus = status;
        if(status == 0)
        {
            // Clearing readerType lets the next connectPairedReader scan again. Status 1 below
            // keeps readerType.
            readerType = "";
            view.setState(AppConstants.ReaderType.none);
            if(waitingForResponse)
            {
                synchronized(lock)
                {
                    lock.notify();
                }
            }
            view.setBusy(false);
            return;
        }
        if(status == 1)
        {
            view.setState(AppConstants.ReaderType.none);
            if(waitingForResponse)
            {
                synchronized(lock)
                {
                    lock.notify();
                }
            }
            view.setBusy(false);
            return;
        }

        if(status != 2)
        {
            if(status == 3)
            {
                view.setState(AppConstants.ReaderType.ST100);
                // The reader type comes from the series. BCR100 becomes ST400, MP200 stays MP200,
                // and any other series becomes ST100.
                if(st100Reader.SERIES == ReaderST100.TYPE.BCR100)
                {
                    readerType = AppConstants.ReaderType.ST400.name();
                } else
                {
                    if(st100Reader.SERIES == ReaderST100.TYPE.MP200)
                    {
                        readerType = AppConstants.ReaderType.MP200.name();
                    } else
                    {
                        readerType = AppConstants.ReaderType.ST100.name();
                    }
                }
                if(waitingForResponse)
                {
                    synchronized(lock)
                    {
                        lock.notify();
                    }
                }
                // Notifying after readerType is set means the woken scan finds the reader already
                // typed.
                view.setFlags(true, true);
                return;
            }
            if(status != 4 && status != 5)
            {
                if(status == 6)
                {
                    // A timeout during online or receive resets the state silently. In the none or
                    // start state it clears the screen and shows the timeout alert.
                    if(state == TransactionState.online || state == TransactionState.receive)
                    {
                        state = TransactionState.none;
                        return;
                    }
                    state = TransactionState.none;
                    view.getView().clear();
                    view.getView().showResult(context.getResources().getString(R.string.header_st100_timeout), context.getResources().getString(R.string.alert_st100_timeout));
                    return;
                }
                if(status == 14)
                {
                    if(state == TransactionState.online || state == TransactionState.receive)
                    {
                        state = TransactionState.none;
                        return;
                    }
                    state = TransactionState.none;
                    view.getView().clear();
                    view.getView().showResult(context.getResources().getString(R.string.header_st100_timeout), context.getResources().getString(R.string.alert_st100_command_timeout));
                    return;
                }
                // Cancel status: online resets silently, receive refreshes the view, none is
                // ignored, and start shows the cancel alert.
                if(status == 9)
                {
                    if(state == TransactionState.online)
                    {
                        state = TransactionState.none;
                        return;
                    } else
                    if(state == TransactionState.receive)
                    {
                        state = TransactionState.none;
                        view.refresh();
                        return;
                    } else
                    if(state == TransactionState.none)
                    {
                        return;
                    }
                    state = TransactionState.none;
                    view.getView().clear();
                    view.getView().showResult(context.getResources().getString(R.string.header_st100_timeout), context.getResources().getString(R.string.alert_st100_cancel));
                    return;
                }
                // Card error: in start it shows the alert, online resets, and receive refreshes.
                // In none it falls through and leaves the state unchanged.
                if(status == 7)
                {
                    state.name();
                    if(state == TransactionState.start)
                    {
                        state = TransactionState.none;
                        view.getView().clear();
                        view.getView().showResult(context.getResources().getString(R.string.header_st100_timeout), context.getResources().getString(R.string.alert_st100_card_error));
                        return;
                    } else
                    if(state == TransactionState.online)
                    {
                        state = TransactionState.none;
                        return;
                    } else
                    if(state == TransactionState.receive)
                    {
                        state = TransactionState.none;
                        view.refresh();
                        return;
                    }
                } else
                if(status == 8)
                {
                    if(state == TransactionState.start)
                    {
                        state = TransactionState.none;
                        view.getView().clear();
                        view.getView().showResult(context.getResources().getString(R.string.header_st100_timeout), context.getResources().getString(R.string.alert_st100_card_remove));
                        return;
                    } else
                    if(state == TransactionState.online)
                    {
                        state = TransactionState.none;
                        return;
                    } else
                    if(state == TransactionState.receive)
                    {
                        state = TransactionState.none;
                        view.refresh();
                        return;
                    }
                } else
                {
                    if(status == 10)
                    {
                        if(state == TransactionState.online || state == TransactionState.receive)
                        {
                            state = TransactionState.none;
                            return;
                        }
                        state = TransactionState.none;
                        view.getView().clear();
                        view.getView().showResult(context.getResources().getString(R.string.header_st100_timeout), context.getResources().getString(R.string.alert_st100_error));
                        return;
                    }
                    // Unlike status 9, this cancel alert is shown in every state.
                    if(status == 11)
                    {
                        state = TransactionState.none;
                        view.getView().clear();
                        view.getView().showResult(context.getResources().getString(R.string.header_st100_timeout), context.getResources().getString(R.string.alert_st100_cancel));
                        return;
                    }
                    // The dialog's button runs retryListener, which restarts the transaction with
                    // the stored amount and flags.
                    if(status == 12)
                    {
                        state = TransactionState.none;
                        view.getView().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_insert_card), null, retryListener, null, context.getResources().getString(R.string.ok));
                        return;
                    }
                    if(status == 13)
                    {
                        state = TransactionState.none;
                        view.getView().showDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_swipe), null, retryListener, null, context.getResources().getString(R.string.ok));
                        return;
                    }
                    // The dialog's button runs cancelListener, which starts a new transaction for
                    // the view's title.
                    if(status == 15)
                    {
                        state = TransactionState.none;
                        view.getView().showDialog(context.getResources().getString(R.string.header_tranx_not_possible), context.getResources().getString(R.string.alert_tranx_not_possible2), null, cancelListener, null, context.getResources().getString(R.string.ok));
                        return;
                    }
                    // Restarts directly without a dialog. This cast, like the one in
                    // cancelListener, requires view to be a TransactionController.
                    if(status == 16)
                    {
                        state = TransactionState.none;
                        ((TransactionController)view).startTransaction(view.getTitle());
                    }
                }

            }
        }

    }

    /**
     * Swipes arriving while acceptingCard is false are ignored. A contactless read goes to the
     * view before the key checks below.
     */
    public final void onReceiveMagSwipeResponse(HashMap<String,String> responseData)
    {
        if(!acceptingCard)
        {
            return;
        }
        if(contactless)
        {
            miuraReader.writeDisplayText(context.getResources().getString(R.string.card_swiped_label));
            view.setResult(false, responseData);
            return;
        }
        HashMap<String,String> map = responseData;
        // Swipe data missing either the ksn or the cipher_text stops here with the settings
        // dialog.
        if(TextUtils.isEmpty(map.get("ksn")) || TextUtils.isEmpty(map.get("cipher_text")))
        {
            showDataError();
            return;
        }

        miuraReader.writeDisplayText(context.getResources().getString(R.string.card_swiped_label));
        HashMap<String,String> swipeData = responseData;
        // Data without a service_code gets no further handling after the swiped label is written.
        if(swipeData.containsKey("service_code"))
        {
            // For example, service code "201" is refused (insert card) until chip failures have
            // set fallbackMsr. Service code "101" is accepted at any time.
            if(isAllowedServiceCode(swipeData.get("service_code")))
            {
                emvMode = false;
                maskedData = swipeData.get("masked_data");
                // These tags are written into the map the reader passed in. That map then becomes
                // transactionData.
                swipeData.put("reader", readerType);
                if(fallbackMsr)
                {
                    swipeData.put("fallback_msr", "1");
                }
                acceptingCard = false;
                view.getView().showProgress(TransactionInterfaceListener.TRANXPROGRESS.reading);
                transactionData = swipeData;
                // When selectBankAccount pauses for an account choice, resumeTransaction later
                // does the submit.
                if(!selectBankAccount())
                {
                    submitData(swipeData);
                }
            } else
            {
                view.getView().showResult("", context.getResources().getString(R.string.error_insert_card));
                miuraReader.writeDisplayText(context.getResources().getString(R.string.insert_card_label));
            }
        }



    }

    /**
     * Shared by the swipe, go-online and TRM handlers whenever ksn or cipher_text is empty. The
     * dialog's settings button runs settingsListener.
     */
    private void showDataError()
    {
        state = TransactionState.none;
        view.getView().clear();
        view.getView().showDialog("", context.getResources().getString(R.string.error_get_data), null, settingsListener, context.getResources().getString(R.string.cancel_label), context.getResources().getString(R.string.go_to_settings));
    }

    /**
     * A true result means the account list was shown and the caller must not submit yet. false
     * means go on.
     */
    private boolean selectBankAccount()
    {
        if(offlineAllowed)
            view.getView().showDetails(bankAccounts);
        return offlineAllowed;
    }

    /**
     * Called after the account choice. The ST100 family sends the go-online map straight to the
     * view, while other readers submit the chip or swipe data according to emvMode.
     */
    public final void resumeTransaction()
    {
        if(isSt100Reader())
        {
            view.updateFields(transactionData);
            return;
        }
        if(emvMode)
        {
            submitData(trmData);
            return;
        } else
        {
            submitData(transactionData);
            return;
        }
    }

    private boolean isSt100Reader()
    {
        return readerType.equals(AppConstants.ReaderType.ST100.name()) || readerType.equals(AppConstants.ReaderType.ST400.name()) || readerType.equals(AppConstants.ReaderType.MP200.name());
    }

    private boolean isMiuraReader()
    {
        return readerType.equals(AppConstants.ReaderType.miura.name()) || readerType.equals(AppConstants.ReaderType.M010.name());
    }

    private boolean isWppReader()
    {
        return wppReader != null && wppReader.isWisepad2();
    }

    /**
     * Manual entry wins over both modes. In emvMode the total and configured currency go to
     * continueWithAmount, with the stored amount as the third argument.
     */
    private void submitData(HashMap<String,String> map)
    {
        if(manualEntry)
        {
            view.showDetails(map);
            return;
        }
        if(emvMode)
        {
            continueWithAmount(view.getView().getTotalAmount(), config.currencyCode, amount);
            return;
        } else
        {
            view.updateFields(map);
            return;
        }
    }

    // Service codes starting with 6 or 2 are chip cards; swiping them is only allowed as fallback
    public final boolean isAllowedServiceCode(String serviceCode)
    {
        // For example, "221" gives the current value of fallbackMsr, and "121" gives true.
        return serviceCode.startsWith("6") || serviceCode.startsWith("2") ? fallbackMsr : true;
    }

    /**
     * The flags are cleared before the reader is called, so card events arriving during the cancel
     * are ignored. The reader checks go in order: ReaderMiura, then wppReader, then the ST100
     * family. With no reader typed, nothing is sent.
     */
    public final void cancelTransaction()
    {
        acceptingCard = false;
        state = TransactionState.none;
        if(isMiuraReader())
        {
            miuraReader.cancelTransaction();
            return;
        }
        if(isWppReader()) {
            wppReader.cancelTransaction();
            return;
        }
        else
        {
            if(isSt100Reader())
                st100Reader.cancelTransaction();
            return;
        }
    }

    /**
     * Status callback for ReaderMiura readers. Statuses 0, 1 and 3 handle the connection the same
     * way as onReceiveSerialStatus. The other statuses drive card reading, errors and prompts.
     */
    public final void onReceiveMiuraStatus(int status)
    {
        serialStatus = status;
        if(status == 0)
        {
            readerType = "";
            view.setState(AppConstants.ReaderType.none);
            if(waitingForResponse)
            {
                synchronized(lock)
                {
                    lock.notify();
                }
            }
            view.setBusy(false);
            return;
        }
        if(status == 1)
        {
            view.setState(AppConstants.ReaderType.none);
            if(waitingForResponse)
            {
                synchronized(lock)
                {
                    lock.notify();
                }
            }
            view.setBusy(false);
            return;
        }
        if(status != 2)
            if(status == 3)
            {
                view.setState(AppConstants.ReaderType.miura);
                // An M010 series maps to the M010 type, and every other series maps to miura.
                if(miuraReader.SERIES == ReaderMiura.MIURA_TYPE.M010)
                {
                    readerType = AppConstants.ReaderType.M010.name();
                } else
                {
                    readerType = AppConstants.ReaderType.miura.name();
                }
                if(waitingForResponse)
                {
                    synchronized(lock)
                    {
                        lock.notify();
                    }
                }
                view.setFlags(true, true);
                return;
            } else
            if(status == 4 && acceptingCard)
            {
                miuraReader.writeDisplayText(context.getResources().getString(R.string.card_present_label));
                if(contactless)
                {
                    view.setResult(true, null);
                    return;
                }
                startChipTransaction();
                return;
            } else
            if(status == 10 && acceptingCard)
            {
                chipErrorCount = 0;
                view.getView().showProgress(TransactionInterfaceListener.TRANXPROGRESS.reading);
                state = TransactionState.start;
                acceptingCard = false;
                emvMode = true;
                return;
            } else
            if(status == 6 || status == 5 && acceptingCard)
            {
                // Status 6 resets the progress and state and reopens card acceptance, so the card
                // can be tried again.
                if(status == 6)
                {
                    view.getView().resetProgressSteps();
                    state = TransactionState.none;
                    acceptingCard = true;
                }
                // For example, with fgsCountOne at 3, the first two failures show the chip read
                // failure message. The third sets fallbackMsr so a swipe is accepted.
                chipErrorCount++;
                // After enough chip read failures the card may be swiped instead
                if(chipErrorCount >= config.fgsCountOne)
                {
                    fallbackMsr = true;
                    writeDisplay(context.getResources().getString(R.string.error_chip_error_fallback));
                    view.getView().showMessage(context.getResources().getString(R.string.msg_swipe_or_chip));
                    return;
                } else
                {
                    writeDisplay(context.getResources().getString(R.string.error_chip_read_failure));
                    view.getView().showMessage(context.getResources().getString(R.string.msg_swipe_or_chip));
                    return;
                }
            } else
            if(status == 7)
            {
                state = TransactionState.none;
                acceptingCard = false;
                contactless = false;
                view.getView().clear();
                view.getView().showResult(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_user_cancelled));
                scheduleIdleScreen(3000);
                return;
            } else
            if(status == 14)
            {
                state = TransactionState.none;
                acceptingCard = false;
                contactless = false;
                view.getView().clear();
                view.getView().showResult(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_miura_trx_timeout));
                scheduleIdleScreen(3000);
                return;
            } else
            if(status == 8)
            {
                if(state == TransactionState.start)
                {
                    view.getView().clear();
                    view.getView().showResult(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_card_not_found));
                } else
                if(state == TransactionState.receive)
                {
                    view.refresh();
                } else
                if(contactless)
                {
                    startContactless();
                }
                state = TransactionState.none;
                return;
            } else
            if(status == 11)
            {
                state = TransactionState.none;
                contactless = false;
                acceptingCard = false;
                view.getView().showDialog(context.getResources().getString(R.string.header_tranx_not_possible), context.getResources().getString(R.string.alert_tranx_not_possible1), null, resumeListener, null, context.getResources().getString(R.string.ok));
                view.getView().showMessage(context.getResources().getString(R.string.msg_swipe_or_chip));
                return;
            } else
            if(status == 12)
            {
                state = TransactionState.none;
                contactless = false;
                acceptingCard = false;
                view.getView().showDialog(context.getResources().getString(R.string.header_tranx_not_possible), context.getResources().getString(R.string.alert_tranx_not_possible2), null, cancelListener, null, context.getResources().getString(R.string.ok));
                view.getView().showMessage(context.getResources().getString(R.string.msg_swipe_or_chip));
                return;
            } else
            if(status == 13)
            {
                state = TransactionState.none;
                contactless = false;
                acceptingCard = false;
                view.getView().showDialog(context.getResources().getString(R.string.header_tranx_not_possible), context.getResources().getString(R.string.alert_tranx_not_possible3), null, resumeListener, null, context.getResources().getString(R.string.ok));
                view.getView().showMessage(context.getResources().getString(R.string.msg_swipe_or_chip));
                return;
            } else
            if(status == 9)
            {
                state = TransactionState.none;
                writeDisplay(context.getResources().getString(R.string.invalid_card));
                view.getView().clear();
                view.getView().showResult(context.getResources().getString(R.string.header_failed), context.getResources().getString(R.string.invalid_card));
                return;
            }
    }

    /**
     * One-shot timer whose task cancels its own Timer, so the timer thread ends after a single
     * run. displayIdleScreen runs on that timer thread.
     */
    public final void scheduleIdleScreen(int timeMillis)
    {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public final void run()
            {
                timer.cancel();
                miuraReader.displayIdleScreen();
            }
        };
        timer.schedule(task, timeMillis);
    }

    /**
     * Builds the field map for the online step from encrypted reader data. The card number and
     * expiry are left blank, and the name defaults to empty. The state becomes online, so later
     * timeout and error statuses reset quietly.
     */
    public final void onReceiveRequestGoOnline(HashMap<String,String> onlineData, String emvData)
    {
        if(TextUtils.isEmpty(onlineData.get("ksn")) || TextUtils.isEmpty(onlineData.get("cipher_text")))
        {
            showDataError();
            return;
        }

        responseData = onlineData;
        state = TransactionState.online;
        HashMap<String,String> map = new HashMap<String,String>();
        emvMode = true;
        // For example, a mode of "swipe_enc" is copied and turns emvMode off. A missing mode gives
        // "emv_chip" with emvMode on.
        if(onlineData.containsKey("mode"))
        {
            map.put("mode", onlineData.get("mode"));
            if(onlineData.get("mode").equals("swipe_enc"))
            {
                emvMode = false;
            }
        } else
        {
            map.put("mode", "emv_chip");
        }
        map.put("cipher_text", onlineData.get("cipher_text"));
        map.put("ksn", onlineData.get("ksn"));
        map.put("reader", readerType);
        map.put("emvData", emvData);
        map.put("pin_ksn", onlineData.get("pin_ksn"));
        map.put("pin_cipher_text", onlineData.get("pin_cipher_text"));
        if(onlineData.containsKey("cc_name"))
        {
            map.put("ccname", onlineData.get("cc_name"));
        } else
        {
            map.put("ccname", "");
        }
        map.put("ccnum", "");
        map.put("expiry_yyyy", "");
        map.put("expiry_mm", "");
        if(onlineData.containsKey("requireSignature"))
        {
            map.put("requireSignature", onlineData.get("requireSignature"));
        }
        if(onlineData.containsKey("fallback_msr"))
        {
            map.put("fallback_msr", onlineData.get("fallback_msr"));
        }
        transactionData = map;
        // Only the exact ST100 type can pause for bank account selection here, and only when
        // offline use is allowed. ST400, MP200 and other types always go straight to updateFields.
        if(!readerType.equals(AppConstants.ReaderType.ST100.name()) || !selectBankAccount()) {
            transactionData.toString();
            view.updateFields(map);
        }
    }

    /**
     * Final transaction result from the reader. Refund and void on the ST100 family end quietly,
     * and a late pay response in the none state is dropped. A response while online also only
     * resets the state.
     */
    public final void onReceiveResponseReader(HashMap<String,String> responseData) {
        responseData.toString();
        state.name();
        if(isSt100Reader() && (view.getTitle().equals("refund") || view.getTitle().equals("void")))
        {
            state = TransactionState.none;
            return;
        }
        if(view.getTitle().equals("pay"))
        {
            if(state == TransactionState.none)
                return;
        }
        if(state == TransactionState.online)
        {
            state = TransactionState.none;
            return;
        }
        state = TransactionState.none;
        String responseCode = responseData.get("transaction_response_code");
        String message = responseData.get("transaction_message");
        // Code "-100" messages are matched without regard to case and replaced by local strings.
        // For example, "Card invalid" becomes card_invalid, and any unmatched text becomes the
        // generic error.
        if(responseCode.equalsIgnoreCase("-100"))
        {
            if(message.equalsIgnoreCase("Declined offline"))
            {
                responseData.put("transaction_message", context.getResources().getString(R.string.recp_declined_offline));
            } else
                if(message.equalsIgnoreCase("Card not supported"))
                {
                    responseData.put("transaction_message", context.getResources().getString(R.string.card_not_supported));
                } else
                    if(message.equalsIgnoreCase("Card invalid"))
                    {
                        responseData.put("transaction_message", context.getResources().getString(R.string.card_invalid));
                    } else
                        if(message.equalsIgnoreCase("ICC reader error"))
                        {
                            responseData.put("transaction_message", context.getResources().getString(R.string.icc_reader_error));
                        } else
                        {
                            responseData.put("transaction_message", context.getResources().getString(R.string.error));
                        }
        }
        // Merging onto the go-online map lets the summary show both sets of fields. Response keys
        // overwrite any go-online keys of the same name.
        if(this.responseData != null)
            this.responseData.putAll(responseData);
        else
            this.responseData = responseData;
        // Void and refund summaries drop the code and message, and void also drops
        // requireSignature.
        if(view.getTitle().equals("void") || view.getTitle().equals("refund"))
        {
            this.responseData.remove("transaction_response_code");
            this.responseData.remove("transaction_message");
            if(view.getTitle().equals("void"))
                this.responseData.remove("requireSignature");
        }
        view.showSummary(this.responseData);
    }

    /**
     * This and the other empty callbacks below satisfy the listener interfaces. Their events are
     * dropped.
     */
    public final void onReceiveAPDUResponse(String s)
    {
    }

    public final void onReceiveBTDeviceAddress(String s)
    {
    }

    public final void onReceiveBluetoothReaderResponse(HashMap<String,String> hashmap)
    {
    }

    public final void onReceiveBluetoothStatus(int i)
    {
    }

    public final void onReceiveDeviceAddress(String s)
    {
    }

    public final void onReceiveNameConnectedDevice(String s)
    {
    }

    public final void onReceiveSW(String s)
    {
    }

    /**
     * Keys and hex-decoded labels are filled in the same LinkedHashMap iteration order. Label
     * index i therefore matches aidList.get(i) when selectAid is called.
     */
    public final void onReceiveSelectAIDs(LinkedHashMap<String,String> emvAID)
    {
        ArrayList<String> arraylist = new ArrayList<String>();
        ArrayList<String> arraylist1 = new ArrayList<String>();
        for(java.util.Iterator<Map.Entry<String,String>> iterator = emvAID.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry<String,String> entry = iterator.next();
            String s = entry.getKey();
            String s1 = entry.getValue();
            arraylist.add(s);
            arraylist1.add(PaymentUtils.hexToText(s1));
        }

        aidList = arraylist;
        view.getView().showMerchantList(arraylist1);
    }

    public final void onReceiveStatusResponse(String s)
    {
    }

    /**
     * ST100 and wppReader readers take the raw position. The ReaderMiura reader needs the AID key,
     * so aidList must have been filled by onReceiveSelectAIDs after the last beginTransaction
     * cleared it.
     */
    public final void selectAid(int position)
    {
        if(isSt100Reader())
        {
            st100Reader.selectAIDItem(position);
            return;
        }
        if(isMiuraReader())
        {
            miuraReader.selectAIDItem(aidList.get(position));
            return;
        } else
        if(isWppReader())
        {
            wppReader.selectAidItem(position);
            return;
        } else
        {
            return;
        }
    }

    /**
     * A typed, recognized reader sets busy to true, and a ReaderMiura reader also shows its idle
     * screen. An unrecognized non-empty type does nothing, and an empty type sets busy to false.
     */
    public final void updateIdleState()
    {
        if(!TextUtils.isEmpty(readerType))
        {
            if(isMiuraReader())
            {
                miuraReader.displayIdleScreen();
                view.setBusy(true);
                return;
            } else
            if(isSt100Reader())
            {
                view.setBusy(true);
                return;
            } else
            if(isWppReader())
            {
                view.setBusy(true);
                return;
            } else
            {
                return;
            }
        } else
        {
            view.setBusy(false);
            return;
        }
    }

    /**
     * Per-transaction fields are reset before routing, so data from a previous card is not reused.
     * amount itself is kept once set.
     */
    private void beginTransaction(String amount, boolean manual, boolean offline, boolean useFallbackRule)
    {
        if(TextUtils.isEmpty(this.amount))
        {
            this.amount = amount;
        }
        chipErrorCount = 0;
        fallbackMsr = false;
        maskedData = "";
        responseData = null;
        transactionData.clear();
        aidList = null;
        state = TransactionState.none;
        manualEntry = manual;
        offlineAllowed = offline;
        if(bankAccounts == null)
        {
            bankAccounts = VelsafenInterface.getInstance().getBankAccountList();
        }

        if(isSt100Reader())
        {
            state = TransactionState.start;
            // The ST100 flag is true when the amount equals the base amount: no tip or cashback added.
            boolean menual = !PaymentUtils.isPositiveAmount(view.getView().getTipAmount()) && !PaymentUtils.isPositiveAmount(view.getView().getCashbackAmount());
            st100Reader.startTransaction(view.getView().getTotalAmount(), view.getView().getCashAdvanceAmount(), config.currencyCode, menual, this.amount, view.getTitle());
            return;
        }
        // A non-M010 reader, or an M010 under the fallback rule, only prompts and waits. Its
        // card-present status 4 then calls startChipTransaction.
        if(isMiuraReader())
        {
            acceptingCard = true;
            if(miuraReader.SERIES != ReaderMiura.MIURA_TYPE.M010)
            {
                view.getView().showMessage(context.getResources().getString(R.string.msg_swipe_or_chip));
                return;
            }
            if(useFallbackRule)
            {
                view.getView().showMessage(context.getResources().getString(R.string.msg_swipe_or_chip));
                return;
            }
            miuraReader.startTransaction(view.getView().getTotalAmount(), view.getView().getCashAdvanceAmount(), config.currencyCode, amount, manual, offline, view.getTitle(), true);
            // A contactless start keeps the contactless prompt that startContactless already
            // showed.
            if(!contactless)
            {
                view.getView().showMessage(context.getResources().getString(R.string.msg_present_card));
                return;
            }
        } else if(isWppReader())
        {
            // wppReader readers get the fallback rule directly and move the state to start.
            state = TransactionState.start;
            wppReader.startCardTransaction(useFallbackRule);
            return;
        }
    }

    /**
     * The fallback rule comes from config.fgsCountTwo rather than from the caller.
     */
    public final void startTransaction(String amount, boolean manual, boolean offline)
    {
        beginTransaction(amount, manual, offline, config.fgsCountTwo);
    }

    /**
     * contactless is set before beginTransaction so the present-card prompt is skipped. The stored
     * amount and entry flags are reused, and the fallback rule is off.
     */
    public final void startContactless()
    {
        view.getView().showMessage(context.getResources().getString(R.string.msg_contactless));
        contactless = true;
        beginTransaction(amount, manualEntry, offlineAllowed, false);
    }

    /**
     * Reached from card-present status 4. Unlike the direct start in beginTransaction, this passes
     * false as the last argument.
     */
    public final void startChipTransaction()
    {
        view.getView().showProgress(TransactionInterfaceListener.TRANXPROGRESS.reading);
        miuraReader.startTransaction(view.getView().getTotalAmount(), view.getView().getCashAdvanceAmount(), config.currencyCode, amount, manualEntry, offlineAllowed, view.getTitle(), false);
        state = TransactionState.start;
        acceptingCard = false;
        emvMode = true;
    }

    public final void continueWithAmount(String amount, String currencyCode, String bankAccount)
    {
        // Separators are removed to give a digit string. For example, "1,234.50" becomes "123450",
        // and "12.00" becomes "1200".
        String amt = amount.replace(".", "").replace(" ", "").replace("'", "").replace(",", "");
        if(emvMode)
        {
            miuraReader.continueTransactionAdjusted(amt, view.getView().getCashAdvanceAmount(), currencyCode, bankAccount);
            return;
        } else
        {
            // On the swipe path the arguments are ignored, and the stored fields go to the view.
            view.updateFields(transactionData);
            return;
        }
    }

    /**
     * Moving to receive makes later card-error and cancel statuses refresh the view instead of
     * showing an alert. onlineRequestByCard only reaches the ST100 family.
     */
    public final void continueTransaction(String amount, String currencyCode, String bankAccount, boolean onlineRequestByCard)
    {
        state = TransactionState.receive;
        if(isSt100Reader())
        {
            st100Reader.continueTransaction(amount, currencyCode, bankAccount, onlineRequestByCard);
            return;
        }
        if(isMiuraReader())
        {
            miuraReader.continueTransaction(amount, currencyCode, bankAccount);
            return;
        }
        if(isWppReader())
        {
            wppReader.continueTransaction(amount, currencyCode, bankAccount);
            return;
        }
    }

    /**
     * s and s1 become application_label and currency_code for the ReaderMiura request.
     * requireSignature is added as "1" only when true, and is otherwise absent.
     */
    public final void requestPin(String s, String s1, boolean requireSignature)
    {
        state = TransactionState.start;
        if(isSt100Reader())
        {
            st100Reader.requestPinBlock(requireSignature);
            return;
        }
        if(isMiuraReader())
        {
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("amount", view.getView().getTotalAmount());
            map.put("application_label", s);
            map.put("masked_data", maskedData);
            map.put("currency_code", s1);
            if(requireSignature)
            {
                map.put("requireSignature", "1");
            }
            miuraReader.requestPinBlock(map);
            return;
        }
        if(isWppReader())
            wppReader.requestPinBlock();
    }

    /**
     * Always writes to miuraReader, whatever the connected reader type.
     */
    public final void writeDisplay(String message)
    {
        miuraReader.writeDisplayText(message);
    }

    /**
     * PIN fields are merged into the current card fields, overwriting keys of the same name, then
     * sent to the view.
     */
    public final void onReceivePinBlockResponse(HashMap<String,String> seframPinBlock)
    {
        transactionData.putAll(seframPinBlock);
        view.updateFields(transactionData);
    }

    /**
     * Data without a ksn or cipher_text gets the settings dialog. Otherwise the map is tagged as
     * emv_chip for this reader, stored for resumeTransaction, and submitted unless an account
     * choice is pending.
     */
    public final void onReceiveTRMResponse(HashMap<String,String> trm)
    {
        if(TextUtils.isEmpty(trm.get("ksn")) || TextUtils.isEmpty(trm.get("cipher_text")))
        {
            showDataError();
            return;
        }
        trm.put("reader", readerType);
        trm.put("mode", "emv_chip");
        trmData = trm;
        if(!selectBankAccount())
        {
            submitData(trm);
            return;
        }
    }

    /**
     * Empty until a reader reports status 3, and empty again after status 0.
     */
    public final String getReaderType()
    {
        return readerType;
    }

    /**
     * Stops listening for the Bluetooth broadcasts the constructor registered.
     */
    public final void release()
    {
        context.unregisterReceiver(bluetoothStateReceiver);
    }



    /**
     * Restarts through startTransaction, so per-transaction state is reset again and the fallback
     * rule comes from config.
     */
    private DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialogInterface, int i)
        {
            startTransaction(amount, manualEntry, offlineAllowed);
        }
    };
    /**
     * Returns a ReaderMiura reader to its idle screen, clears the view, and starts a new
     * transaction. view must be a TransactionController.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialogInterface, int i)
        {
            if(isMiuraReader())
            {
                miuraReader.displayIdleScreen();
            }
            view.getView().clear();
            ((TransactionController)view).startTransaction(view.getTitle());
        }
    };
    /**
     * Leaves the state at none and only reopens card acceptance, so the next card event is handled
     * again.
     */
    private DialogInterface.OnClickListener resumeListener = new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialogInterface, int i)
        {
            acceptingCard = true;
        }
    };
    /**
     * Requires context to implement TransactionListenerRegistry. It removes the SETTINGS listener
     * from it.
     */
    private DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialoginterface, int i)
        {
            ((TransactionListenerRegistry)context).removeListener(AppConstants.TransactionType.SETTINGS);
        }
    };

    /**
     * start is set when a card read or PIN request begins, online when go-online data is passed
     * on, and receive after continueTransaction. Most errors and final responses return to none.
     */
    public static enum TransactionState
    {
        none, start, online, receive
    }
}
