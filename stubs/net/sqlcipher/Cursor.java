/* Stand-in for SQLCipher's net.sqlcipher.Cursor (outside library with native code): a plain android.database.Cursor. */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
