/*
 * Walks one encrypted database through its life via the module's SQL calls: creation with a
 * password, a table, inserts, queries, an update, transactions, then close and reopen. Each call
 * waits up to 5 for its JSON answer, whose code is 100 on success and 500 on failure.
 */
package com.pelvonor.apm.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.apm.kr.host.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private UniHost host;

    private JSONObject call(String method, String options) throws Exception {
        host.call("AllModule." + method, JSON.parseObject(options));
        return host.next(5);
    }

    private JSONArray rows() throws Exception {
        return call("selectSql", "{sql: 'SELECT * FROM notes ORDER BY id', values: []}").getJSONArray("result");
    }

    @Test
    public void encryptedDatabaseKeepsRowsBehindItsPassword() throws Exception {
        host = UniHost.boot();
        // An empty password is refused with 500 before pw creates a.db.
        assertEquals(500, call("initDatabase", "{db_name: 'a.db', db_password: ''}").getIntValue("code"));
        assertEquals(100, call("initDatabase", "{db_name: 'a.db', db_password: 'pw'}").getIntValue("code"));
        // A plain SQLite file starts with its 16-byte format header, so not finding it on disk
        // shows the file is encrypted.
        byte[] head = Arrays.copyOf(Files.readAllBytes(host.page.getDatabasePath("a.db").toPath()), 16);
        assertNotEquals("SQLite format 3\0", new String(head, "ISO-8859-1"));

        assertEquals(100, call("createTable", "{sql: 'CREATE TABLE notes(id INTEGER PRIMARY KEY, title TEXT, score REAL, note TEXT)'}").getIntValue("code"));
        assertEquals(100, call("executeSql", "{sql: 'INSERT INTO notes(title, score) VALUES(?, ?)', values: ['hi', 2.5]}").getIntValue("code"));
        JSONObject row = rows().getJSONObject(0);
        // Column types map to Java values: INTEGER to Long, REAL to Double, and an unset note to
        // null.
        assertEquals(Long.valueOf(1), row.get("id"));
        assertEquals("hi", row.get("title"));
        assertEquals(2.5, row.get("score"));
        assertNull(row.get("note"));
        // Bound values take part in comparisons: 2.5 > 2 matches the one row.
        assertEquals(1, call("selectSql", "{sql: 'SELECT title FROM notes WHERE score > ?', values: [2]}").getJSONArray("result").size());
        assertEquals(100, call("executeSql", "{sql: \"UPDATE notes SET note = 'n'\"}").getIntValue("code"));
        assertEquals("n", call("selectSql", "{sql: 'SELECT note FROM notes'}").getJSONArray("result").getJSONObject(0).get("note"));

        // The second statement names a missing table, so the whole batch fails and the first
        // insert is rolled back, leaving one row.
        assertEquals(500, call("transaction", "{sql: [\"INSERT INTO notes(title) VALUES('x')\", 'INSERT INTO missing VALUES(1)']}").getIntValue("code"));
        assertEquals(1, rows().size());
        assertEquals(100, call("transaction", "{sql: [\"INSERT INTO notes(title) VALUES('x')\"]}").getIntValue("code"));
        assertEquals(2, rows().size());

        assertEquals(100, call("closeDatabase", "{}").getIntValue("code"));
        assertFalse(call("isOpenDatabase", "{}").getBooleanValue("isOpenDatabase"));
        // After close, calls fail with 500 and a fixed message instead of throwing.
        JSONObject closed = call("createTable", "{sql: 'CREATE TABLE t(a)'}");
        assertEquals(500, closed.getIntValue("code"));
        assertEquals("数据库未打开", closed.getString("msg"));

        // Reopening needs the same password: a wrong or empty one fails, pw works, and the
        // committed rows are still there.
        assertEquals(500, call("openDatabase", "{db_name: 'a.db', db_password: 'nope'}").getIntValue("code"));
        assertEquals(500, call("openDatabase", "{db_name: 'a.db', db_password: ''}").getIntValue("code"));
        assertEquals(100, call("openDatabase", "{db_name: 'a.db', db_password: 'pw'}").getIntValue("code"));
        assertEquals("x", rows().getJSONObject(1).getString("title"));
    }
}
