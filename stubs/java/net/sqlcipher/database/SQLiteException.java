/*
 * Stand-in for SQLCipher's SQLiteException, thrown where the platform's SQLite fails to open a
 * database.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
