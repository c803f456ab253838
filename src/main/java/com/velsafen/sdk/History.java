/*
 * Holds one payment transaction record as public string fields and moves it between four forms: an
 * Android Parcel string array, a key/value map of transaction results, rows of the SQLCipher
 * "history" table, and literal SQL text. Instance methods load the newest row, rebuild a record
 * from a reference, or save the current fields, inserting a new row or updating the one with the
 * same order_info. Static methods run table-wide work: totals, void, capture, refund and
 * settlement status changes, pending counts and lists. Every SQL statement is built by
 * concatenation, with values passed through escape. getTransactionStatusByRef, getPendingList and
 * getTransactionRefPos close the database they are given, so callers must reopen it afterwards.
 */
package com.velsafen.sdk;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * One transaction as 52 public string fields, with no validation or getters. The same fields
 * appear in five hand-kept lists: the parcel array, reset, insertQuery and updateQuery, and the
 * cursor readers, so adding a field means touching each of them and keeping the parcel index
 * positions in step.
 */
public class History implements Parcelable {

    /**
     * Compared by the queries below against 'pay', 'refund', 'void', 'cash', 'installment' and
     * 'authorization'; saveToDB also tests it for 'refund' without regard to case.
     */
    public String type;
    /**
     * Lifecycle value that the static methods move through 'done', 'captured', 'voided',
     * 'settled', 'voidSettled' and 'refunded'. Values starting with 'pending' are counted and
     * listed as pending.
     */
    public String status;
    /**
     * The totals, settlement and refund queries only consider rows whose stored text equals '0'.
     */
    public String response_code;
    public String response_msg;
    public String currency_code;
    /**
     * Kept as text; the total methods parse the stored column with Double.parseDouble, so a value
     * that does not parse as a double makes them throw.
     */
    public String amount;
    public String transaction_date;
    public String transaction_num;
    /**
     * Key for the single-row status changes (void, capture, charge slip, signature).
     * voidTransaction and capturePreAuth overwrite it with the new reference, so after either call
     * the row is found only by the new value.
     */
    public String transaction_ref;
    /**
     * The CARD default only survives on objects built with the no-argument constructor: the parcel
     * and cursor readers overwrite it, the map constructor sets it itself, and reset clears it to
     * "".
     */
    public String transaction_mode = "CARD";
    public String ccname;
    public String ccnum;
    /**
     * Row identity for saving: transactionExists checks it and updateQuery uses it as the only
     * WHERE condition, so two records that share an order_info overwrite each other.
     */
    public String order_info;
    public String auth_code;
    public String card_type;
    /**
     * Written per row by updateChargeSlipStatus, which matches on transaction_ref.
     */
    public String requireChargeSlip;
    public String tsi;
    public String tvr;
    public String cvm_result;
    public String application_label;
    public String aid;
    public String ref1_label;
    public String ref2_label;
    public String ref3_label;
    public String ref4_label;
    public String ref1_value;
    public String ref2_value;
    public String ref3_value;
    public String ref4_value;
    public String merchant_id;
    public String terminal_id;
    public String tip;
    public String initial_amount;
    public String user;
    public String exchange_rate;
    public String converted_amount;
    public String converted_initial_amount;
    public String converted_tip;
    public String foreign_currency;
    public String installment_months;
    public String installment_plan;
    /**
     * Neither insertQuery nor updateQuery writes this column; saveReqSignature sets it on its own,
     * storing 'true' or 'false'.
     */
    public String require_signature;
    public String merchant_name;
    public String signature;
    public String cashback_amount;
    public String converted_cashback;
    public String cash_advance_amount;
    public String iad;
    public String arqc;
    public String tc;
    public String app_preferred_name;
    /**
     * The map constructor fills this from "redemption_data" when that key is present and only
     * falls back to "loyalty_json" when it is not.
     */
    public String loyalty_json;

    public History() {}

    /**
     * Rebuilds a record from the string array written by writeToParcel. Index n here must hold the
     * field written at position n there; for example index 9 is transaction_mode in both lists.
     * Reordering only one side silently swaps field values.
     */
    public History(Parcel parcel) {
        // The length must equal the 52 strings writeToParcel writes, because
        // Parcel.readStringArray into a preallocated array rejects a different length at runtime.
        String[] data = new String[52];

        parcel.readStringArray(data);

        type = data[0];
        status = data[1];
        response_code = data[2];
        response_msg = data[3];
        currency_code = data[4];
        amount = data[5];
        transaction_date = data[6];
        transaction_num = data[7];
        transaction_ref = data[8];
        transaction_mode = data[9];
        ccname = data[10];
        ccnum = data[11];
        order_info = data[12];
        auth_code = data[13];
        card_type = data[14];
        requireChargeSlip = data[15];
        tsi = data[16];
        tvr = data[17];
        cvm_result = data[18];
        application_label = data[19];
        aid = data[20];
        ref1_label = data[21];
        ref2_label = data[22];
        ref3_label = data[23];
        ref4_label = data[24];
        ref1_value = data[25];
        ref2_value = data[26];
        ref3_value = data[27];
        ref4_value = data[28];
        merchant_id = data[29];
        terminal_id = data[30];
        tip = data[31];
        initial_amount = data[32];
        user = data[33];
        exchange_rate = data[34];
        converted_amount = data[35];
        converted_initial_amount = data[36];
        converted_tip = data[37];
        foreign_currency = data[38];
        installment_months = data[39];
        installment_plan = data[40];
        require_signature = data[41];
        merchant_name = data[42];
        signature = data[43];
        cashback_amount = data[44];
        converted_cashback = data[45];
        cash_advance_amount = data[46];
        iad = data[47];
        arqc = data[48];
        tc = data[49];
        app_preferred_name = data[50];
        loyalty_json = data[51];
    }

