/*
 * Checks SqlliteConnTool on SQLite files in a temporary directory. The steps are: creating a table
 * and testing that it exists, running plain SQL, writing a blob into an existing row picked by a
 * where clause, and reading it back through ResultSetInfo. It also checks that a failing query
 * gives null and that a commit failing on a deferred foreign key returns false.
 */
package com.garralin.cloudquery.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlliteConnToolTest {

    @Test
    void createsTablesRunsSqlSavesBytesAndQueries(@TempDir Path dir) throws Exception {
        SqlliteConnTool db = new SqlliteConnTool(dir.resolve("result.db").toString());
        assertTrue(db.isConnect());
        assertFalse(db.isTableExist("t001_img"));
        assertTrue(db.doSql("create table t001_img (id nvarchar2(40), image blob)"));
        assertTrue(db.isTableExist("t001_img"));
        // saveByte fills a column of an existing row, so the row must be inserted first.
        assertTrue(db.doSql("insert into t001_img (id) values ('a')"));
        assertTrue(db.saveByte("t001_img", "image", "id='a'", new byte[]{7, 8}));
        // The where clause matches no row, so nothing is written and the call reports false.
        assertFalse(db.saveByte("t001_img", "image", "id='none'", new byte[]{9}));
        ResultSetInfo info = db.doQuery("select id, image from t001_img");
        ResultSet rs = info.getResultSet();
        assertTrue(rs.next());
        assertEquals("a", rs.getString("id"));
        assertArrayEquals(new byte[]{7, 8}, rs.getBytes("image"));
        assertFalse(rs.next());
        // The result set is closed before dispose closes the connection.
        info.Close();
        // A query on a missing table is expected to give null rather than throw.
        assertNull(db.doQuery("select * from t001_missing"));
        db.dispose();
    }

    @Test
    void failedCommitIsReported(@TempDir Path dir) {
        SqlliteConnTool db = new SqlliteConnTool(dir.resolve("commit.db").toString());
        assertTrue(db.doSql("pragma foreign_keys = on"));
        assertTrue(db.doSql("create table t001_p (id int primary key)"));
        // The deferred constraint is checked at commit, not at insert. The orphan row at the next
        // insert is therefore accepted, and the commit then fails because no parent with id 1
        // exists.
        assertTrue(db.doSql("create table t001_c (pid int references t001_p (id) deferrable initially deferred)"));
        db.beginTransaction();
        assertTrue(db.doSql("insert into t001_c values (1)"));
        assertFalse(db.commit());
        db.rollback();
        db.dispose();
    }
}
