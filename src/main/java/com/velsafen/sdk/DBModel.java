/*
 * Keeps a single SQLCipher-encrypted database whose one table, history, stores transaction
 * records. Creating the instance first runs a one-time cipher migration, recorded through
 * SettingSDK, and then builds the open helper. getDatabase and getHistory both go through that
 * helper with the same passphrase. On first open the helper creates the table with all current
 * columns. When the stored version is lower, it instead runs each schema step from that version up
 * to DATABASE_VERSION.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DBModel {

    /**
     * Changing this name would open a different, empty file instead of the existing history.
     */
    private static final String DATABASE_NAME = "Velsafen_v1.5.0.db";

    /**
     * This must equal the highest case in onUpgrade; a new schema step needs both a new case and a
     * higher number here.
     */
    private static final int DATABASE_VERSION = 206;

    /**
     * History
     */
    private static final String v201_Query_MerchantName = "ALTER TABLE history ADD COLUMN merchant_name TEXT";

    private static final String v201_Query_Signature = "ALTER TABLE history ADD COLUMN require_signature TEXT";

    private static final String v202_Query_Cashback = "ALTER TABLE history ADD COLUMN cashback_amount TEXT";

    private static final String v202_Query_ConvertedCashback = "ALTER TABLE history ADD COLUMN converted_cashback TEXT";

    private static final String v202_Signature = "ALTER TABLE history ADD COLUMN signature TEXT";

    private static final String v203_Query_CashAdvance = "ALTER TABLE history ADD COLUMN cash_advance_amount TEXT";

    private static final String v203_Query_IAD = "ALTER TABLE history ADD COLUMN iad TEXT";

    private static final String v203_Query_ARQC = "ALTER TABLE history ADD COLUMN arqc TEXT";

    private static final String v204_Query_StatusDone = "UPDATE history SET status='done' WHERE status='approved'";

    private static final String v205_Query_AppPreferredName = "ALTER TABLE history ADD COLUMN app_preferred_name TEXT";

    private static final String v206_Query_LoyaltyJson = "ALTER TABLE history ADD COLUMN loyalty_json TEXT";

    private static DBModel instance;

    /**
     * The migration open and every helper open use this same passphrase, because SQLCipher can
     * only read the file with the key it was written with.
     */
    private static final String PASSPHRASE = "sekrit";

    private Context context;

    private DBOpenHelper dbOpenHelper;

    private DBModel(Context context) {
        this.context = context;
        // Migration runs before the helper exists, so the file has been converted before any
        // normal open.
        migration();
        dbOpenHelper = new DBOpenHelper(context.getApplicationContext());
    }

    private void migration() {
        SettingSDK settingSdk = SettingSDK.getInstance(context);

        if (!settingSdk.isMigrationDone()) {

            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {
                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    // cipher_migrate runs after the key is applied, so SQLCipher can convert a
                    // file written in an older format in place.
                    database.rawExecSQL("PRAGMA cipher_migrate;");
                }
            };

            try {
                SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DATABASE_NAME), PASSPHRASE, null, hook)
                        .close();
                // The flag is set only after the open and close succeed. If an exception occurs it
                // stays unset, and the migration is tried again the next time a DBModel is built.
                settingSdk.setMigration(true);
            } catch (Exception e) {
            }
        }
    }

    public static DBModel getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; later calls return the same instance,
            // whatever context they pass.
            instance = new DBModel(context);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase(boolean writable) {
        SQLiteDatabase database;
        if (writable) {
            database = this.dbOpenHelper.getWritableDatabase(PASSPHRASE);
        } else {
            database = this.dbOpenHelper.getReadableDatabase(PASSPHRASE);
        }
        return database;
    }

    public Cursor getHistory() {
        // Aliasing id as _id gives the column that Android's CursorAdapter expects, and newest
        // rows come first. Each call returns a new cursor, which the caller must close.
        return this.dbOpenHelper.getReadableDatabase(PASSPHRASE)
                .rawQuery("SELECT id as _id,* FROM history ORDER by id DESC", null);
    }

    private static class DBOpenHelper extends SQLiteOpenHelper {
        DBOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            try {
                // The table already has every column that the upgrade steps add, so a fresh
                // install at version 206 never runs onUpgrade. Any exception while creating it is
                // swallowed.
                database.execSQL(
                        "CREATE TABLE history (id integer PRIMARY KEY AUTOINCREMENT , merchant_id text, merchant_name text, terminal_id text, ref1_label text, ref2_label text, ref3_label text, ref4_label text, ref1_value text, ref2_value text, ref3_value text, ref4_value text, type text, status text, response_code text, response_msg text, currency_code text, amount text, tip text, cashback_amount text, cash_advance_amount text, initial_amount text, converted_amount text, converted_tip text, converted_cashback text, converted_initial_amount text, foreign_currency text, exchange_rate text, transaction_date text, transaction_num text, transaction_ref text, transaction_mode text, ccname text, ccnum text, order_info text, requireChargeSlip text, auth_code text, user text, tsi text, tid text, tvr text, iad text, arqc text, tc text, cvm_result text, application_label text, card_type text, aid text, require_signature text, installment_months text, installment_plan text, signature, app_preferred_name,loyalty_json)");
            } catch (Exception e) {

            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Starting at the step right after the stored version and falling through runs every
            // later step in order. For example, oldVersion 203 enters case 204, updates the status
            // values, and then adds app_preferred_name and loyalty_json.
            switch (oldVersion + 1) {
                // Java chooses default only when no case matches, even though it comes first. A
                // stored version below 200 therefore returns without changing the schema.
                default:
                    return;
                case 201:
                    database.execSQL("ALTER TABLE history ADD COLUMN merchant_name TEXT");
                    database.execSQL("ALTER TABLE history ADD COLUMN require_signature TEXT");
                case 202:
                    database.execSQL("ALTER TABLE history ADD COLUMN cashback_amount TEXT");
                    database.execSQL("ALTER TABLE history ADD COLUMN converted_cashback TEXT");
                    database.execSQL("ALTER TABLE history ADD COLUMN signature TEXT");
                case 203:
                    database.execSQL("ALTER TABLE history ADD COLUMN cash_advance_amount TEXT");
                    database.execSQL("ALTER TABLE history ADD COLUMN iad TEXT");
                    database.execSQL("ALTER TABLE history ADD COLUMN arqc TEXT");
                    //falls through
                case 204:
                    // Rows stored before version 204 with status 'approved' are rewritten to
                    // 'done'.
                    database.execSQL("UPDATE history SET status='done' WHERE status='approved'");
                case 205:
                    database.execSQL("ALTER TABLE history ADD COLUMN app_preferred_name TEXT");
                case 206:
                    database.execSQL("ALTER TABLE history ADD COLUMN loyalty_json TEXT");
            }
        }
    }

}
