/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (the library's native part can't run on the JVM).
 * It is the platform's cursor under SQLCipher's name.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
