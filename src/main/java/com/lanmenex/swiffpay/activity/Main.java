/*
 * Runs the app's main screen: a navigation drawer whose rows map to AppConstants.TransactionType
 * values, plus ten screen objects created once in onCreate, of which showSection keeps one
 * current. Drawer taps, the logout dialog listeners and the first onResume all switch screens
 * through showSection, which also updates the selection, the title and the shared
 * TransactionController's handlers. onCreate must build the drawer adapter before refresh and set
 * up the controller that the first onResume uses to start the readers; onDestroy releases them.
 * The activity also serves the options menu, history CSV export, void and back-press results, and
 * pending-status replies that drive the history badge.
 */
package com.lanmenex.swiffpay.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.i;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.TransactionListenerRegistry;
import com.lanmenex.swiffpay.history.AmountEntryFragment;
import com.lanmenex.swiffpay.history.AppInfoFragment;
import com.lanmenex.swiffpay.history.CashAdvanceFlow;
import com.lanmenex.swiffpay.history.CashbackFlow;
import com.lanmenex.swiffpay.history.ChequeFragment;
import com.lanmenex.swiffpay.history.HelpListFragment;
import com.lanmenex.swiffpay.history.HistoryFragment;
import com.lanmenex.swiffpay.history.InstallmentScreen;
import com.lanmenex.swiffpay.history.PreauthScreen;
import com.lanmenex.swiffpay.history.ReceiptFragment;
import com.lanmenex.swiffpay.history.SettingsFragment;
import com.lanmenex.swiffpay.history.SettingsOpener;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.lanmenex.swiffpay.widgets.DrawerListAdapter;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionStatus;
import com.velsafen.sdk.TransactionStatusListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteException;

