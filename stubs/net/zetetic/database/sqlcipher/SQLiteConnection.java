package net.zetetic.database.sqlcipher;

import java.sql.Connection;

/**
 * Stand-in for SQLCipher for Android's connection: the JDBC connection, null before keying.
 */
public class SQLiteConnection {
    Connection jdbc;
}
