/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (outside library whose native
 * code does not load on the JVM): hands every call on to android.database.sqlite. The passphrase is
 * not applied, so the file is plain SQLite; SQLCipher-only statements such as PRAGMA cipher_migrate
 * are ignored by SQLite itself.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook) {
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new SQLiteCursor(db.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void close() {
        db.close();
    }

    private static class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        SQLiteCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