public class Main extends android.support.v7.app.c implements HistoryFragment.OnHistoryClearListener, TransactionListenerRegistry, TransactionStatusListener {
    private CashbackFlow cardFragment;
    private InstallmentScreen installmentFragment;
    private PreauthScreen preauthFragment;
    private AmountEntryFragment cashFragment;
    private CashAdvanceFlow cashAdvanceFragment;
    private ChequeFragment chequeFragment;
    private AppInfoFragment aboutFragment;
    private HistoryFragment historyFragment;
    private HelpListFragment helpFragment;
    private SettingsFragment settingsFragment;
    /**
     * Screen chosen by the last showSection call that picked one; LOGOUT leaves it unchanged. Its
     * J value is compared with the AppConstants tags in onPrepareOptionsMenu and in the multi_user
     * menu case.
     */
    private i currentFragment;
    /**
     * Last section shown other than LOGOUT; LogoutCancelListener reads it to put the drawer
     * selection and checked row back after the logout prompt is cancelled.
     */
    AppConstants.TransactionType selectedSection;
    /**
     * When true, the next showSection(CARD) passes true to onLoadingChanged and then clears it;
     * onCreate and LogoutConfirmListener set it, so only the first card display after start-up or
     * after a confirmed logout gets true.
     */
    boolean cardScreenPending;
    private MerchantPreferences appSettings;
    private TransactionController paymentManager;
    private TextView badgeView;
    private String[] menuTitles;
    private Integer[] menuIcons;
    private Integer[] menuIconsWhite;
    /**
     * Package-private, as are menuAdapter, selectedSection and cardScreenPending, because the two
     * logout listeners in this package read or change them.
     */
    ListView drawerList;
    private android.support.v4.app.a_2 drawerToggle;
    private DrawerLayout drawerLayout;
    private TextView titleView;
    DrawerListAdapter menuAdapter;
    /**
     * Set at the end of onCreate and cleared inside onResume's first-run block, so reader start-up
     * and controller wiring happen once per activity instance rather than on every resume.
     */
    private boolean firstResume;
    /**
     * Request code used to start the void activity in onCreate; onActivityResult checks this
     * field, not its own same-named parameter, and on a match hands the void result back and
     * finishes Main.
     */
    private int requestCode = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        cardScreenPending = true;
        menuTitles = getResources().getStringArray(R.array.menu_list);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        // Drawer shadow
        Drawable shadow = android.support.v4.content.b.a(drawerLayout.getContext(), R.drawable.drawer_shadow);
        if (!DrawerLayout.c) {
            drawerLayout.m_2 = shadow;
            drawerLayout.a();
            drawerLayout.invalidate();
        }

        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.menu_header, drawerList, false);
        // The header is added as not selectable, so it takes list position 0 and the menu rows
        // begin at position 1; MenuItemClickListener and showSection (setItemChecked with
        // type.code, titles at code - 1) rely on this offset.
        drawerList.addHeaderView(header, null, false);

        appSettings = new MerchantPreferences(this);

        // Both icon arrays hold eleven drawables in the same row order, a normal and a white
        // variant per row; DrawerListAdapter receives them together with menuTitles, so adding or
        // moving a row means editing all three in step.
        this.menuIcons = new Integer[]{R.drawable.icon_card, R.drawable.icon_ipp, R.drawable.icon_preauth,
                R.drawable.icon_cash, R.drawable.icon_cash_advance, R.drawable.icon_cheque,
                R.drawable.icon_history, R.drawable.icon_settings,
                R.drawable.icon_support, R.drawable.icon_about,
                R.drawable.icon_logout,};
        this.menuIconsWhite = new Integer[]{R.drawable.icon_card_white, R.drawable.icon_ipp_white, R.drawable.icon_preauth_white,
                R.drawable.icon_cash_white, R.drawable.icon_cash_advance_white, R.drawable.icon_cheque_white,
                R.drawable.icon_history_white, R.drawable.icon_settings_white,
                R.drawable.icon_support_white, R.drawable.icon_about_white,
                R.drawable.icon_logout_white,};


        this.menuTitles = getResources().getStringArray(R.array.menu_list);
        this.menuAdapter = new DrawerListAdapter(this, this.menuTitles,
                this.menuIcons, this.menuIconsWhite);
        this.drawerList.setAdapter(menuAdapter);
        this.drawerList.setOnItemClickListener(new MenuItemClickListener());

        e().a().c(R.drawable.ic_menu);
		/*
         * to remove the shadow of action bar
		 */
        e().a().a(0.0F);

        e().a().a(true);
        e().a().c();
        e().a().b(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);

        e().a().a();
        e().a().a(R.layout.actionbar_view);

        this.titleView = (TextView) e().a().d().findViewById(R.id.title);
        // The title's click listener is menuToggleListener; it is detached again below when the
        // launch intent carries a source extra.
        titleView.setOnClickListener(this.menuToggleListener);

        this.badgeView = (TextView) e().a().d().findViewById(R.id.title_badge_count);

		/*
         * this callback method will be triggered when it is open, close and
		 * undefined
		 */
        this.drawerToggle = new android.support.v4.app.a_2(
                this,
                drawerLayout) {

        };

		/*
         * Set drawer toggle method to drawer layout
		 */
        this.drawerLayout.setDrawerListener(this.drawerToggle);

        // With a non-empty source extra, the drawer is locked closed and the title's click
        // listener is removed, so on this path the drawer cannot be used to change sections.
        if (!TextUtils.isEmpty(this.getIntent().getStringExtra("source"))) {
		/*
         * set the drawer layout to Locked mode
		 */
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		/*
         * remove the menu toggle button
		 */
            e().a().b(ActionBar.DISPLAY_SHOW_CUSTOM);

            titleView.setOnClickListener(null);
        }

		/*
         * Requirement for strictmode
		 */
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll turns off every StrictMode thread check, so disk and database work done on the
        // main thread, such as the history export in onOptionsItemSelected, is not reported or
        // penalised.
        StrictMode.setThreadPolicy(policy);

        firstResume = true;

        // interAppMode is read once here to choose the card screen; a ReceiptFragment is stored in
        // the CashbackFlow-typed field, and onKeyDown casts it back only when interAppMode is true
        // at that later moment.
        if (AppConstants.interAppMode) {
            cardFragment = new ReceiptFragment();
        } else {
            cardFragment = new CashbackFlow();
        }
        installmentFragment = new InstallmentScreen();
        preauthFragment = new PreauthScreen();
        cashFragment = new AmountEntryFragment();
        cashAdvanceFragment = new CashAdvanceFlow();
        chequeFragment = new ChequeFragment();
        historyFragment = new HistoryFragment();
        settingsFragment = new SettingsFragment();
        aboutFragment = new AppInfoFragment();
        helpFragment = new HelpListFragment();

        // All ten screens are passed to one transaction with their AppConstants tags;
        // currentFragment.J is later compared with these same tags to decide menu items.
        android.support.v4.app.s transaction = d().a();

        // Add all fragments with their tags
        transaction.b(cardFragment, AppConstants.paymentCardTag);
        transaction.b(installmentFragment, AppConstants.paymentInstallmentTag);
        transaction.b(preauthFragment, AppConstants.paymentPreauthTag);
        transaction.b(cashFragment, AppConstants.paymentCashTag);
        transaction.b(cashAdvanceFragment, AppConstants.cashAdvanceTag);
        transaction.b(chequeFragment, AppConstants.paymentChequeTag);
        transaction.b(historyFragment, AppConstants.historyTag);
        transaction.b(settingsFragment, AppConstants.settingsTag);
        transaction.b(helpFragment, AppConstants.helpTag);
        transaction.b(aboutFragment, AppConstants.aboutTag).b();

        // These four screens get the action bar title view, the same view whose text showSection
        // sets for every section.
        this.cardFragment.setTitleView(this.titleView);
        this.cashAdvanceFragment.setTitleView(this.titleView);
        this.installmentFragment.setTitleView(this.titleView);
        this.preauthFragment.setTitleView(this.titleView);

        VelsafenInterface.getInstance().setVerifyPin(true);
        // refresh has to run after menuAdapter is created, because it finishes by passing the
        // hidden row codes to that adapter.
        refresh();

        // The controller comes from a singleton and is initialised here; onResume and onDestroy
        // dereference paymentManager and its handlers without a null check, so this must happen in
        // onCreate.
        this.paymentManager = TransactionController.getInstance();
        this.paymentManager.init(this, this);

        // Check if it is invoked by a third party app
        String command = getIntent().getStringExtra("command");


        // compareTo returning 0 means the command is exactly void, case included; the void
        // activity receives every extra of the launch intent plus command=void and is started with
        // requestCode, so its reply lands in the first branch of onActivityResult.
        if (command != null && command.compareTo("void") == 0) {
            Intent refundIntent = new Intent(this, InterAppTranxVoidA.class);
            refundIntent.putExtras(getIntent().getExtras());
            refundIntent.putExtra("command", "void");
            startActivityForResult(refundIntent, requestCode);
        }
        // Call VelsafenInterface to get Transaction Status for all pending transactions
        // Check for pending transactions
        if (PaymentUtils.getPendingTransactionCount(this) > 0) {
            ArrayList<String> pendingTransRefList = PaymentUtils.getPendingList(this);
            VelsafenInterface.getInstance().getTransactionStatus(this, this,
                    String.valueOf(this.appSettings.nextNonce()), pendingTransRefList);
        }
    }

    /* (non-Javadoc)
     * @see com.lanmenex.swiffpay.history.HistoryFragment.OnHistoryClearListener#clear()
	 */
    @Override
    public final void clear() {

        // Implements HistoryFragment's clear callback and also runs after status replies; it
        // recomputes both badges from the pending count instead of resetting them. Example: 3
        // pending shows the action-bar badge reading 3 and sets the history row badge to 3; 0
        // hides the action-bar badge and sets the row badge to 0.
        int cnt = PaymentUtils.getPendingTransactionCount(this);
        if (cnt > 0) {
            this.badgeView.setVisibility(View.VISIBLE);
            // Locale.US keeps the digits ASCII whatever the device locale is.
            this.badgeView.setText(String.format(Locale.US, "%d", cnt));

            // update history item
            this.menuAdapter.setBadgeCount(AppConstants.TransactionType.HISTORY, cnt);
        } else {
            this.badgeView.setVisibility(View.GONE);

            // clear history item
            this.menuAdapter.setBadgeCount(AppConstants.TransactionType.HISTORY, 0);
        }
    }

    @Override
    public final void addListener(AppConstants.TransactionType type) {

        // Only SETTINGS does anything here, refreshing that screen's state; every other type is
        // ignored. showSection calls this for SETTINGS before the screen is shown.
        switch (type) {
            case SETTINGS:
                this.settingsFragment.refreshState();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items depend on the current screen's tag: each of the first two branches sets only the
        // item for its own screen, and any other screen hides both export and lock_settings.
        if (this.currentFragment.J.equals(AppConstants.historyTag)) {
            if (!this.historyFragment.isIdle()) {
                // Export is offered on the history screen only while that screen is not idle and
                // exportSupported is set; otherwise it is hidden.
                if (this.appSettings.exportSupported)
                    menu.findItem(R.id.export).setVisible(true);
                else
                    menu.findItem(R.id.export).setVisible(false);
            } else
                menu.findItem(R.id.export).setVisible(false);
        } else if (this.currentFragment.J.equals(AppConstants.settingsTag)) {
            // Unless settings are hidden, the lock item is shown and its icon follows the lock
            // state: icon_lock when access is locked, icon_unlock otherwise.
            if (!this.appSettings.isSettingsHidden()) {
                menu.findItem(R.id.lock_settings).setVisible(true);
                if (MerchantPreferences.isLockAccessSetting())
                    menu.findItem(R.id.lock_settings).setIcon(R.drawable.icon_lock);
                else
                    menu.findItem(R.id.lock_settings).setIcon(R.drawable.icon_unlock);
            } else
                menu.findItem(R.id.lock_settings).setVisible(false);
        } else {
            menu.findItem(R.id.export).setVisible(false);
            menu.findItem(R.id.lock_settings).setVisible(false);
        }
        // multi_user is shown only outside inter-app mode, with multi-merchant support, on the
        // card, installment or preauth screen, the three screens the multi_user case below can
        // forward to.
        if (!AppConstants.interAppMode && MerchantPreferences.isMultiMerchantSupported()
                && (this.currentFragment.J.equals(AppConstants.paymentCardTag)
                || this.currentFragment.J.equals(AppConstants.paymentInstallmentTag)
                || this.currentFragment.J.equals(AppConstants.paymentPreauthTag))) {
            menu.findItem(R.id.multi_user).setVisible(true);
        } else {
            menu.findItem(R.id.multi_user).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Let the drawer toggle handle the home button first
        android.support.v4.app.a_2 toggle = this.drawerToggle;
        if (item != null && item.getItemId() == android.R.id.home && toggle.c) {
            View drawer = toggle.b_3.a(Gravity.START);
            if (drawer != null ? DrawerLayout.f(drawer) : false) {
                toggle.b_3.c();
            } else {
                toggle.b_3.b();
            }
            return true;
        }

        switch (item.getItemId()) {

            // Unlike the other cases this one breaks instead of returning, so the item still
            // reaches super.onOptionsItemSelected; a locked setting asks for the merchant PIN
            // first, otherwise the enabled states are updated directly.
            case R.id.lock_settings:

                if (MerchantPreferences.isLockAccessSetting()) {
                    settingsFragment.showMerchantPinDialog();
                } else {
                    settingsFragment.updateEnabledStates();
                }
                break;

            case R.id.multi_user:

                // Forwards to the current payment screen; on any other screen nothing happens, yet
                // the item is still reported as handled.
                if (currentFragment.J.equals(AppConstants.paymentCardTag)) {
                    if (AppConstants.interAppMode) {
                        this.cardFragment.openMerchantList();
                    } else
                        this.cardFragment.openMerchantList();
                } else if (currentFragment.J.equals(AppConstants.paymentPreauthTag)) {
                    this.preauthFragment.openMerchantList();
                } else if (currentFragment.J.equals(AppConstants.paymentInstallmentTag)) {
                    this.installmentFragment.openMerchantList();
                }
                return true;

            case R.id.export:

                try {
                    String outFileName;

                    java.util.Calendar mCal = java.util.Calendar.getInstance();
                    // The file name carries only month, day and year (Export_MM-dd-yyyy.csv), so
                    // two exports on one day reuse the name; the FileOutputStream is opened
                    // without append, so the later export replaces the earlier file.
                    SimpleDateFormat tempDf = new SimpleDateFormat("MM-dd-yyyy");

                    String tempDate = tempDf.format(mCal.getTime());  // getting date
                    String tempResponseCode;

                    String tempTransType;
                    String tempResponseMsg;
                    String tempCurrency;
                    String tempAmount;
                    String tempTip;

                    String tempTransDate;
                    String tempTransNo;
                    String tempTransRef;
                    String tempName;
                    String tempPAN;
                    String tempOrderInfo;
                    String tempApprovalCode;
                    String tempTransMode;
                    String tempStatus;
                    String tempRef1;
                    String tempRef2;

                    String tempRef3;
                    String tempRef4;

                    outFileName = "Export_" + tempDate + ".csv";
                    boolean exported = false;

                    try {
                        // The CSV goes under getFilesDir() and its File is kept in
                        // historyFragment.tempFile for the share step; createNewFile returns false
                        // without error when the file already exists.
                        historyFragment.tempFile = new File(historyFragment.i().getFilesDir(), outFileName);

                        historyFragment.tempFile.createNewFile();

                        FileOutputStream outputStream = new FileOutputStream(historyFragment.tempFile);

                        // The three UTF-8 byte-order-mark bytes are written raw before the writer
                        // wraps the stream; the writer uses the default charset, which on Android
                        // is UTF-8, so the text matches the mark.
                        outputStream.write(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf});  // BOM header

                        OutputStreamWriter writer = new OutputStreamWriter(outputStream);
                        // The header and every data row have nineteen fields in the same order,
                        // and the four Ref headers carry a leading space from the ", RefN"
                        // strings; adding a column means changing both this header and the row
                        // built in the loop.
                        writer.append("Type");
                        writer.append(',');
                        writer.append("Status");
                        writer.append(',');
                        writer.append("Response Code");
                        writer.append(',');
                        writer.append("Response Message");
                        writer.append(',');
                        writer.append("Currency Code");
                        writer.append(',');
                        writer.append("Amount");
                        writer.append(',');
                        writer.append("Tip");
                        writer.append(',');
                        writer.append("Transaction Date");
                        writer.append(',');
                        writer.append("Transaction Number");
                        writer.append(',');
                        writer.append("Transaction Ref.");
                        writer.append(',');
                        writer.append("Name");
                        writer.append(',');
                        writer.append("Card Number");
                        writer.append(',');
                        writer.append("Order Info");
                        writer.append(',');
                        writer.append("Auth Code");
                        writer.append(',');
                        writer.append("Transaction Mode");
                        writer.append(", Ref1");
                        writer.append(", Ref2");
                        writer.append(", Ref3");
                        writer.append(", Ref4");

                        writer.append('\n');


                        // The database handle is kept on historyFragment and closed in the finally
                        // block whether or not the export succeeded.
                        historyFragment.database = DBModel.getInstance(historyFragment.i().getApplication()).getDatabase(false);

                        //Query String for Database
                        String QUERY = "SELECT * FROM history ORDER by id DESC";
                        //Returns a Cursor over the result set
                        Cursor cursor = historyFragment.database.rawQuery(QUERY, null);
                        // Rows come out by id from highest to lowest. With a null cursor exported
                        // stays false and nothing is shared; with an empty result only the header
                        // is written and the file is still shared.
                        if (cursor != null) {
                            //Move the cursor at Starting Row
                            if (cursor.moveToFirst()) {
                                do {

                                    // Each column index is looked up by name on every row, so the
                                    // column order of the history table does not matter here.
                                    tempTransType = cursor.getString(cursor.getColumnIndex("type"));
                                    tempStatus = cursor.getString(cursor.getColumnIndex("status"));
                                    tempResponseCode = cursor.getString(cursor.getColumnIndex("response_code"));
                                    tempResponseMsg = cursor.getString(cursor.getColumnIndex("response_msg"));
                                    tempCurrency = cursor.getString(cursor.getColumnIndex("currency_code"));
                                    tempAmount = cursor.getString(cursor.getColumnIndex("amount"));
                                    tempTip = cursor.getString(cursor.getColumnIndex("tip"));
                                    tempTransDate = cursor.getString(cursor.getColumnIndex("transaction_date"));

                                    tempTransNo = cursor.getString(cursor.getColumnIndex("transaction_num"));
                                    tempTransRef = cursor.getString(cursor.getColumnIndex("transaction_ref"));
                                    tempName = cursor.getString(cursor.getColumnIndex("ccname"));
                                    tempPAN = cursor.getString(cursor.getColumnIndex("ccnum"));
                                    tempOrderInfo = cursor.getString(cursor.getColumnIndex("order_info"));
                                    tempApprovalCode = cursor.getString(cursor.getColumnIndex("auth_code"));
                                    tempTransMode = cursor.getString(cursor.getColumnIndex("transaction_mode"));
                                    tempRef1 = cursor.getString(cursor.getColumnIndex("ref1_value"));
                                    tempRef2 = cursor.getString(cursor.getColumnIndex("ref2_value"));
                                    tempRef3 = cursor.getString(cursor.getColumnIndex("ref3_value"));
                                    tempRef4 = cursor.getString(cursor.getColumnIndex("ref4_value"));

                                    // Only the response message, amount and tip are wrapped in
                                    // double quotes, so a comma inside them stays within one
                                    // field; every other value is written unquoted.
                                    writer.append(tempTransType + ',' + tempStatus + ',' + tempResponseCode + ',' + '\"' + tempResponseMsg + '\"' + ',' + tempCurrency + ',' + '\"' + tempAmount + '\"' + ',' +
                                            '\"' + tempTip + '\"' + ',' + tempTransDate + ',' + tempTransNo + ',' + tempTransRef + ',' + tempName + ',' + tempPAN + ',' + tempOrderInfo + ',' + tempApprovalCode + ',' +
                                            tempTransMode + ',' + tempRef1 + ',' + tempRef2 + ',' + tempRef3 + ',' + tempRef4);
                                    writer.append('\n');
                                } while (cursor.moveToNext());//Move the cursor to the next row
                            }
                            cursor.close();
                            writer.close();
                            outputStream.close();
                            exported = true;
                        }
                    } catch (SQLiteException e) {
                        // A SQLiteException is logged under the history screen's class name and
                        // ends the export; an IOException skips this catch, runs the finally block
                        // and is then printed by the outer catch.
                        Log.e(historyFragment.getClass().getSimpleName(), "Could not create or Open the database");
                    } finally {
                        // This block runs after any outcome of the inner try. The file is
                        // shared only when the history was read and written completely.
                        historyFragment.database.close();
                        if (exported) {
                            Uri outFile = FileProvider.a(historyFragment.i(), "com.lanmenex.kazkom.emv.fileprovider", historyFragment.tempFile);

                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.putExtra(Intent.EXTRA_SUBJECT, "");
                            i.putExtra(Intent.EXTRA_STREAM, outFile);
                            i.setType("text/csv");

                            historyFragment.a(i);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Export always reports the item as handled, even after a failure.
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    private final class MenuItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public final void onItemClick(AdapterView<?> arg0, View arg1,
                                      int position, long arg3) {

            // position is used directly as an index into TransactionType.values(), so the enum's
            // declaration order must follow the drawer rows with the header at position 0; for
            // example, the first menu row, position 1, maps to values()[1].
            Main.this.showSection(AppConstants.TransactionType.values()[position]);
            Main.this.e().g();
        }
    }

    /**
     * Every screen change goes through here: drawer taps, onResume's first run, and
     * LogoutConfirmListener via removeListener. LOGOUT only opens a confirmation and leaves
     * selectedSection, the title, currentFragment and the checked row untouched, which is what
     * lets LogoutCancelListener restore the old selection.
     */
    private void showSection(AppConstants.TransactionType type) {

        // This runs for LOGOUT too, moving the adapter's selection onto the logout row until one
        // of the dialog listeners changes it again.
        this.menuAdapter.setSelectedItem(type);
        if (type != AppConstants.TransactionType.LOGOUT) {
            this.selectedSection = type;
            this.menuAdapter.setSelectedItem(type);

            // menuTitles has no header entry, hence code - 1: a type with code 1 shows
            // menuTitles[0].
            this.titleView.setText(this.menuTitles[type.code - 1]);
        }

        i fr = null;
        switch (type) {

            case SETTINGS:
                fr = this.settingsFragment;
                // Settings state is refreshed through addListener before the transaction below,
                // and SettingsOpener is posted to run 500 ms later on a Handler bound to the
                // calling thread's looper.
                addListener(type);

                SettingsFragment settings = this.settingsFragment;
                new Handler().postDelayed(new SettingsOpener(settings), 500);
                break;
            case CARD:

                fr = this.cardFragment;
                // Each payment screen passes itself as both arguments, so the shared controller's
                // handlers follow whichever payment screen was shown last; cash, cheque and the
                // non-payment screens leave them unchanged.
                this.paymentManager.setUiHandlers(cardFragment, cardFragment);
                // The pending flag is consumed here: true is passed once, then each later card
                // display passes false until the flag is set again. The other payment screens
                // always pass false.
                this.cardFragment.onLoadingChanged(this.cardScreenPending);
                this.cardScreenPending = false;
                break;

            case INSTALLMENT:
                fr = this.installmentFragment;
                this.paymentManager.setUiHandlers(installmentFragment, installmentFragment);
                this.installmentFragment.onLoadingChanged(false);
                break;

            case PREAUTH:

                fr = this.preauthFragment;
                this.paymentManager.setUiHandlers(preauthFragment, preauthFragment);
                this.preauthFragment.onLoadingChanged(false);
                break;

            case CASH:

                fr = this.cashFragment;
                // Cash reloads its configuration on each display but is not given to the
                // controller here.
                this.cashFragment.reloadConfig();
                break;

            case CASHADVANCE:

                fr = this.cashAdvanceFragment;
                this.paymentManager.setUiHandlers(cashAdvanceFragment, cashAdvanceFragment);
                this.cashAdvanceFragment.onLoadingChanged(false);
                break;

            case CHEQUE:

                fr = this.chequeFragment;
                this.chequeFragment.refreshView();
                break;

            case HISTORY:

                fr = this.historyFragment;
                this.historyFragment.refreshHistory();
                break;

            case HELP:
                fr = this.helpFragment;
                break;

            case ABOUT:
                fr = this.aboutFragment;
                break;

            case LOGOUT:
                // Only the dialog is shown here; the cancel listener restores the previous
                // selection and the confirm listener switches to the card screen.
                PaymentUtils.showAlertDialogWithCancel(this, getResources().getString(R.string.logout_title),
                        getResources().getString(R.string.logout_msg), new LogoutCancelListener(this),
                        new LogoutConfirmListener(this), getResources().getString(R.string.logout_no),
                        getResources().getString(R.string.logout_yes));
                break;

            default:
                break;
        }

        // fr stays null only for LOGOUT and the default case, and then the visible screen and
        // currentFragment are left as they are.
        if (fr != null) {

            android.support.v4.app.s transaction = d().a();

            if (this.currentFragment != null) {
                // Hide current main fragment
                transaction.b(this.currentFragment);
            }

            // Show  main fragment
            transaction.c(fr).b();
            // Recorded after the transaction so the next call knows which screen to pass to b, and
            // onPrepareOptionsMenu sees the new tag.
            this.currentFragment = fr;
        }

        // Uses type.code as the list position, which counts the header, unlike the title index
        // above.
        if (type != AppConstants.TransactionType.LOGOUT)
            this.drawerList.setItemChecked(type.code, true);

        this.drawerLayout.e(this.drawerList);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // First resume only: the card screen becomes the controller's handler, all ten screens go
        // through one more transaction, the readers start, the four payment screens get the
        // controller, and finally the card screen is shown.
        if (this.firstResume) {
            this.paymentManager.setUiHandlers(this.cardFragment, this.cardFragment);

            android.support.v4.app.s transaction = d().a();

            transaction.b(this.cardFragment);
            transaction.b(this.installmentFragment);
            transaction.b(this.preauthFragment);
            transaction.b(this.cashFragment);
            transaction.b(this.cashAdvanceFragment);
            transaction.b(this.chequeFragment);
            transaction.b(this.historyFragment);
            transaction.b(this.settingsFragment);
            transaction.b(this.helpFragment);
            transaction.b(this.aboutFragment).b();

            // Start Card Reader
            this.paymentManager.bbposHandler.startReader();

            //  UsbEmvReaderHandler
            this.paymentManager.ibankHandler.registerUsbReceiver();

            // miura start checking connections
            this.paymentManager.readerManager.checkConnection(false);

            // Only the four screens that call setUiHandlers in showSection receive the controller,
            // and they receive it before the card screen is first shown below.
            this.cardFragment.setTransactionController(this.paymentManager);

            this.installmentFragment.setTransactionController(this.paymentManager);

            this.preauthFragment.setTransactionController(this.paymentManager);

            this.cashAdvanceFragment.setTransactionController(this.paymentManager);

            this.firstResume = false;

            // Shows the card screen through showSection; cardScreenPending is still true from
            // onCreate, so onLoadingChanged receives true this first time.
            removeListener(AppConstants.TransactionType.CARD);
        }

		/*
         * Lock the app in portrait mode below Honeycomb and on phones
		 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!getResources().getBoolean(R.bool.is_tablet))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {

        // The four release calls run in order; an IllegalArgumentException from any of them skips
        // the rest and is ignored, and super.onDestroy still runs.
        try {
            this.paymentManager.bbposHandler.stopListening();
            this.paymentManager.bbposHandler.releaseReader();
            this.paymentManager.readerManager.release();
            this.paymentManager.ibankHandler.unregisterUsbReceiver();
        } catch (IllegalArgumentException ignored) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    /*
     * Handles back button press
	 */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // backPressed is set on the card screen for every back key, in either mode.
            this.cardFragment.backPressed = true;
            if (AppConstants.interAppMode) {
                try {
                    // The cast fails when interAppMode was false at onCreate and a CashbackFlow
                    // was created; the activity then finishes without setting any result here.
                    ReceiptFragment paymentScreen = (ReceiptFragment) this.cardFragment;

                    // The reply uses response code -999 with empty card and transaction fields,
                    // echoing only the amount, contact and reference values held by
                    // interAppHandler.
                    Intent data = new Intent();
                    Activity mActivity = paymentScreen.i();
                    mActivity.setResult(Activity.RESULT_OK, data);

                    data.putExtra("amount", paymentScreen.interAppHandler.amount);
                    data.putExtra("transaction_response_code", "-999");
                    data.putExtra("transaction_number", "");
                    data.putExtra("transaction_ref", "");
                    data.putExtra("order_info", "");
                    data.putExtra("auth_code", "");
                    data.putExtra("card_type", "");
                    data.putExtra("cc_name", "");
                    data.putExtra("cc_number", "");
                    data.putExtra("currency", "");
                    data.putExtra("TSI", "");
                    data.putExtra("TVR", "");
                    data.putExtra("CVMResult", "");
                    // Contact and reference values are each put under two key names (email and
                    // customer_email, sms and mobile, refN and ref_N), so a caller reading either
                    // spelling gets the same value.
                    data.putExtra("customer_email", paymentScreen.interAppHandler.email);
                    data.putExtra("email", paymentScreen.interAppHandler.email);
                    data.putExtra("sms", paymentScreen.interAppHandler.mobile);
                    data.putExtra("mobile", paymentScreen.interAppHandler.mobile);

                    data.putExtra("ref1", paymentScreen.interAppHandler.ref1);
                    data.putExtra("ref_1", paymentScreen.interAppHandler.ref1);
                    data.putExtra("ref2", paymentScreen.interAppHandler.ref2);
                    data.putExtra("ref_2", paymentScreen.interAppHandler.ref2);
                    data.putExtra("ref3", paymentScreen.interAppHandler.ref3);
                    data.putExtra("ref_3", paymentScreen.interAppHandler.ref3);
                    data.putExtra("ref4", paymentScreen.interAppHandler.ref4);
                    data.putExtra("ref_4", paymentScreen.interAppHandler.ref4);
                    data.putExtra("extra", paymentScreen.interAppHandler.extra);

                    // reset runs only after every value has been copied into the intent.
                    paymentScreen.interAppHandler.reset();

                    paymentScreen.i().finish();
                } catch (ClassCastException cce) {
                    finish();
                }
            }
        }
        // The back key still goes on to the default handling afterwards, in both modes.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The void reply is passed back as RESULT_OK whatever resultCode the void activity
        // returned, with command=void added; with no data, Main finishes without setting a result.
        if (requestCode == this.requestCode) {

            if (data != null) {
                data.putExtra("command", "void");
                setResult(RESULT_OK, data);
            }
            finish();
            return;
        }

        // Results that can change the stored history
        switch (requestCode) {
            // Request codes 10 to 14 all lead to a history reload; any other code is ignored.
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                this.historyFragment.refreshHistory();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.drawerToggle.a();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Pass any configuration change to the drawer toggle
        android.support.v4.app.a_2 toggle = this.drawerToggle;

        if (!toggle.d)
            toggle.e = toggle.d();

        toggle.f = android.support.v4.content.b.a(toggle.a, toggle.g);
        toggle.a();
    }

    @Override
    public final void removeListener(AppConstants.TransactionType selectFragment) {

        // Despite its name, this only shows the given section; LogoutConfirmListener and onResume
        // both call it with CARD.
        showSection(selectFragment);
    }

    @Override
    public final void refreshOptionsMenu() {
        // invalidateOptionsMenu makes Android prepare the menu again, so onPrepareOptionsMenu
        // recomputes the items for the current screen and settings.
        invalidateOptionsMenu();
    }

    @Override
    public final void refresh() {
        // Preferences are reloaded before the support checks read them. Each unsupported feature
        // adds its type code to the hidden list; card, history, settings and about are never added
        // here. Example: with only cheque and help disabled the list is [CHEQUE.code, HELP.code].
        this.appSettings.loadPreferences();

        // Get hidden menu item
        ArrayList<Integer> hiddenItems = new ArrayList<Integer>();

        if (!MerchantPreferences.isInstallmentSupported())
            hiddenItems.add(AppConstants.TransactionType.INSTALLMENT.code);
        if (!MerchantPreferences.isPreAuthSupported()) {
            hiddenItems.add(AppConstants.TransactionType.PREAUTH.code);
        }
        if (!MerchantPreferences.isCashSupported()) {
            hiddenItems.add(AppConstants.TransactionType.CASH.code);
        }
        if (!MerchantPreferences.isChequeSupported()) {
            hiddenItems.add(AppConstants.TransactionType.CHEQUE.code);
        }

        if (!this.appSettings.isHelpEnabled()) {
            hiddenItems.add(AppConstants.TransactionType.HELP.code);
        }

        if (!MerchantPreferences.isLoginSupported()) {
            hiddenItems.add(AppConstants.TransactionType.LOGOUT.code);
        }

        if (!this.appSettings.cashAdvanceSupported)
            hiddenItems.add(AppConstants.TransactionType.CASHADVANCE.code);

        this.menuAdapter.setHiddenPositions(hiddenItems);
    }

    /**
     * Attached to the action bar title in onCreate and detached when a source extra is present; it
     * chooses between drawerLayout.c and drawerLayout.b based on drawerLayout.d.
     */
    private final View.OnClickListener menuToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (drawerLayout.d())
                drawerLayout.c();
            else
                drawerLayout.b();
        }
    };


    @Override
    public void onReceiveGetTransactionStatus(String ack, String errorMsg,
                                              ArrayList<TransactionStatus> transStatusList) {
        // A null list saves nothing, but clear still runs, so the badges are recomputed from the
        // stored pending count after every reply; ack and errorMsg are not checked.
        if (transStatusList != null) {

            for (TransactionStatus i : transStatusList) {
                i.toHashMap().toString();

                // Each status is saved through PaymentUtils from its hash-map form before clear
                // recomputes the badges.
                PaymentUtils.saveTransactionResult(Main.this, i.toHashMap());
            }
        }
        clear();
    }

    @Override
    public void onReceiveGetTransactionHistoryByTransRef(String ack, String errorMsg,
                                                         ArrayList<TransactionStatus> transactionStatusList) {
    }

    @Override
    public void onReceiveGetSettledTransactionInfoByTransRef(String ack, String errorMsg,
                                                             ArrayList<TransactionStatus> transactionStatusList) {

        // Not using this
    }
}
