/*
 * Stand-in for net.sqlcipher.SQLException (SQLCipher for Android): only the members the app uses.
 * Unchecked, a subclass of android.database.SQLException as in SQLCipher.
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
