/* Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (outside library with native code). */
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
