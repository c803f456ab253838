/* Stand-in for SQLCipher's net.sqlcipher.SQLException (outside library with native code). */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }
}
