/* Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook (outside library with native code). */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
