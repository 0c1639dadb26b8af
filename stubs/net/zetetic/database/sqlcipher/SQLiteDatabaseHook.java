package net.zetetic.database.sqlcipher;

/**
 * Stand-in for SQLCipher for Android's keying hook (its native library does not load on this JVM).
 */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
