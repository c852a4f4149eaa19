/*
 * Stand-in for SQLCipher's SQLiteDatabaseHook: called around keying when a database is opened.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