    /**
     * Raw Creator that Android uses to rebuild History objects on the receiving side of an Intent
     * or Bundle; both methods simply delegate to the Parcel constructor or allocate an array.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public History createFromParcel(Parcel parcel) {
            return new History(parcel);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }

    };

    /**
     * Zero because the parcel carries only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int typeid) {
        // Writes the fields as one array in the exact order the Parcel constructor reads them
        // back; null fields travel as null entries.
        dest.writeStringArray(new String[]{type, status, response_code, response_msg, currency_code,
                amount, transaction_date, transaction_num, transaction_ref, transaction_mode, ccname,
                ccnum, order_info, auth_code, card_type, requireChargeSlip, tsi, tvr, cvm_result,
                application_label, aid, ref1_label, ref2_label, ref3_label, ref4_label, ref1_value,
                ref2_value, ref3_value, ref4_value, merchant_id, terminal_id, tip, initial_amount, user,
                exchange_rate, converted_amount, converted_initial_amount, converted_tip, foreign_currency,
                installment_months, installment_plan, require_signature, merchant_name, signature,
                cashback_amount, converted_cashback, cash_advance_amount, iad, arqc, tc, app_preferred_name,
                loyalty_json});
    }

    /**
     * Builds a record from a transaction-result map whose keys differ from the field names. For
     * example "transaction_response_code" goes to response_code, "cc_number" to ccnum, "ref_1" to
     * ref1_value and "TSI" to tsi. getHistoryByReference produces maps with these same keys, so
     * the two must change together. A null map leaves every field null except transaction_mode,
     * which keeps its CARD initialiser.
     */
    public History(HashMap<String, String> history_option) {
        if (history_option != null) {
            history_option.toString();
            response_code = history_option.get("transaction_response_code");
            response_msg = history_option.get("transaction_message");
            type = history_option.get("type");
            transaction_date = history_option.get("transaction_time");
            ccname = history_option.get("cc_name");
            ccnum = history_option.get("cc_number");
            currency_code = history_option.get("currency");
            auth_code = history_option.get("auth_code");
            // user stays null when the key is absent.
            if (history_option.containsKey("user"))
                user = history_option.get("user").toString();
            order_info = history_option.get("order_info");
            card_type = history_option.get("card_type");
            transaction_num = history_option.get("transaction_number");
            transaction_ref = history_option.get("transaction_ref");
            status = history_option.get("status");
            requireChargeSlip = history_option.get("requireChargeSlip");

            // Custom Variables
            ref1_label = history_option.get("ref1_label");
            ref2_label = history_option.get("ref2_label");
            ref3_label = history_option.get("ref3_label");
            ref4_label = history_option.get("ref4_label");
            ref1_value = history_option.get("ref_1");
            ref2_value = history_option.get("ref_2");
            ref3_value = history_option.get("ref_3");
            ref4_value = history_option.get("ref_4");
            merchant_id = history_option.get("merchant_id");
            terminal_id = history_option.get("terminal_id");
            merchant_name = history_option.get("merchant_name");
            // currency_code was assigned above so that the formatter receives it; moving this line
            // earlier would pass a null currency. The raw amount is not kept, only the value
            // Helper.formatNumberToCurrencyDisplay returns.
            amount = Helper.formatNumberToCurrencyDisplay(history_option.get("amount"), currency_code, true);

            // Optional amounts are set only when their key is present and otherwise stay null.
            // Unlike these, the converted_* values further down are stored exactly as given,
            // without formatting.
            if (history_option.containsKey("tip"))
                tip = Helper.formatNumberToCurrencyDisplay(history_option.get("tip"), currency_code, true);
            if (history_option.containsKey("initial_amount"))
                initial_amount = Helper.formatNumberToCurrencyDisplay(history_option.get("initial_amount"), currency_code, true);
            if (history_option.containsKey("cashback_amount")) {
                cashback_amount = Helper.formatNumberToCurrencyDisplay(history_option.get("cashback_amount"),
                        currency_code, true);
            }
            if (history_option.containsKey("cash_advance_amount")) {
                cash_advance_amount = Helper.formatNumberToCurrencyDisplay(history_option.get("cash_advance_amount"),
                        currency_code, true);
            }

            // Only the presence of the key matters, not its value: any "transaction_mode" entry,
            // even "CARD", yields CASH. getHistoryByReference relies on this by adding the key
            // only for cash rows.
            if (history_option.containsKey("transaction_mode"))
                transaction_mode = "CASH";
            else
                transaction_mode = "CARD";

            // The chip-card values arrive under upper-case keys (TSI, TVR, TC, IAD, ARQC,
            // CVMResult, AID) and land in lower-case fields; absent keys leave the fields null.
            if (history_option.containsKey("TSI"))
                tsi = history_option.get("TSI");

            if (history_option.containsKey("TVR"))
                tvr = history_option.get("TVR");

            if (history_option.containsKey("TC"))
                tc = history_option.get("TC");

            if (history_option.containsKey("IAD"))
                iad = history_option.get("IAD");

            if (history_option.containsKey("ARQC"))
                arqc = history_option.get("ARQC");

            if (history_option.containsKey("CVMResult"))
                cvm_result = history_option.get("CVMResult");

            if (history_option.containsKey("application_label"))
                application_label = history_option.get("application_label");

            if (history_option.containsKey("AID"))
                aid = history_option.get("AID");

            if (history_option.containsKey("converted_amount"))
                converted_amount = history_option.get("converted_amount");

            if (history_option.containsKey("converted_initial_amount"))
                converted_initial_amount = history_option.get("converted_initial_amount");

            if (history_option.containsKey("converted_tip"))
                converted_tip = history_option.get("converted_tip");

            if (history_option.containsKey("converted_cashback"))
                converted_cashback = history_option.get("converted_cashback");

            if (history_option.containsKey("foreign_currency"))
                foreign_currency = history_option.get("foreign_currency");

            if (history_option.containsKey("exchange_rate"))
                exchange_rate = history_option.get("exchange_rate");

            if (history_option.containsKey("installment_months"))
                installment_months = history_option.get("installment_months");

            if (history_option.containsKey("installment_plan"))
                installment_plan = history_option.get("installment_plan");

            if (history_option.containsKey("require_signature"))
                require_signature = history_option.get("require_signature");

            if (history_option.containsKey("signature"))
                signature = history_option.get("signature");

            if (history_option.containsKey("app_preferred_name"))
                app_preferred_name = history_option.get("app_preferred_name");

            // When both keys are present, "redemption_data" wins and "loyalty_json" is ignored.
            if (history_option.containsKey("redemption_data"))
                loyalty_json = history_option.get("redemption_data");
            else if (history_option.containsKey("loyalty_json"))
                loyalty_json = history_option.get("loyalty_json");
        }
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escape(String value) {
        // Example: O'Brien becomes O''Brien, which reads back as O'Brien inside '...'. A null
        // argument returns null, and Java concatenation then writes the four letters null between
        // the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Loads the row with the highest id, taken as the newest record. reset runs first so that an
     * empty table leaves every field as "" rather than keeping values from earlier use. This
     * overload owns and closes the cursor; the Cursor overload does not.
     */
    public History initWithDB(SQLiteDatabase db) {
        reset();
        String query = "SELECT * FROM history ORDER by id DESC";
        Cursor cursor = db.rawQuery(query, null);
        initWithDB(cursor);
        cursor.close();

        return this;
    }

    /**
     * Blanks every field to "", including transaction_mode, so nothing from a previous load
     * survives. Used only before the database load, where an empty table would otherwise leave
     * stale values.
     */
    private void reset() {
        type = "";
        status = "";
        response_code = "";
        response_msg = "";
        currency_code = "";
        amount = "";
        tip = "";
        cashback_amount = "";
        cash_advance_amount = "";
        initial_amount = "";
        transaction_date = "";
        transaction_num = "";
        transaction_ref = "";
        ccname = "";
        ccnum = "";
        order_info = "";
        auth_code = "";
        user = "";
        transaction_mode = "";
        card_type = "";
        requireChargeSlip = "";
        tsi = "";
        tvr = "";
        tc = "";
        iad = "";
        arqc = "";
        cvm_result = "";
        application_label = "";
        aid = "";
        ref1_label = "";
        ref2_label = "";
        ref3_label = "";
        ref4_label = "";
        ref1_value = "";
        ref2_value = "";
        ref3_value = "";
        ref4_value = "";
        merchant_id = "";
        terminal_id = "";
        converted_amount = "";
        converted_initial_amount = "";
        converted_tip = "";
        converted_cashback = "";
        exchange_rate = "";
        foreign_currency = "";
        installment_months = "";
        installment_plan = "";
        require_signature = "";
        merchant_name = "";
        signature = "";
        app_preferred_name = "";
        loyalty_json = "";
    }

    /**
     * Copies only the row at position 0 into this object and leaves the cursor open for the
     * caller. A null or empty cursor changes nothing and does not blank the fields, so a direct
     * call can leave older values in place. Each column name must exist in the result set.
     */
    public History initWithDB(Cursor cursor) {

        if (cursor != null) {
            if (cursor.moveToPosition(0)) {
                type = cursor.getString(cursor.getColumnIndex("type"));
                status = cursor.getString(cursor.getColumnIndex("status"));
                response_code = cursor.getString(cursor.getColumnIndex("response_code"));
                response_msg = cursor.getString(cursor.getColumnIndex("response_msg"));
                currency_code = cursor.getString(cursor.getColumnIndex("currency_code"));
                amount = cursor.getString(cursor.getColumnIndex("amount"));
                tip = cursor.getString(cursor.getColumnIndex("tip"));
                cashback_amount = cursor.getString(cursor.getColumnIndex("cashback_amount"));
                cash_advance_amount = cursor.getString(cursor.getColumnIndex("cash_advance_amount"));
                initial_amount = cursor.getString(cursor.getColumnIndex("initial_amount"));
                transaction_date = cursor.getString(cursor.getColumnIndex("transaction_date"));
                transaction_num = cursor.getString(cursor.getColumnIndex("transaction_num"));
                transaction_ref = cursor.getString(cursor.getColumnIndex("transaction_ref"));
                ccname = cursor.getString(cursor.getColumnIndex("ccname"));
                ccnum = cursor.getString(cursor.getColumnIndex("ccnum"));
                order_info = cursor.getString(cursor.getColumnIndex("order_info"));
                auth_code = cursor.getString(cursor.getColumnIndex("auth_code"));
                user = cursor.getString(cursor.getColumnIndex("user"));
                transaction_mode = cursor.getString(cursor.getColumnIndex("transaction_mode"));
                card_type = cursor.getString(cursor.getColumnIndex("card_type"));
                requireChargeSlip = cursor.getString(cursor.getColumnIndex("requireChargeSlip"));
                tsi = cursor.getString(cursor.getColumnIndex("tsi"));
                tvr = cursor.getString(cursor.getColumnIndex("tvr"));
                tc = cursor.getString(cursor.getColumnIndex("tc"));
                iad = cursor.getString(cursor.getColumnIndex("iad"));
                arqc = cursor.getString(cursor.getColumnIndex("arqc"));
                cvm_result = cursor.getString(cursor.getColumnIndex("cvm_result"));
                application_label = cursor.getString(cursor.getColumnIndex("application_label"));
                aid = cursor.getString(cursor.getColumnIndex("aid"));
                exchange_rate = cursor.getString(cursor.getColumnIndex("exchange_rate"));
                converted_amount = cursor.getString(cursor.getColumnIndex("converted_amount"));
                converted_initial_amount = cursor.getString(cursor.getColumnIndex("converted_initial_amount"));
                converted_cashback = cursor.getString(cursor.getColumnIndex("converted_cashback"));
                converted_tip = cursor.getString(cursor.getColumnIndex("converted_tip"));
                foreign_currency = cursor.getString(cursor.getColumnIndex("foreign_currency"));
                installment_months = cursor.getString(cursor.getColumnIndex("installment_months"));
                installment_plan = cursor.getString(cursor.getColumnIndex("installment_plan"));
                ref1_label = cursor.getString(cursor.getColumnIndex("ref1_label"));
                ref2_label = cursor.getString(cursor.getColumnIndex("ref2_label"));
                ref3_label = cursor.getString(cursor.getColumnIndex("ref3_label"));
                ref4_label = cursor.getString(cursor.getColumnIndex("ref4_label"));
                ref1_value = cursor.getString(cursor.getColumnIndex("ref1_value"));
                ref2_value = cursor.getString(cursor.getColumnIndex("ref2_value"));
                ref3_value = cursor.getString(cursor.getColumnIndex("ref3_value"));
                ref4_value = cursor.getString(cursor.getColumnIndex("ref4_value"));
                merchant_id = cursor.getString(cursor.getColumnIndex("merchant_id"));
                merchant_name = cursor.getString(cursor.getColumnIndex("merchant_name"));
                terminal_id = cursor.getString(cursor.getColumnIndex("terminal_id"));
                require_signature = cursor.getString(cursor.getColumnIndex("require_signature"));
                signature = cursor.getString(cursor.getColumnIndex("signature"));
                app_preferred_name = cursor.getString(cursor.getColumnIndex("app_preferred_name"));
                loyalty_json = cursor.getString(cursor.getColumnIndex("loyalty_json"));
            }
        }

        return this;
    }

    /**
     * Turns every row of the cursor, in cursor order, into a new History. Unlike
     * initWithDB(Cursor), it closes the cursor when done. A null cursor returns an empty list
     * rather than null.
     */
    public static List<History> initWithCursor(Cursor cursor) {

        List<History> history_list = new ArrayList<History>();

        if (cursor != null) {
            for (int itr = 0; itr < cursor.getCount(); itr++) {
                // Positions are visited by index from 0 to getCount() - 1, so rows come out in the
                // order the query produced them.
                cursor.moveToPosition(itr);
                History history_object = new History();
                history_object.type = cursor.getString(cursor.getColumnIndex("type"));
                history_object.status = cursor.getString(cursor.getColumnIndex("status"));
                history_object.response_code = cursor.getString(cursor.getColumnIndex("response_code"));
                history_object.response_msg = cursor.getString(cursor.getColumnIndex("response_msg"));
                history_object.currency_code = cursor.getString(cursor.getColumnIndex("currency_code"));
                history_object.amount = cursor.getString(cursor.getColumnIndex("amount"));
                history_object.tip = cursor.getString(cursor.getColumnIndex("tip"));
                history_object.cash_advance_amount = cursor.getString(cursor.getColumnIndex("cash_advance_amount"));
                history_object.cashback_amount = cursor.getString(cursor.getColumnIndex("cashback_amount"));
                history_object.initial_amount = cursor.getString(cursor.getColumnIndex("initial_amount"));
                history_object.transaction_date = cursor.getString(cursor.getColumnIndex("transaction_date"));
                history_object.transaction_num = cursor.getString(cursor.getColumnIndex("transaction_num"));
                history_object.transaction_ref = cursor.getString(cursor.getColumnIndex("transaction_ref"));
                history_object.ccname = cursor.getString(cursor.getColumnIndex("ccname"));
                history_object.ccnum = cursor.getString(cursor.getColumnIndex("ccnum"));
                history_object.order_info = cursor.getString(cursor.getColumnIndex("order_info"));
                history_object.auth_code = cursor.getString(cursor.getColumnIndex("auth_code"));
                history_object.user = cursor.getString(cursor.getColumnIndex("user"));
                history_object.transaction_mode = cursor.getString(cursor.getColumnIndex("transaction_mode"));
                history_object.requireChargeSlip = cursor.getString(cursor.getColumnIndex("requireChargeSlip"));
                history_object.tsi = cursor.getString(cursor.getColumnIndex("tsi"));
                history_object.tvr = cursor.getString(cursor.getColumnIndex("tvr"));
                history_object.tc = cursor.getString(cursor.getColumnIndex("tc"));
                history_object.iad = cursor.getString(cursor.getColumnIndex("iad"));
                history_object.arqc = cursor.getString(cursor.getColumnIndex("arqc"));
                history_object.cvm_result = cursor.getString(cursor.getColumnIndex("cvm_result"));
                history_object.application_label = cursor.getString(cursor.getColumnIndex("application_label"));
                history_object.aid = cursor.getString(cursor.getColumnIndex("aid"));
                history_object.card_type = cursor.getString(cursor.getColumnIndex("card_type"));
                history_object.ref1_label = cursor.getString(cursor.getColumnIndex("ref1_label"));
                history_object.ref2_label = cursor.getString(cursor.getColumnIndex("ref2_label"));
                history_object.ref3_label = cursor.getString(cursor.getColumnIndex("ref3_label"));
                history_object.ref4_label = cursor.getString(cursor.getColumnIndex("ref4_label"));
                history_object.ref1_value = cursor.getString(cursor.getColumnIndex("ref1_value"));
                history_object.ref2_value = cursor.getString(cursor.getColumnIndex("ref2_value"));
                history_object.ref3_value = cursor.getString(cursor.getColumnIndex("ref3_value"));
                history_object.ref4_value = cursor.getString(cursor.getColumnIndex("ref4_value"));
                history_object.merchant_id = cursor.getString(cursor.getColumnIndex("merchant_id"));
                history_object.terminal_id = cursor.getString(cursor.getColumnIndex("terminal_id"));
                history_object.exchange_rate = cursor.getString(cursor.getColumnIndex("exchange_rate"));
                history_object.converted_amount = cursor.getString(cursor.getColumnIndex("converted_amount"));
                history_object.converted_initial_amount = cursor.getString(cursor.getColumnIndex("converted_initial_amount"));
                history_object.converted_tip = cursor.getString(cursor.getColumnIndex("converted_tip"));
                history_object.converted_cashback = cursor.getString(cursor.getColumnIndex("converted_cashback"));
                history_object.foreign_currency = cursor.getString(cursor.getColumnIndex("foreign_currency"));
                history_object.installment_months = cursor.getString(cursor.getColumnIndex("installment_months"));
                history_object.installment_plan = cursor.getString(cursor.getColumnIndex("installment_plan"));
                history_object.require_signature = cursor.getString(cursor.getColumnIndex("require_signature"));
                history_object.merchant_name = cursor.getString(cursor.getColumnIndex("merchant_name"));
                history_object.signature = cursor.getString(cursor.getColumnIndex("signature"));
                history_object.app_preferred_name = cursor.getString(cursor.getColumnIndex("app_preferred_name"));
                history_object.loyalty_json = cursor.getString(cursor.getColumnIndex("loyalty_json"));

                //Save History object to list
                history_list.add(history_object);
            }

            cursor.close();
        }

        return history_list;
    }

    /**
     * Replaces null fields with "" before SQL is built. Without it, insertQuery would store the
     * text 'null', and saveToDB would throw on type.equalsIgnoreCase when type is null.
     * require_signature is left as is because neither query writes that column.
     */
    private void changeNullValues() {
        if (type == null)
            type = "";
        if (status == null)
            status = "";
        if (response_code == null)
            response_code = "";
        if (response_msg == null)
            response_msg = "";
        if (currency_code == null)
            currency_code = "";
        if (amount == null)
            amount = "";
        if (tip == null)
            tip = "";
        if (cashback_amount == null)
            cashback_amount = "";
        if (cash_advance_amount == null)
            cash_advance_amount = "";
        if (initial_amount == null)
            initial_amount = "";
        if (transaction_date == null)
            transaction_date = "";
        if (transaction_num == null)
            transaction_num = "";
        if (transaction_ref == null)
            transaction_ref = "";
        if (ccname == null)
            ccname = "";
        if (ccnum == null)
            ccnum = "";
        if (order_info == null)
            order_info = "";
        if (auth_code == null)
            auth_code = "";
        if (user == null)
            user = "";
        if (transaction_mode == null)
            transaction_mode = "";
        if (card_type == null)
            card_type = "";
        if (requireChargeSlip == null)
            requireChargeSlip = "";
        if (tsi == null)
            tsi = "";
        if (tvr == null)
            tvr = "";
        if (tc == null)
            tc = "";
        if (iad == null)
            iad = "";
        if (arqc == null)
            arqc = "";
        if (cvm_result == null)
            cvm_result = "";
        if (application_label == null)
            application_label = "";
        if (aid == null)
            aid = "";
        if (ref1_label == null)
            ref1_label = "";
        if (ref2_label == null)
            ref2_label = "";
        if (ref3_label == null)
            ref3_label = "";
        if (ref4_label == null)
            ref4_label = "";
        if (ref1_value == null)
            ref1_value = "";
        if (ref2_value == null)
            ref2_value = "";
        if (ref3_value == null)
            ref3_value = "";
        if (ref4_value == null)
            ref4_value = "";
        if (merchant_id == null)
            merchant_id = "";
        if (merchant_name == null)
            merchant_name = "";
        if (terminal_id == null)
            terminal_id = "";
        if (exchange_rate == null)
            exchange_rate = "";
        if (converted_amount == null)
            converted_amount = "";
        if (converted_initial_amount == null)
            converted_initial_amount = "";
        if (converted_tip == null)
            converted_tip = "";
        if (converted_cashback == null)
            converted_cashback = "";
        if (foreign_currency == null)
            foreign_currency = "";
        if (installment_months == null)
            installment_months = "";
        if (installment_plan == null)
            installment_plan = "";
        if (signature == null)
            signature = "";
        if (app_preferred_name == null)
            app_preferred_name = "";
        if (loyalty_json == null)
            loyalty_json = "";
    }

    /**
     * Chooses between update and insert. It updates when a row with this order_info exists, unless
     * this record is a refund whose transaction_ref is not yet in the table. Example: a pay row
     * has order_info A1; saving a refund with order_info A1 and reference R9 finds no R9, so a
     * second row is inserted. Saving that refund again finds R9 and updates instead. An empty
     * order_info always inserts. It returns false only when execSQL throws an SQLException,
     * because getCount handles its own errors and returns 0.
     */
    public boolean saveToDB(SQLiteDatabase db) {
        boolean isSaved = true;
        String query;

        try {
            // Must run before the type comparison below, which would throw on a null type.
            changeNullValues();

            if (transactionExists(db, order_info) &&
                    (!type.equalsIgnoreCase("refund") || getCount(db, "transaction_ref", transaction_ref) != 0))
                query = updateQuery();
            else
                query = insertQuery();
            db.execSQL(query);

        } catch (SQLException ex) {
            Log.e("History:saveToDB", ex.getMessage());
            isSaved = false;
        }

        return isSaved;
    }

    /**
     * Always issues the update keyed on order_info, with no existence check. When no row matches,
     * nothing changes and the method still returns true.
     */
    public boolean updateDB(SQLiteDatabase db) {
        boolean isSaved = true;
        String query;

        try {
            changeNullValues();

            query = updateQuery();
            db.execSQL(query);

        } catch (SQLException ex) {
            Log.e("History:updateDB", ex.getMessage());
            isSaved = false;
        }

        return isSaved;
    }

    /**
     * The column list and the VALUES list must stay position-aligned, because the nth value fills
     * the nth column. Every value is written as a quoted text literal, so numbers are stored as
     * text such as '12.50'. The id column is not listed, and require_signature is not written
     * here.
     */
    private String insertQuery() {
        return "INSERT INTO history ("
                + "type,"
                + "status,"
                + "response_code,"
                + "response_msg,"
                + "currency_code,"
                + "amount,"
                + "tip,"
                + "cashback_amount,"
                + "cash_advance_amount,"
                + "initial_amount,"
                + "exchange_rate,"
                + "converted_amount,"
                + "converted_initial_amount,"
                + "converted_tip,"
                + "converted_cashback,"
                + "foreign_currency,"
                + "transaction_date,"
                + "transaction_num,"
                + "transaction_ref,"
                + "ccname,"
                + "ccnum,"
                + "installment_months,"
                + "installment_plan,"
                + "order_info,"
                + "auth_code,"
                + "user,"
                + "transaction_mode,"
                + "card_type,"
                + "requireChargeSlip,"
                + "tsi,"
                + "tvr,"
                + "tc,"
                + "iad,"
                + "arqc,"
                + "cvm_result,"
                + "application_label,"
                + "aid,"
                + "merchant_id,"
                + "terminal_id,"
                + "ref1_label,"
                + "ref1_value,"
                + "ref2_label,"
                + "ref2_value,"
                + "ref3_label,"
                + "ref3_value,"
                + "ref4_label,"
                + "ref4_value,"
                + "merchant_name,"
                + "signature,"
                + "app_preferred_name, "
                + "loyalty_json"
                + ") VALUES ("
                + "'" + escape(type) + "',"
                + "'" + escape(status) + "',"
                + "'" + escape(response_code) + "',"
                + "'" + escape(response_msg) + "',"
                + "'" + escape(currency_code) + "',"
                + "'" + escape(amount) + "',"
                + "'" + escape(tip) + "',"
                + "'" + escape(cashback_amount) + "',"
                + "'" + escape(cash_advance_amount) + "',"
                + "'" + escape(initial_amount) + "',"
                + "'" + escape(exchange_rate) + "',"
                + "'" + escape(converted_amount) + "',"
                + "'" + escape(converted_initial_amount) + "',"
                + "'" + escape(converted_tip) + "',"
                + "'" + escape(converted_cashback) + "',"
                + "'" + escape(foreign_currency) + "',"
                + "'" + escape(transaction_date) + "',"
                + "'" + escape(transaction_num) + "',"
                + "'" + escape(transaction_ref) + "',"
                + "'" + escape(ccname) + "',"
                + "'" + escape(ccnum) + "',"
                + "'" + escape(installment_months) + "',"
                + "'" + escape(installment_plan) + "',"
                + "'" + escape(order_info) + "',"
                + "'" + escape(auth_code) + "',"
                + "'" + escape(user) + "',"
                + "'" + escape(transaction_mode) + "',"
                + "'" + escape(card_type) + "',"
                + "'" + escape(requireChargeSlip) + "',"
                + "'" + escape(tsi) + "',"
                + "'" + escape(tvr) + "',"
                + "'" + escape(tc) + "',"
                + "'" + escape(iad) + "',"
                + "'" + escape(arqc) + "',"
                + "'" + escape(cvm_result) + "',"
                + "'" + escape(application_label) + "',"
                + "'" + escape(aid) + "',"
                + "'" + escape(merchant_id) + "',"
                + "'" + escape(terminal_id) + "',"
                + "'" + escape(ref1_label) + "',"
                + "'" + escape(ref1_value) + "',"
                + "'" + escape(ref2_label) + "',"
                + "'" + escape(ref2_value) + "',"
                + "'" + escape(ref3_label) + "',"
                + "'" + escape(ref3_value) + "',"
                + "'" + escape(ref4_label) + "',"
                + "'" + escape(ref4_value) + "',"
                + "'" + escape(merchant_name) + "',"
                + "'" + escape(signature) + "',"
                + "'" + escape(app_preferred_name) + "',"
                + "'" + escape(loyalty_json) + "')";
    }

    /**
     * Builds an UPDATE whose SET clause contains only non-empty fields, so a save never blanks a
     * column already filled in the table. Example: with only status "done" and tip "1.00" set, the
     * clause becomes status='done',tip='1.00'. type and order_info are never updated, and
     * order_info alone selects the row.
     */
    private String updateQuery() {
        int commaIndex;
        StringBuilder builder = new StringBuilder();

        builder.append("UPDATE history SET ");

        if (!TextUtils.isEmpty(status))
            builder.append(String.format("status='%s',", escape(status)));
        if (!TextUtils.isEmpty(response_code))
            builder.append(String.format("response_code='%s',", escape(response_code)));
        if (!TextUtils.isEmpty(response_msg))
            builder.append(String.format("response_msg='%s',", escape(response_msg)));
        if (!TextUtils.isEmpty(currency_code))
            builder.append(String.format("currency_code='%s',", escape(currency_code)));
        if (!TextUtils.isEmpty(amount))
            builder.append(String.format("amount='%s',", escape(amount)));
        if (!TextUtils.isEmpty(tip))
            builder.append(String.format("tip='%s',", escape(tip)));
        if (!TextUtils.isEmpty(cashback_amount))
            builder.append(String.format("cashback_amount='%s',", escape(cashback_amount)));
        if (!TextUtils.isEmpty(cash_advance_amount))
            builder.append(String.format("cash_advance_amount='%s',", escape(cash_advance_amount)));
        if (!TextUtils.isEmpty(initial_amount))
            builder.append(String.format("initial_amount='%s',", escape(initial_amount)));
        if (!TextUtils.isEmpty(exchange_rate))
            builder.append(String.format("exchange_rate='%s',", escape(exchange_rate)));
        if (!TextUtils.isEmpty(converted_amount))
            builder.append(String.format("converted_amount='%s',", escape(converted_amount)));
        if (!TextUtils.isEmpty(converted_initial_amount))
            builder.append(String.format("converted_initial_amount='%s',", escape(converted_initial_amount)));
        if (!TextUtils.isEmpty(converted_tip))
            builder.append(String.format("converted_tip='%s',", escape(converted_tip)));
        if (!TextUtils.isEmpty(converted_cashback))
            builder.append(String.format("converted_cashback='%s',", escape(converted_cashback)));
        if (!TextUtils.isEmpty(foreign_currency))
            builder.append(String.format("foreign_currency='%s',", escape(foreign_currency)));
        if (!TextUtils.isEmpty(transaction_date))
            builder.append(String.format("transaction_date='%s',", escape(transaction_date)));
        if (!TextUtils.isEmpty(transaction_num))
            builder.append(String.format("transaction_num='%s',", escape(transaction_num)));
        if (!TextUtils.isEmpty(transaction_ref))
            builder.append(String.format("transaction_ref='%s',", escape(transaction_ref)));
        if (!TextUtils.isEmpty(ccname))
            builder.append(String.format("ccname='%s',", escape(ccname)));
        if (!TextUtils.isEmpty(ccnum))
            builder.append(String.format("ccnum='%s',", escape(ccnum)));
        if (!TextUtils.isEmpty(installment_months))
            builder.append(String.format("installment_months='%s',", escape(installment_months)));
        if (!TextUtils.isEmpty(installment_plan))
            builder.append(String.format("installment_plan='%s',", escape(installment_plan)));
        if (!TextUtils.isEmpty(auth_code))
            builder.append(String.format("auth_code='%s',", escape(auth_code)));
        if (!TextUtils.isEmpty(user))
            builder.append(String.format("user='%s',", escape(user)));
        if (!TextUtils.isEmpty(transaction_mode))
            builder.append(String.format("transaction_mode='%s',", escape(transaction_mode)));
        if (!TextUtils.isEmpty(card_type))
            builder.append(String.format("card_type='%s',", escape(card_type)));
        if (!TextUtils.isEmpty(requireChargeSlip))
            builder.append(String.format("requireChargeSlip='%s',", escape(requireChargeSlip)));
        if (!TextUtils.isEmpty(tsi))
            builder.append(String.format("tsi='%s',", escape(tsi)));
        if (!TextUtils.isEmpty(tvr))
            builder.append(String.format("tvr='%s',", escape(tvr)));
        if (!TextUtils.isEmpty(tc))
            builder.append(String.format("tc='%s',", escape(tc)));
        if (!TextUtils.isEmpty(iad))
            builder.append(String.format("iad='%s',", escape(iad)));
        if (!TextUtils.isEmpty(arqc))
            builder.append(String.format("arqc='%s',", escape(arqc)));
        if (!TextUtils.isEmpty(cvm_result))
            builder.append(String.format("cvm_result='%s',", escape(cvm_result)));
        if (!TextUtils.isEmpty(application_label))
            builder.append(String.format("application_label='%s',", escape(application_label)));
        if (!TextUtils.isEmpty(aid))
            builder.append(String.format("aid='%s',", escape(aid)));
        if (!TextUtils.isEmpty(merchant_id))
            builder.append(String.format("merchant_id='%s',", escape(merchant_id)));
        if (!TextUtils.isEmpty(terminal_id))
            builder.append(String.format("terminal_id='%s',", escape(terminal_id)));
        if (!TextUtils.isEmpty(ref1_label))
            builder.append(String.format("ref1_label='%s',", escape(ref1_label)));
        if (!TextUtils.isEmpty(ref1_value))
            builder.append(String.format("ref1_value='%s',", escape(ref1_value)));
        if (!TextUtils.isEmpty(ref2_label))
            builder.append(String.format("ref2_label='%s',", escape(ref2_label)));
        if (!TextUtils.isEmpty(ref2_value))
            builder.append(String.format("ref2_value='%s',", escape(ref2_value)));
        if (!TextUtils.isEmpty(ref3_label))
            builder.append(String.format("ref3_label='%s',", escape(ref3_label)));
        if (!TextUtils.isEmpty(ref3_value))
            builder.append(String.format("ref3_value='%s',", escape(ref3_value)));
        if (!TextUtils.isEmpty(ref4_label))
            builder.append(String.format("ref4_label='%s',", escape(ref4_label)));
        if (!TextUtils.isEmpty(ref4_value))
            builder.append(String.format("ref4_value='%s',", escape(ref4_value)));
        if (!TextUtils.isEmpty(merchant_name))
            builder.append(String.format("merchant_name='%s',", escape(merchant_name)));
        if (!TextUtils.isEmpty(signature))
            builder.append(String.format("signature='%s',", escape(signature)));
        if (!TextUtils.isEmpty(app_preferred_name))
            builder.append(String.format("app_preferred_name='%s',", escape(app_preferred_name)));
        if (!TextUtils.isEmpty(loyalty_json))
            builder.append(String.format("loyalty_json='%s',", escape(loyalty_json)));

        // Each assignment ends with a comma; cutting the last character removes the final one,
        // turning tip='1.00', into tip='1.00' before WHERE is appended.
        commaIndex = builder.length() - 1;
        builder.setLength(commaIndex);

        builder.append(String.format(" WHERE order_info='%s'", escape(order_info)));

        return builder.toString();
    }

    /**
     * Clears rows that need no further handling: any void, refund or cash row, any row whose
     * response_code is not '0', and any row marked settled or voided. Successful pay, installment
     * or authorization rows in other states are kept, such as done, captured, pending, refunded
     * and voidSettled.
     */
    public static boolean deleteHistory(SQLiteDatabase db) {
        boolean isDeleted = true;
        String sql_query = "";

        try {

            sql_query = "DELETE FROM history " +
                    "WHERE(type='void' OR type='refund' OR type='cash') " +
                    "OR response_code!='0' OR (status='settled' OR status='voided')";

            Log.i("History", "delete to db, sql:" + sql_query);

            db.execSQL(sql_query);

        } catch (SQLException ex) {
            Log.e("History:delete", ex.getMessage());
            isDeleted = false;
        }

        return isDeleted;
    }

    /**
     * Matches with LIKE, so a % inside orderId or status acts as a wildcard, and the match ignores
     * ASCII letter case. An empty status deletes every row for the order. status must not be null,
     * because isEmpty is called on it directly.
     */
    public static boolean deleteHistory(SQLiteDatabase db, String orderId, String status) {
        boolean isDeleted = true;

        try {
            StringBuilder builder = new StringBuilder();

            builder.append("DELETE FROM history WHERE ");
            builder.append("order_info LIKE '" + escape(orderId) + "' ");
            if (!status.isEmpty()) {
                builder.append("AND status LIKE '" + escape(status) + "' ");
            }

            Log.i("History", "delete to db, sql:" + builder.toString());

            db.execSQL(builder.toString());

        } catch (SQLException ex) {
            Log.e("History:delete", ex.getMessage());
            isDeleted = false;
        }

        return isDeleted;
    }

    /**
     * Adds up amount over successful (response_code '0') rows with status 'done' whose type is pay
     * or refund; refunds are added, not subtracted. Example: rows of 10.50 and 2.00 give 12.50.
     * Each stored amount must parse as a double; a NumberFormatException is not caught here. An
     * empty result returns 0.00 after closing the cursor.
     */
    public static double totalAmountForSale(SQLiteDatabase db) {
        double saleAmount = 0.00;
        String temp = "0.00";
        String query = "";

        try {
            query = "SELECT * FROM history WHERE (" +
                    "(type='pay' OR type='refund') AND response_code='0' AND status='done'" +
                    ")";

            Cursor data = db.rawQuery(query, null);

            // moveToFirst already returns false for an empty result, which is the case that
            // returns early.
            if (data.moveToFirst() && data.getCount() != 0) {
                data.moveToFirst();
            } else {
                data.close();
                return 0.00;
            }
            int res_index = data.getColumnIndex("amount");
            Log.i("History", "index of amount=>" + String.valueOf(res_index));
            if (data.moveToFirst()) {
                do {
                    temp = data.getString(res_index);
                    saleAmount = saleAmount + Double.parseDouble(temp);
                } while (data.moveToNext());
            }

            Log.i("History", "saleAmount = " + temp);
            data.close();

        } catch (SQLException ex) {
            Log.e("History:saleAmount", ex.getMessage());
        }
        return saleAmount;
    }

    /**
     * Same summing pattern as totalAmountForSale, but over successful void rows still marked
     * 'done'. Once settlement turns them into 'settled', they no longer count here.
     */
    public static double totalAmountVoided(SQLiteDatabase db) {
        double voidAmount = 0.00;
        String temp = "0.00";
        String query = "";

        try {
            query = "SELECT * FROM history WHERE (" +
                    "(type='void') AND response_code='0' AND status='done'" +
                    ")";

            Cursor data = db.rawQuery(query, null);

            if (data.moveToFirst() && data.getCount() != 0) {
                data.moveToFirst();
            } else {
                data.close();
                return 0.00;
            }
            int res_index = data.getColumnIndex("amount");
            Log.i("History", "index of amount=>" + String.valueOf(res_index));
            if (data.moveToFirst()) {
                do {
                    temp = data.getString(res_index);
                    voidAmount = voidAmount + Double.parseDouble(temp);
                } while (data.moveToNext());
            }

            Log.i("History", "voidAmount = " + temp);
            data.close();

        } catch (SQLException ex) {
            Log.e("History:voidAmount", ex.getMessage());
        }
        return voidAmount;
    }

    /**
     * Same pattern again, restricted to successful refund rows with status 'done'; these rows are
     * also part of totalAmountForSale's sum.
     */
    public static double totalAmountRefunded(SQLiteDatabase db) {
        double refundAmount = 0.00;
        String temp = "0.00";
        String query = "";

        try {
            query = "SELECT * FROM history WHERE ((type='refund') AND response_code='0' AND status='done')";

            Cursor data = db.rawQuery(query, null);

            if (data.moveToFirst() && data.getCount() != 0) {
                data.moveToFirst();
            } else {
                data.close();
                return 0.00;
            }
            int res_index = data.getColumnIndex("amount");
            Log.i("History", "index of amount=>" + String.valueOf(res_index));
            if (data.moveToFirst()) {
                do {
                    temp = data.getString(res_index);
                    refundAmount = refundAmount + Double.parseDouble(temp);
                } while (data.moveToNext());
            }

            Log.i("History", "refundAmount = " + temp);
            data.close();

        } catch (SQLException ex) {
            Log.e("History:refundAmount", ex.getMessage());
        }
        return refundAmount;
    }

    /**
     * Returns the status of one row with this reference, or "" when none matches or the query
     * fails. LIMIT 1 means the loop body runs at most once. The finally block closes db even on
     * success, so the caller's handle cannot be reused.
     */
    public static String getTransactionStatusByRef(SQLiteDatabase db, String transRef) {
        String value = "";

        try {
            String query = "SELECT " + "status " + "FROM history  WHERE transaction_ref = '" + escape(transRef)
                    + "' ORDER by transaction_ref " + "ASC LIMIT 1";

            Cursor cur = db.rawQuery(query, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        value = cur.getString(cur.getColumnIndex("status"));
                    } while (cur.moveToNext());
                }

                cur.close();
            }
        } catch (SQLException ex) {
            Log.e("History", "Could not create or Open the database");
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return value;
    }

    /**
     * Counts matching rows and reports whether any exist. Because SQL binds AND tighter than OR,
     * the condition reads as (pay, refund or installment AND not pending AND response '0' AND
     * status 'done') OR status 'captured' OR status 'voided'. A captured or voided row of any type
     * therefore counts. Errors report false.
     */
    public static boolean unsettledTransactionExist(SQLiteDatabase db) {
        boolean status = false;
        try {

            String query = "SELECT COUNT(*) FROM history WHERE ((type='pay' OR type='refund' OR type='installment') AND status NOT LIKE '%pending%' AND response_code='0' AND status='done' OR status='captured'OR status='voided')";

            Cursor cursor = db.rawQuery(query, null);

            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();

            if (count > 0)
                status = true;

        } catch (SQLException ex) {
            Log.e("History:unsettledTransactionExist", ex.getMessage());
            status = false;
        }

        return status;
    }

    /**
     * Settles successful done or captured rows of the listed types whose transaction_date is
     * earlier than the formatted date. The comparison is text-based, so dates from
     * Helper.formatDate must sort as text in the same order as in time. The second statement then
     * marks every voided row voidSettled, whatever its date. The two statements run separately, so
     * if the second fails the first stays applied and false is returned.
     */
    public static boolean settledAutoTransaction(SQLiteDatabase db, String date) {
        boolean status = true;
        String query = "";

        try {
            String formattedDate = Helper.formatDate(date);
            query = "UPDATE history SET status='settled' WHERE (type='pay' OR type='refund' OR type='void' OR type='installment' OR type='authorization') AND status NOT LIKE '%pending%' AND response_code='0' AND (status='done' OR status='captured') AND transaction_date <'" + escape(formattedDate) + "'";

            db.execSQL(query);

            query = "UPDATE history SET status='voidSettled' WHERE status='voided'";
            db.execSQL(query);

        } catch (SQLException ex) {
            Log.e("History:unsettledTransactionExist", ex.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * Like settledAutoTransaction without a date limit: pay, refund, void and installment rows
     * settle only from 'done', while authorization rows settle only from 'captured'. Voided rows
     * then become voidSettled.
     */
    public static boolean settledAllTransaction(SQLiteDatabase db) {
        boolean status = true;
        String query = "";

        try {
            query = "UPDATE history SET status='settled' WHERE ((type='pay' OR type='refund' OR type='void' OR type='installment') AND status NOT LIKE '%pending%' AND response_code='0' AND (status='done')) OR (type='authorization' AND status='captured')";

            db.execSQL(query);

            query = "UPDATE history SET status='voidSettled' WHERE status='voided'";
            db.execSQL(query);

        } catch (SQLException ex) {
            Log.e("History:unsettledTransactionExist", ex.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * Sets requireChargeSlip on every row carrying this reference; no rows matching is not an
     * error.
     */
    public static boolean updateChargeSlipStatus(SQLiteDatabase db, String transactionRef, String status) {
        boolean result = true;
        try {
            StringBuilder builder = new StringBuilder();

            builder.append("UPDATE history SET ");
            builder.append(String.format("requireChargeSlip='%s' ", escape(status)));
            builder.append(String.format("WHERE transaction_ref='%s'", escape(transactionRef)));

            Log.i("History", "updateChargeSlipStatus, sql:" + builder.toString());
            db.execSQL(builder.toString());

        } catch (SQLException ex) {
            Log.e("History:updateChargeSlipStatus", ex.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Order matters: the status is set while the row still has the original reference, and only
     * then is the reference replaced. Reversing the steps would make the first WHERE match
     * nothing. Example: row T1 becomes status voided, then its reference becomes T2.
     */
    public static boolean voidTransaction(SQLiteDatabase db, String originalTransactionRef, String newTrxRef) {
        boolean status = true;
        String query = "";


        try {
            query = "UPDATE history SET status='voided' WHERE transaction_ref='" + escape(originalTransactionRef) + "'";

            Log.i("History", "voidTransaction, sql:" + query);

            db.execSQL(query);

            query = "UPDATE history SET transaction_ref='" + escape(newTrxRef) + "' WHERE transaction_ref='" + escape(originalTransactionRef) + "'";

            Log.i("History", "capture transaction, sql:" + query);

            db.execSQL(query);

        } catch (SQLException ex) {
            Log.e("History:voidTransaction", ex.getMessage());
            status = false;
        }

        return status;
    }

    /**
     * The boolean is concatenated into the statement, so the column holds the text 'true' or
     * 'false'.
     */
    public static boolean saveReqSignature(SQLiteDatabase db, String transactionRef, boolean result) {
        boolean status = true;
        try {
            String query = "UPDATE history SET require_signature='" + result + "' WHERE transaction_ref='" + escape(transactionRef) + "'";
            db.execSQL(query);

        } catch (SQLException ex) {
            Log.e("saveSignature", ex.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * Stores the signature text on every row with this reference; a failure returns false without
     * logging.
     */
    public static boolean saveSignature(SQLiteDatabase db, String transactionRef, String transactionSignature) {
        boolean status = true;
        try {
            String query = "UPDATE history SET signature='" + escape(transactionSignature) + "' WHERE transaction_ref='" + escape(transactionRef) + "'";
            db.execSQL(query);

        } catch (SQLException ex) {
            ex.getMessage();
            status = false;
        }
        return status;
    }

    /**
     * Same two-step pattern as voidTransaction, marking the row captured before re-keying it to
     * the new reference. settledAllTransaction later settles captured rows only when their type is
     * authorization.
     */
    public static boolean capturePreAuth(SQLiteDatabase db, String originalTransactionRef, String newTrxRef) {
        boolean status = true;
        String query = "";


        try {
            query = "UPDATE history SET status='captured' WHERE transaction_ref='" + escape(originalTransactionRef) + "'";

            Log.i("History", "capture transaction, sql:" + query);

            db.execSQL(query);

            query = "UPDATE history SET transaction_ref='" + escape(newTrxRef) + "' WHERE transaction_ref='" + escape(originalTransactionRef) + "'";

            Log.i("History", "capture transaction, sql:" + query);

            db.execSQL(query);

        } catch (SQLException ex) {
            Log.e("History:voidTransaction", ex.getMessage());
            status = false;
        }

        return status;
    }

    /**
     * Only a successful pay row that is already settled becomes refunded; a row still in 'done' is
     * left untouched, and the call still returns true.
     */
    public static boolean refundTransaction(SQLiteDatabase db, String originalTransactionRef) {
        boolean status = true;
        String query = "";

        try {
            query = "UPDATE history SET status='refunded' WHERE type='pay' AND response_code='0' AND status='settled' AND transaction_ref='" + escape(originalTransactionRef) + "'";

            Log.i("History", "refundTransaction, sql:" + query);

            db.execSQL(query);

        } catch (SQLException ex) {
            Log.e("History:refundTransaction", ex.getMessage());
            status = false;
        }

        return status;
    }

    /**
     * Cash rows carry no reference here, so the row is found by exact text equality on both
     * transaction_date and amount; a differently formatted amount string matches nothing.
     */
    public static boolean cashRefundTransaction(SQLiteDatabase db, String date, String amount) {
        boolean status = true;
        String query = "";

        try {
            query = "UPDATE history SET status='refunded' WHERE type='cash' AND response_code=0 AND transaction_date='" + escape(date) + "' AND amount='" + escape(amount) + "'";
            Log.i("History", "refundTransaction, sql:" + query);

            db.execSQL(query);

        } catch (SQLException ex) {
            status = false;
        }

        return status;
    }

    /**
     * Looks up a successful-or-not pay row by both transaction number and reference, copies its
     * columns into a map under the keys the map constructor expects, and returns a new History
     * built from that map; this object is not modified. No matching row returns null. On
     * SQLException the map stays null and the result has every field null except transaction_mode
     * CARD. cashback, cash advance, converted cashback, signature and require_signature are not
     * copied, so they come back null.
     */
    public History getHistoryByReference(String transactionNum, String transactionRef, SQLiteDatabase db) {
        HashMap<String, String> historyData = null;

        Log.e("PONY","start of get History=" + transactionRef);
        try {


            String query = "SELECT * FROM history WHERE (type='pay' AND transaction_num='" + escape(transactionNum) + "' AND transaction_ref='" + escape(transactionRef) + "')";
            Log.e("PONY", "Query=" + query);
            Cursor data = db.rawQuery(query, null);

            Log.e("PONY", "cursor.getCount()=" + data.getCount());
            if (data.moveToFirst() && data.getCount() != 0) {
                data.moveToFirst();
            } else {
                data.close();
                return null;
            }
            historyData = new HashMap<String, String>();
            historyData.put("type", data.getString(data.getColumnIndex("type")));
            historyData.put("status", data.getString(data.getColumnIndex("status")));
            historyData.put("transaction_response_code", data.getString(data.getColumnIndex("response_code")));
            historyData.put("transaction_message", data.getString(data.getColumnIndex("response_msg")));
            historyData.put("currency", data.getString(data.getColumnIndex("currency_code")));
            historyData.put("amount", data.getString(data.getColumnIndex("amount")));
            historyData.put("tip", data.getString(data.getColumnIndex("tip")));
            historyData.put("initial_amount", data.getString(data.getColumnIndex("initial_amount")));
            historyData.put("exchange_rate", data.getString(data.getColumnIndex("exchange_rate")));
            historyData.put("converted_amount", data.getString(data.getColumnIndex("converted_amount")));
            historyData.put("converted_initial_amount", data.getString(data.getColumnIndex("converted_initial_amount")));
            historyData.put("converted_tip", data.getString(data.getColumnIndex("converted_tip")));
            historyData.put("foreign_currency", data.getString(data.getColumnIndex("foreign_currency")));
            historyData.put("transaction_time", data.getString(data.getColumnIndex("transaction_date")));
            historyData.put("transaction_number", data.getString(data.getColumnIndex("transaction_num")));
            Log.e("PONY", "transaction_num : " + data.getString(data.getColumnIndex("transaction_num")));
            historyData.put("transaction_ref", data.getString(data.getColumnIndex("transaction_ref")));
            // The key is added only for cash rows, because the map constructor turns the mere
            // presence of "transaction_mode" into CASH.
            if ("CASH".equalsIgnoreCase(data.getString(data.getColumnIndex("transaction_mode"))))
                historyData.put("transaction_mode", data.getString(data.getColumnIndex("transaction_mode")));
            historyData.put("cc_name", data.getString(data.getColumnIndex("ccname")));
            historyData.put("cc_number", data.getString(data.getColumnIndex("ccnum")));
            historyData.put("order_info", data.getString(data.getColumnIndex("order_info")));
            historyData.put("auth_code", data.getString(data.getColumnIndex("auth_code")));
            historyData.put("user", data.getString(data.getColumnIndex("user")));
            historyData.put("card_type", data.getString(data.getColumnIndex("card_type")));
            historyData.put("requireChargeSlip", data.getString(data.getColumnIndex("requireChargeSlip")));
            historyData.put("TSI", data.getString(data.getColumnIndex("tsi")));
            historyData.put("TVR", data.getString(data.getColumnIndex("tvr")));
            historyData.put("TC", data.getString(data.getColumnIndex("tc")));
            historyData.put("IAD", data.getString(data.getColumnIndex("iad")));
            historyData.put("ARQC", data.getString(data.getColumnIndex("arqc")));
            historyData.put("CVMResult", data.getString(data.getColumnIndex("cvm_result")));
            historyData.put("application_label", data.getString(data.getColumnIndex("application_label")));
            historyData.put("AID", data.getString(data.getColumnIndex("aid")));
            historyData.put("ref1_label", data.getString(data.getColumnIndex("ref1_label")));
            historyData.put("ref2_label", data.getString(data.getColumnIndex("ref2_label")));
            historyData.put("ref3_label", data.getString(data.getColumnIndex("ref3_label")));
            historyData.put("ref4_label", data.getString(data.getColumnIndex("ref4_label")));
            historyData.put("ref_1", data.getString(data.getColumnIndex("ref1_value")));
            historyData.put("ref_2", data.getString(data.getColumnIndex("ref2_value")));
            historyData.put("ref_3", data.getString(data.getColumnIndex("ref3_value")));
            historyData.put("ref_4", data.getString(data.getColumnIndex("ref4_value")));
            historyData.put("merchant_id", data.getString(data.getColumnIndex("merchant_id")));
            historyData.put("terminal_id", data.getString(data.getColumnIndex("terminal_id")));
            historyData.put("installment_months", data.getString(data.getColumnIndex("installment_months")));
            historyData.put("installment_plan", data.getString(data.getColumnIndex("installment_plan")));
            historyData.put("merchant_name", data.getString(data.getColumnIndex("merchant_name")));
            historyData.put("app_preferred_name", data.getString(data.getColumnIndex("app_preferred_name")));
            historyData.put("loyalty_json", data.getString(data.getColumnIndex("loyalty_json")));

            data.close();
        } catch (SQLException ex) {
            Log.e("PONY", "echo kaput");
        }
        Log.e("PONY","end of get History");
        // The stored amounts pass through the map constructor again, so
        // Helper.formatNumberToCurrencyDisplay is applied to already stored values.
        return new History(historyData);

    }


    /**
     * The % in "pending%" makes getCount use LIKE, counting every status that starts with pending.
     */
    public static int pendingTransactionCount(SQLiteDatabase db) {
        return getCount(db, "status", "pending%");
    }

    /**
     * A null or empty orderInfo returns false without running a query.
     */
    public static boolean transactionExists(SQLiteDatabase db, String orderInfo) {
        return (! TextUtils.isEmpty(orderInfo) && getCount(db, "order_info", orderInfo) > 0);
    }

    /**
     * Counts rows where the named column equals value, or matches it as a LIKE pattern when value
     * contains %. Example: ("status", "pending%") builds SELECT COUNT(*) FROM history WHERE status
     * LIKE 'pending%'. variable is inserted unescaped as a column name, so callers pass only fixed
     * column names. Query errors are logged and yield 0.
     */
    public static int getCount(SQLiteDatabase db, String variable, String value) {
        int result = 0;

        try {
            StringBuilder builder = new StringBuilder();

            builder.append("SELECT COUNT(*) FROM history ");
            builder.append(String.format(" WHERE %s ", variable));
            // Values containing a wildcard are matched as patterns
            if (! TextUtils.isEmpty(value) && value.contains("%")) {
                builder.append(String.format(" LIKE '%s'", escape(value)));
            } else {
                builder.append(String.format(" = '%s'", escape(value)));
            }

            "getCount: sql ".concat(builder.toString());

            // COUNT(*) always returns exactly one row, so reading column 0 after moveToFirst is
            // enough.
            Cursor cursor = db.rawQuery(builder.toString(), null);
            cursor.moveToFirst();

            result = cursor.getInt(0);

            cursor.close();

        } catch (SQLException e) {
            Log.e("History", "getCount: " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns the order_info of every row whose status starts with pending, oldest id first. The
     * list is empty when nothing is pending and null only if the query throws. db is closed in
     * finally.
     */
    public static ArrayList<String> getPendingList(SQLiteDatabase db) {
        ArrayList<String> value = null;

        try {
            String query = "SELECT "
                    + "order_info "
                    + "FROM history WHERE status LIKE 'pending%' "
                    + "ORDER by id";
            Cursor cur = db.rawQuery(query, null);

            if (cur != null) {
                value = new ArrayList<String>();

                if (cur.moveToFirst()) {
                    do {
                        value.add(cur.getString(cur.getColumnIndex("order_info")));

                    } while (cur.moveToNext());
                }

                cur.close();
            }
        } catch (SQLException ex) {
            Log.e("History", "Could not create or Open the database");
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return value;
    }

    /**
     * Returns the lowest or highest transaction_ref among non-empty references on rows whose
     * status is not exactly 'pending'. The ordering is by text, so "9" sorts after "10". Returns
     * "" when there is none, and closes db in finally.
     */
    public static String getTransactionRefPos(SQLiteDatabase db, boolean sortAsc) {
        String value = "";

        try {
            String sorting = (!sortAsc) ? "DESC" : "ASC";

            String query = "SELECT "
                    + "transaction_ref "
                    + "FROM history  WHERE status != 'pending' AND transaction_ref != '' "
                    + "ORDER by transaction_ref "
                    + sorting + " LIMIT 1";
            Cursor cur = db.rawQuery(query, null);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        value = cur.getString(cur.getColumnIndex("transaction_ref"));
                    } while (cur.moveToNext());
                }

                cur.close();
            }
        } catch (SQLException ex) {
            Log.e("History", "Could not create or Open the database");
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return value;
    }

    /**
     * Sets status and, when given, response code and message. An empty status returns false
     * without touching the table. The row filter uses order_info and transaction_ref when both are
     * given, otherwise whichever one is present; referenceType is compared against
     * transaction_ref.
     */
    public static boolean updateStatus(SQLiteDatabase db, String referenceId, String referenceType, String status, String responseCode, String responseMsg) {
        boolean result = true;

        try {
            if (TextUtils.isEmpty(status)) {
                return false;
            }

            StringBuilder builder = new StringBuilder();

            builder.append(String.format("UPDATE history SET status='%s' ", escape(status)));
            if (! TextUtils.isEmpty(responseCode))
                builder.append(String.format(",response_code='%s' ", escape(responseCode)));
            if (! TextUtils.isEmpty(responseMsg))
                builder.append(String.format(",response_msg='%s' ", escape(responseMsg)));
            builder.append(" WHERE ");
            if (! TextUtils.isEmpty(referenceId) && ! TextUtils.isEmpty(referenceType)) {
                builder.append(String.format(" order_info='%s' AND transaction_ref='%s' ", escape(referenceId), escape(referenceType)));
            } else if (! TextUtils.isEmpty(referenceId)) {
                builder.append(String.format(" order_info='%s' ", escape(referenceId)));
            } else if (! TextUtils.isEmpty(referenceType)) {
                builder.append(String.format(" transaction_ref='%s' ", escape(referenceType)));
            }
            // A settled status is applied only to rows currently 'done'. Example: updateStatus(db,
            // "A1", "", "settled", "0", "") yields UPDATE history SET status='settled'
            // ,response_code='0' WHERE order_info='A1' AND status='done'.
            if (status.equalsIgnoreCase("settled")) {
                builder.append(String.format(" AND status='%s' ", "done"));
            }

            Log.i("History", "updateStatus, sql:" + builder.toString());
            db.execSQL(builder.toString());

        } catch (SQLException ex) {
            Log.e("History:updateStatus", ex.getMessage());
            result = false;
        }

        return result;
    }
}
