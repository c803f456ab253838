/*
 * Runs a loyalty-points redemption screen: the cashier types how much of a purchase to cover with
 * points, and the screen sends that redemption on to the shared TransactionController. onCreate
 * reads the first map of the "redemWRT" intent list, which holds the sale "amount" and a
 * "loyalty_json" string. From these it works out the redeemable balance and copies the loyalty ids
 * into the same map. Keypad presses build the digit string enteredAmount, and refreshAmountDisplay
 * checks it against the balance and the sale total after each press. The continue button runs the
 * same checks, adds a denomination rule, then writes the redemption amount into the map and calls
 * postRedeemTransaction.
 */
package com.lanmenex.swiffpay.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.PaymentView;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.History;
import com.velsafen.sdk.TransactionInterfaceListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Redeem extends AppCompatActivity implements PaymentView {
    /**
     * Only element 0 is used. It is both the input read in onCreate and the request map that
     * postRedeemTransaction receives, after the loyalty keys and "redeptionAmount" are added to
     * it.
     */
    ArrayList<HashMap<String, String>> redemptionList;
    protected MerchantPreferences settings;
    protected LinearLayout keypadBackLayout;
    protected JSONObject loyaltyJson;
    protected Button continueButton;
    protected TransactionController transaction;
    protected TextView redeemAmountView;
    protected TextView totalAmountView;
    protected TextView loyaltyAmountView;
    /**
     * The sale total, kept as a "#.00" string with US digits so Double.valueOf can read it back in
     * each check.
     */
    protected String amount;
    /**
     * The balance the entered amount may not exceed, in the same "#.00" form as amount; when a
     * ratio is present it has already been divided by the ratio's second part.
     */
    protected String redeemableAmount;
    /**
     * The "ratio" value from the loyalty JSON. An empty string switches off the denomination check
     * in continueListener.
     */
    protected String ratio;
    protected boolean formatFlag = false;
    /**
     * Raw keypad digits with no separator. PaymentUtils.formatAmount turns it into a number before
     * any comparison, and an empty string means nothing has been entered yet.
     */
    protected String enteredAmount = "";
    /**
     * Caps the length of enteredAmount, counted in keypad characters rather than value. It is
     * copied once from MerchantPreferences.activeCount in onCreate.
     */
    protected int maxAmountLength =0;
    /**
     * The pattern "#.00" always gives two decimals but no leading zero for values under one; for
     * example, 0.5 formats as ".50".
     */
    private DecimalFormat amountFormat;
    protected TextView errorView;
    protected Button buttonOne;
    protected Button buttonFour;
    protected Button buttonSeven;
    protected Button buttonTwo;
    protected Button buttonFive;
    protected Button buttonEight;
    protected Button buttonZero;
    protected Button buttonThree;
    protected Button buttonSix;
    protected Button buttonNine;
    protected Button buttonDoubleZero;
    protected TextView currencyView;
    /**
     * The ratio split on ":". Element 0 is the step that a redemption must be a multiple of, and
     * element 1 divides the raw redeemable amount.
     */
    private String[] denominations;


    protected View.OnClickListener continueListener = new View.OnClickListener() { // Контроллер при продолжении оплаты

        @Override
        public void onClick(View v) {

            // The raw digits are converted to a numeric string first, so every check below
            // compares values, not keypad text.
            String amount_string = PaymentUtils.formatAmount(enteredAmount);
            // Nothing typed yet is treated as a zero redemption, so an empty entry passes the two
            // limit checks below.
            if (amount_string.isEmpty()) {
                   amount_string="0";
                }


            // The balance is checked first, so an amount that is over both the balance and the
            // sale total reports insufficient balance.
            if( Double.valueOf(amount_string)>Double.valueOf(redeemableAmount) ) {

                errorView.setVisibility(View.VISIBLE);
                redeemAmountView.setTextColor(getResources().getColor(R.color.decline));
                errorView.setText(getResources().getString(R.string.insufficient_balance));
                return;

            }else if(Double.valueOf(amount_string)>Double.valueOf(amount)){
                // Here the entry is within the balance but larger than the sale total. The red
                // colour stays until refreshAmountDisplay sees a valid entry again.
                errorView.setVisibility(View.VISIBLE);
                redeemAmountView.setTextColor(getResources().getColor(R.color.decline));
                errorView.setText(getResources().getString(R.string.larger_amount));

                return;
            }else {

                // With no ratio, any amount that passed the checks above is accepted. With a
                // ratio, the amount must also be an exact multiple of denominations[0]: with ratio
                // "10:2", 30 passes because 30 % 10 is 0, but 25 leaves 5 and is refused.
                if((ratio.isEmpty() && Double.valueOf(amount_string)<=Double.valueOf(redeemableAmount))
                        || (ratio!=null && !ratio.isEmpty() && (( (Double.valueOf(amount_string)%Double.valueOf(denominations[0]))==0)) && Double.valueOf(amount_string)<=Double.valueOf(redeemableAmount))) {

                    errorView.setVisibility(View.INVISIBLE);
                    // The amount is stored as Double's text form, so 30 becomes "30.0", not the
                    // "#.00" form used for the display.
                    redemptionList.get(0).put("redeptionAmount",""+Double.valueOf(amount_string));
                    // The filled-in map from onCreate, now holding the loyalty ids and the amount,
                    // is handed to the shared controller; this listener then returns with no
                    // further UI change.
                    transaction.postRedeemTransaction(redemptionList.get(0));
                    return;
                }else {

                    errorView.setVisibility(View.VISIBLE);
                    redeemAmountView.setTextColor(getResources().getColor(R.color.decline));
                    // The refusal message is filled with the required step, denominations[0].
                    errorView.setText(getResources().getString(R.string.required_denomination,denominations[0]));
                    return;
                }

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);
        PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.redeem_label));
        // A US-locale formatter keeps "." as the decimal separator, so the strings it builds parse
        // with Double.valueOf whatever the device locale is.
        amountFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        amountFormat.applyPattern("#.00");
        // The intent must carry a serialized list under "redemWRT" whose first map has "amount"
        // and "loyalty_json"; the cast and get(0) depend on that.
        redemptionList=(ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("redemWRT");
        // The sale total is normalised to two decimals, so "1234.5" becomes "1234.50".
        amount=amountFormat.format(Double.valueOf(redemptionList.get(0).get("amount")));

        try {
            // A JSONException from any of the getString calls below is only printed. Fields set
            // before the failure keep their values, and the ones after it stay unset.
            loyaltyJson=new JSONObject(redemptionList.get(0).get("loyalty_json"));
            ratio=loyaltyJson.getString("ratio");
            if(!ratio.isEmpty()) {
                denominations = ratio.split(":");
                // With ratio "10:2" and redeemableAmount "500", denominations becomes ["10","2"]
                // and the balance becomes 500 / 2 = 250.0, stored as "250.00".
                redeemableAmount =  amountFormat.format(Double.valueOf(loyaltyJson.getString("redeemableAmount")) / Double.valueOf(denominations[1]));
            }else {
                redeemableAmount=amountFormat.format(Double.valueOf(loyaltyJson.getString("redeemableAmount")));
            }


            // These three keys are copied into the request map here, so postRedeemTransaction
            // later gets them together with the redemption amount.
            redemptionList.get(0).put("xlsTrxId",loyaltyJson.getString("xlsTrxId"));
            redemptionList.get(0).put("redemptionPool",loyaltyJson.getString("redemptionPool"));
            redemptionList.get(0).put("redemptionRatio",loyaltyJson.getString("ratio"));

        }catch (JSONException e){
            e.printStackTrace();
        }



        // The controller is a shared instance, and assigning redeemActivity further down ties it
        // to this screen.
        transaction = TransactionController.getInstance();
        redeemAmountView = (TextView) this.findViewById(R.id.redeem_amount);
        totalAmountView=(TextView) findViewById(R.id.total_amount);
        loyaltyAmountView =(TextView)findViewById(R.id.loyalty_amount);
        errorView =(TextView)findViewById(R.id.error_msg);
        continueButton = (Button) findViewById(R.id.reader_continue);
        continueButton.setOnClickListener(continueListener);
        currencyView = (TextView) findViewById(R.id.currency);
        settings=new MerchantPreferences(this);
        // activeCount is static and is only set when it is 0. A length fixed by an earlier screen
        // is kept: 9 characters when the currency format string contains ".", otherwise 7.
        if (MerchantPreferences.activeCount == 0) {
            if (MerchantPreferences.getCurrencyFormat().contains(".")) {
                MerchantPreferences.activeCount = 9;
            }else {
                MerchantPreferences.activeCount = 7;
            }
        }
        maxAmountLength= MerchantPreferences.activeCount;
        // Registers this screen on the shared controller as redeemActivity.
        transaction.redeemActivity = this;
        String currencySymbol=PaymentUtils.currencySymbol(settings.currencyCode);
        // With fgsFlagFour set, the button and the balance label get the currency symbol in front.
        // Before any entry, the continue button shows the full sale amount.
        if(settings.fgsFlagFour) {
            continueButton.setText(currencySymbol+" "+PaymentUtils.formatAmount(amount, settings.currencyCode));
            loyaltyAmountView.setText(currencySymbol+" "+PaymentUtils.formatAmount(redeemableAmount, settings.currencyCode));


        }else {
            continueButton.setText(PaymentUtils.formatAmount(amount, settings.currencyCode));
            loyaltyAmountView.setText( PaymentUtils.formatAmount(redeemableAmount, settings.currencyCode));

        }

        buttonOne = (Button) findViewById(R.id.btn_one);
        buttonTwo = (Button) findViewById(R.id.btn_two);
        buttonThree = (Button) findViewById(R.id.btn_three);
        buttonFour = (Button) findViewById(R.id.btn_four);
        buttonFive = (Button) findViewById(R.id.btn_five);
        buttonSix = (Button) findViewById(R.id.btn_six);
        buttonSeven = (Button) findViewById(R.id.btn_seven);
        buttonEight = (Button) findViewById(R.id.btn_eight);
        buttonNine = (Button) findViewById(R.id.btn_nine);


        buttonDoubleZero = (Button) findViewById(R.id.btn_doublezero);
        buttonZero = (Button) findViewById(R.id.btn_zero);
        keypadBackLayout = (LinearLayout) findViewById(R.id.btn_back);



        buttonOne.setOnClickListener(keypadListener);
        buttonTwo.setOnClickListener(keypadListener);
        buttonThree.setOnClickListener(keypadListener);
        buttonFour.setOnClickListener(keypadListener);
        buttonFive.setOnClickListener(keypadListener);
        buttonSix.setOnClickListener(keypadListener);
        buttonSeven.setOnClickListener(keypadListener);
        buttonEight.setOnClickListener(keypadListener);
        buttonNine.setOnClickListener(keypadListener);

        buttonZero.setOnClickListener(keypadListener);
        buttonDoubleZero.setOnClickListener(keypadListener);
        keypadBackLayout.setOnClickListener(keypadListener);


        // Portrait and landscape both use 40sp; only any other orientation value falls through to
        // 80sp.
        int orientation = getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == orientation || Configuration.ORIENTATION_LANDSCAPE == orientation) {

            setKeypadTextSize(40);
        } else {
            setKeypadTextSize(80);
        }

        if(settings.fgsFlagFour) {
            String currencySymbol2=PaymentUtils.currencySymbol(settings.currencyCode);
            // A three-character symbol is shown through the currency code view instead of being
            // prefixed. The total amount text is set in each branch.
            if (currencySymbol2.length() == 3) {
                currencyView.setVisibility(View.VISIBLE);
                currencyView.setText(settings.currencyCode);
                totalAmountView.setText(PaymentUtils.formatAmount(amount, settings.currencyCode, formatFlag));
                redeemAmountView.setText(settings.currencyCode+" "+PaymentUtils.formatAmount("0", settings.currencyCode, formatFlag));
            }else {
                currencyView.setVisibility(View.GONE);
                redeemAmountView.setText( currencySymbol2 + " "+PaymentUtils.formatAmount("0", settings.currencyCode, formatFlag));
                totalAmountView.setText(currencySymbol2+" "+PaymentUtils.formatAmount(amount, settings.currencyCode, formatFlag));
            }
        } else {
            currencyView.setVisibility(View.VISIBLE);
            currencyView.setText(settings.currencyCode);
            totalAmountView.setText(PaymentUtils.formatAmount(amount, settings.currencyCode, formatFlag));
            redeemAmountView.setText(settings.currencyCode+" "+PaymentUtils.formatAmount("0", settings.currencyCode, formatFlag));
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home arrow asks for confirmation instead of leaving at once, in the same way
        // as the back key.
        switch (item.getItemId()) {

            case android.R.id.home:

                showCancelConfirm();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The confirmation dialog uses noListener for "no" and exitListener for "yes". Only "yes" ends
     * the activity through finish().
     */
    private void showCancelConfirm() {
        PaymentUtils.showAlertDialogWithCancel(this,
                null,
                getResources().getString(R.string.alert_signature_cancellation),
                noListener,
                exitListener,
                getResources().getString(R.string.no),
                getResources().getString(R.string.yes));

    }

    @Override
    public void onBackPressed() {
        showCancelConfirm();
    }

    /**
     * This and the other PaymentView callbacks and getters below have empty bodies or return null
     * or false; in this class the redemption reaches the controller only through
     * postRedeemTransaction in continueListener.
     */
    @Override
    public void showProgress(TransactionInterfaceListener.TRANXPROGRESS status) {

    }

    @Override
    public void showMessage(String msg) {

    }

    @Override
    public void showResult(String status, String msg) {

    }

    @Override
    public void showDialog(String status, String msg, DialogInterface.OnClickListener success, DialogInterface.OnClickListener decline, String successMsg, String declineMsg) {

    }

    @Override
    public void showMerchantList(ArrayList<String> result) {

    }

    @Override
    public void showReceipt(HashMap<String, String> results) {

    }

    @Override
    public void showTransaction(HashMap<String, String> results, String currency) {

    }

    @Override
    public void showDetails(LinkedHashMap<String, String> results) {

    }

    @Override
    public void setBatteryLevel(int currentStep){

    }

    @Override
    public void setField(String fieldId, String value) {

    }

    @Override
    public void showSummary(HashMap<String, String> results) {

    }

    @Override
    public void setLabel(String fieldId, String value) {

    }

    @Override
    public void showFields(HashMap<String, String> results) {

    }

    @Override
    public String getCashAdvanceAmount() {
        return null;
    }


    @Override
    public boolean isCashbackEnabled() {
        return false;
    }

    @Override
    public String getRef1() {
        return null;
    }


    @Override
    public String getStaffPin() {
        return null;
    }

    @Override
    public String getMerchantPartnerKey() {
        return null;
    }

    @Override
    public String getCashbackAmount() {
        return null;
    }

    @Override
    public void clear() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public History getHistory() {
        return null;
    }

    @Override
    public String getRef3() {
        return null;
    }

    @Override
    public void resetProgressSteps() {

    }

    @Override
    public void dismissDialog() {

    }

    @Override
    public String getTipAmount() {
        return null;
    }

    @Override
    public String getRef2() {
        return null;
    }

    @Override
    public void resetInputs() {

    }

    @Override
    public String getRef4() {
        return null;
    }

    @Override
    public String getTotalAmount() {
        return null;
    }




    /**
     * The "yes" choice in the cancel dialog closes the screen without posting any redemption.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            finish();

        }
    };
    /**
     * The "no" choice has an empty body, so the screen and the typed amount stay as they were.
     */
    DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {


        }
    };


    private void setKeypadTextSize(int size) { // Управление изображение числоваой клавиатуры

        // Sizes are in scaled pixels, so the user's font-scale setting still applies on top of the
        // value given.
        buttonOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        buttonTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        buttonThree.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        buttonFour.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        buttonFive.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        buttonSix.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        buttonSeven.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        buttonEight.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        buttonNine.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        buttonDoubleZero.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        buttonZero.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

    }

    private void refreshAmountDisplay() { //Управление сумма в вводе

        // Starts at zero, so with an empty entry both limit checks below compare 0 against the
        // balance and the sale total.
        double totalValueDigit = 0;
        String currencySymbol=PaymentUtils.currencySymbol(settings.currencyCode);
        if(!enteredAmount.equals("")) {

            String amount_string = PaymentUtils.formatAmount(enteredAmount);
            totalValueDigit = Double.parseDouble(amount_string);
        }
        // The order of checks matches continueListener: balance first, then sale total. On either
        // error the continue button keeps the text from the last valid entry.
        if( !enteredAmount.equals("") && Double.parseDouble(redeemableAmount)<totalValueDigit ) {
            errorView.setVisibility(View.VISIBLE);
            redeemAmountView.setTextColor(getResources().getColor(R.color.decline));
            errorView.setText(getResources().getString(R.string.insufficient_balance));

        }else if(totalValueDigit>Double.valueOf(amount)){
            // The entry is within the balance but larger than the sale total.
            errorView.setVisibility(View.VISIBLE);
            redeemAmountView.setTextColor(getResources().getColor(R.color.decline));
            errorView.setText(getResources().getString(R.string.larger_amount));

        }else {

            // With no entry the button shows the whole sale amount. Otherwise it shows what
            // remains after the redemption: for a sale of 100.00 with 30 entered, it shows 70.00.
            if(enteredAmount.equals("")) {
                continueButton.setText(currencySymbol+" "+ PaymentUtils.formatAmount( ""+Double.parseDouble(amount),settings.currencyCode));
                redeemAmountView.setTextColor(getResources().getColor(R.color.cash_amount));
            }else {
                // Subtraction is done in double and re-formatted to "#.00" before display
                // formatting, so a value like 69.999999 shows as 70.00.
                continueButton.setText(currencySymbol+" "+ PaymentUtils.formatAmount(amountFormat.format(Double.parseDouble(amount)-totalValueDigit), settings.currencyCode));
                redeemAmountView.setTextColor(getResources().getColor(R.color.tab_bg));
            }
            errorView.setVisibility(View.INVISIBLE);
            errorView.setText("");

        }


        // This block sets the redeem field's text whatever the checks above found, so an amount
        // that is too large is still shown, in red.
        if (enteredAmount.equals("")) {
            if(settings.fgsFlagFour) {
                redeemAmountView.setText(currencySymbol + " " + PaymentUtils.formatAmount("0", settings.currencyCode));
                continueButton.setText( currencySymbol+" "+PaymentUtils.formatAmount(amount, settings.currencyCode));
            }else {
                redeemAmountView.setText( PaymentUtils.formatAmount("0", settings.currencyCode));
            }

            errorView.setVisibility(View.INVISIBLE);
            errorView.setText("");
        } else {
            // With fgsFlagFour set, the currency symbol is put in front of the redeem field,
            // matching the labels set up in onCreate.
            if(settings.fgsFlagFour){
                redeemAmountView.setText( currencySymbol + " " + PaymentUtils.formatAmount(enteredAmount, settings.currencyCode));
            }else {
                redeemAmountView.setText( PaymentUtils.formatAmount(enteredAmount, settings.currencyCode));
            }


        }



        String transaction_amount = redeemAmountView.getText().toString();

    }

    private View.OnClickListener keypadListener = new View.OnClickListener() { //Управление числоваой клавиатуры

        @Override
        public void onClick(View v) {

            // Each digit case below follows the same steps: skip a leading zero, enforce
            // maxAmountLength, append, then refresh the display.
            String value;
            String firstCharacter;

            switch (v.getId()) {


                case R.id.btn_doublezero:
                    firstCharacter= "00";
                    value = "00";
                    // "00" pressed on an empty entry is ignored, so the digit string never starts
                    // with a zero.
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    // Length is counted in characters, so "00" takes two places: with a limit of 9
                    // and 8 digits entered, "00" is refused but a single digit is accepted.
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    // Each accepted key is followed at once by refreshAmountDisplay, so the labels
                    // and error text always match enteredAmount.
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();

                    break;
                case R.id.btn_one:
                    firstCharacter= "1";
                    value = "1";
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();
                    break;

                case R.id.btn_two:
                    firstCharacter= "2";
                    value = "2";
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();

                    break;
                case R.id.btn_three:
                    firstCharacter= "3";
                    value = "3";
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();

                    break;
                case R.id.btn_four:
                    firstCharacter= "4";
                    value = "4";
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();

                    break;
                case R.id.btn_five:
                    firstCharacter= "5";
                    value = "5";
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();

                    break;
                case R.id.btn_six:
                    firstCharacter= "6";
                    value = "6";
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();

                    break;
                case R.id.btn_seven:
                    firstCharacter= "7";
                    value = "7";
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();

                    break;
                case R.id.btn_eight:
                    firstCharacter= "8";
                    value = "8";
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();

                    break;
                case R.id.btn_nine:
                    firstCharacter= "9";
                    value = "9";
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();

                    break;
                case R.id.btn_zero:
                    value = "0";
                    firstCharacter= "0";
                    // A single "0" pressed on an empty entry is ignored, just like "00".
                    if(((firstCharacter.equals("0") || firstCharacter.equals("00")) && enteredAmount.length() == 0)) {
                        return;
                    }
                    if (enteredAmount.length() + value.length() > maxAmountLength) {

                        return;
                    }
                    enteredAmount = enteredAmount + value;
                    refreshAmountDisplay();

                    break;

                case R.id.btn_back:
                    // Backspace removes one character; on an empty entry it does nothing and skips
                    // the refresh.
                    if (!TextUtils.isEmpty(enteredAmount)) {
                        enteredAmount = enteredAmount.substring(0,enteredAmount.length() - 1);
                        refreshAmountDisplay();
                    }
                    break;
            }
        }
    };
}
