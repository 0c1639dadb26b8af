package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import org.sqlite.mc.SQLiteMCSqlCipherConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for SQLCipher for Android's SQLiteDatabase (its native library does not load on this
 * JVM), over sqlite-jdbc's SQLCipher support: the file is a real SQLCipher 4 database, the key is
 * given when it opens, and every failure surfaces as SQLiteException.
 */
public class SQLiteDatabase {

    public interface CursorFactory {
    }

    private final SQLiteConnection connection = new SQLiteConnection();
    private boolean transactionSuccessful;

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
                                                      DatabaseErrorHandler errorHandler) {
        return openOrCreateDatabase(path, password, factory, errorHandler, null);
    }

    /**
     * The factory and error handler are ignored here, while SQLCipher for Android calls the
     * handler on a corrupt database; preKey also runs before any JDBC connection exists, so it
     * sees jdbc as null, unlike SQLCipher for Android, where preKey gets an open connection to run
     * statements on before keying.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
                                                      DatabaseErrorHandler errorHandler, SQLiteDatabaseHook hook) {
        SQLiteDatabase database = new SQLiteDatabase();
        if (hook != null) hook.preKey(database.connection);
        try {
            database.connection.jdbc = SQLiteMCSqlCipherConfig.getV4Defaults().withKey(password).build()
                    .createConnection("jdbc:sqlite:" + path);
            // the key is only checked when the file is read
            database.connection.jdbc.createStatement().executeQuery("SELECT count(*) FROM sqlite_master").close();
        } catch (SQLException e) {
            database.close();
            throw new SQLiteException(e.getMessage(), e);
        }
        if (hook != null) hook.postKey(database.connection);
        return database;
    }

    public boolean isOpen() {
        try {
            return connection.jdbc != null && !connection.jdbc.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void close() {
        try {
            if (connection.jdbc != null) connection.jdbc.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /**
     * Transactions do not nest here: a second begin resets the success mark, and the first
     * endTransaction commits or rolls back everything, unlike Android's nested transactions.
     */
    public void beginTransaction() {
        try {
            connection.jdbc.setAutoCommit(false);
            transactionSuccessful = false;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void setTransactionSuccessful() {
        transactionSuccessful = true;
    }

    /** Commits when the transaction was marked successful, else rolls it back. */
    public void endTransaction() {
        try {
            if (transactionSuccessful) {
                connection.jdbc.commit();
            } else {
                connection.jdbc.rollback();
            }
            connection.jdbc.setAutoCommit(true);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql) {
        try (Statement statement = connection.jdbc.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try (PreparedStatement statement = prepare(sql, bindArgs)) {
            statement.execute();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** Reads every row into a cursor whose column types are SQLite's own. */
    public Cursor rawQuery(String sql, Object[] selectionArgs) {
        try (PreparedStatement statement = prepare(sql, selectionArgs); ResultSet rows = statement.executeQuery()) {
            int count = rows.getMetaData().getColumnCount();
            String[] columns = new String[count];
            for (int i = 0; i < count; i++) {
                columns[i] = rows.getMetaData().getColumnLabel(i + 1);
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            while (rows.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = rows.getObject(i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        if (!isOpen()) throw new SQLException("database is not open");
        PreparedStatement statement = connection.jdbc.prepareStatement(sql);
        for (int i = 0; args != null && i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }
}
