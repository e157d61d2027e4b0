/*
 * Wraps one SQLite JDBC connection to a single database file and runs raw SQL strings on it:
 * queries, updates, single-value lookups, binary column writes and table checks. The constructor
 * opens the connection and keeps it in a field; createConnection reopens it only while that field
 * is null. Each operation makes its own Statement on the shared connection and either closes it or
 * hands it to the caller inside ResultSetInfo, while the connection stays open until dispose.
 * Transactions are manual: beginTransaction turns auto-commit off, and commit and rollback act
 * only while it is off. Most methods log errors and return null or false rather than throw.
 */
package com.garralin.cloudquery.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlliteConnTool {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Shared by every method below. The local variables named connection in those methods are set
     * from this field through createConnection.
     */
    private Connection connection = null;
    private String dbPath;

    public SqlliteConnTool(String dbPath) {
        try {
            this.dbPath = dbPath;
            // Loads the SQLite driver class so DriverManager can resolve jdbc:sqlite: URLs. A
            // failure is only logged: connection stays null and isConnect returns false until a
            // later createConnection succeeds.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        } catch (Exception e) {
            logger.error("初始化sqlite连接异常", e);
        }
    }


    public boolean isConnect() {
        // Checks only that a Connection object was obtained, not that it is still open.
        return connection != null;
    }

    /**
     * 解除数据库连接
     */
    public void dispose() {
        try {
            if (connection != null)
                connection.close();
        } catch (Exception ex) {
            logger.error("释放db连接失败");
        }
    }
    public Connection getConnection() {
        return connection;
    }

    /**
     * 创建事务
     */
    public void beginTransaction() {
        if (connection != null) {
            try {
                // Auto-commit is switched off and this class never switches it back on, so after
                // this call every later statement on the connection waits for commit or rollback.
                if (connection.getAutoCommit())
                    connection.setAutoCommit(false);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 提交事务
     *
     * @return false when the commit fails, so the caller knows the data was not saved
     */
    public boolean commit() {
        if (connection != null) {
            try {
                // With no connection, or with auto-commit on, there is nothing to commit and true
                // is returned.
                if (!connection.getAutoCommit())
                    connection.commit();
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    /**
     * 回滚操作
     */
    public void rollback() {
        if (connection != null) {
            try {
                if (!connection.getAutoCommit())
                    connection.rollback();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * 执行查询sql语句
     *
     * @param sql
     * @return
     */
    public ResultSetInfo doQuery(String sql) {
        ResultSet resultSet = null;
        Statement statement = null;
        Connection connection = null;

        ResultSetInfo result = null;
        try {
            // On success, the open ResultSet and its Statement are returned inside ResultSetInfo,
            // and the caller must release them, as getTables does with Close(). On failure the
            // Statement is closed and null is returned.
            connection = createConnection();

            statement = createStatement(connection);
            resultSet = statement.executeQuery(sql);

            result = new ResultSetInfo(resultSet, statement);
        } catch (Exception e) {

            this.logger.error("execute:" + sql, e);
            closeAll(null, statement, null);
            return null;
        }

        return result;
    }

    /**
     * 执行sql语句
     *
     * @param sql
     * @return
     */
    public boolean doSql(String sql) {
        Statement statement = null;
        Connection connection = null;
        try {
            connection = createConnection();
            statement = createStatement(connection);
            statement.executeUpdate(sql);
            // Returns true whatever the update count.
            return true;
        } catch (Exception e) {
            this.logger.error("execute:" + sql + " dbpath:" + this.dbPath, e);
            return false;
        } finally {
            // Only the statement is closed; the shared connection stays open.
            closeAll(null, statement, null);
        }
    }

    /**
     * 执行查询sql语句
     *
     * @param sql
     * @return
     */
    public Object queryScale(String sql) {
        ResultSet resultSet = null;
        Statement statement = null;
        Connection connection = null;
        // Returns the first column of the first row, "" when the query yields no rows, and null on
        // error. Example: select count(*) from t on a 3-row table gives 3, typed by the driver.
        Object result = "";
        try {
            connection = createConnection();
            statement = createStatement(connection);
            resultSet = statement.executeQuery(sql);
            if (resultSet.next()) {
                result = resultSet.getObject(1);
            }
        } catch (Exception e) {

            this.logger.error("execute:" + sql, e);
            return null;
        } finally {
            closeAll(null, statement, resultSet);
        }

        return result;
    }

    /**
     * 执行更新sql语句
     *
     * @param table     表名
     * @param byteField 字段名
     * @param where     where条件
     * @param bytes     二进制数组
     * @return
     */
    public Boolean saveByte(String table, String byteField, String where, byte[] bytes) {
        PreparedStatement statement = null;
        Connection connection = null;
        String sql = "";
        try {
            // table, byteField and where go into the SQL text as given, and only bytes is bound as
            // a parameter. Example: ("t", "img", "id=5", b) runs update t set img = ? where id=5.
            sql = " update " + table + " set " + byteField + " = ? where " + where;
            connection = createConnection();
            statement = connection.prepareStatement(sql);
            statement.setBytes(1, bytes);
            int result = statement.executeUpdate();
            // Returns true when at least one row changed and false when the where clause matched
            // none. The catch returns null, so callers that unbox this Boolean must expect null.
            return result > 0;
        } catch (Exception e) {
            this.logger.error("execute:" + sql, e);
            return null;
        } finally {
            closeAll(null, statement, null);
        }
    }

    /**
     * 判断表是否存在
     *
     * @param tableName
     * @return
     */
    public boolean isTableExist(String tableName) {
        // The condition 1 = 2 returns no rows, so the query only tests whether SQLite can select
        // from the name. Any exception, whatever its cause, counts as absent.
        String sql = String.format("select count(*) from %s where 1 = 2", tableName);
        ResultSet resultSet = null;
        Statement statement = null;
        Connection connection = null;
        try {
            connection = createConnection();
            statement = createStatement(connection);
            resultSet = statement.executeQuery(sql);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeAll(null, statement, resultSet);
        }
    }

    /**
     * 获取所有表名
     *
     * @return
     */
    public ArrayList<String> getTables() {
        try {
            ArrayList<String> tables = new ArrayList<String>();
            String sql = "select name from sqlite_master where type='table' order by name";
            // Reuses doQuery, so a failed query gives an empty list. null is returned only when
            // reading the rows throws.
            ResultSetInfo resultSetInfo = doQuery(sql);
            ResultSet resultSet = null;
            if (resultSetInfo != null) {
                resultSet = resultSetInfo.getResultSet();
                while (resultSet.next()) {
                    String tableName = resultSet.getString("name");
                    tables.add(tableName);
                }
                resultSetInfo.Close();
            }
            return tables;
        } catch (Exception ex) {
            this.logger.error("", ex);
        }
        return null;
    }

    /**
     * 释放
     *
     * @param con
     * @param stmt
     * @param rs
     */
    public void closeAll(Connection con, Statement stmt, ResultSet rs) {
        // Closes in the order connection, statement, result set. The first SQLException skips the
        // rest and is swallowed. Callers in this class pass null for con so the shared connection
        // stays open.
        try {
            if (con != null) {
                con.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
        }
    }

    /**
     * 是否存在表
     *
     * @param statement
     * @param tableName
     * @return
     * @throws SQLException
     */
    public static boolean isTableExists(Statement statement, String tableName)
            throws SQLException {
        // 转义单引号，防止表名破坏字符串字面量
        String sql = String.format(
                "select count(1) from sqlite_master where type = 'table' and name = '%s'",
                tableName == null ? null : tableName.replace("'", "''"));
        // Runs on a Statement the caller supplies and counts matching sqlite_master rows of type
        // table. count(1) yields one row, which the loop reads into iResult.
        ResultSet rs = statement.executeQuery(sql);
        int iResult = 0;
        while (rs.next()) {
            iResult = rs.getInt(1);
        }

        return iResult > 0;
    }

    /**
     * Returns null on failure, so the caller's next execute call throws a NullPointerException,
     * which that caller's own catch block logs.
     */
    private Statement createStatement(Connection connection) {
        try {
            return connection.createStatement();
        } catch (Exception e) {
            this.logger.error("", e);
        }
        return null;
    }

    private Connection createConnection() {
        try {
            // Reopens only while the field is null, for example after a failed constructor, and
            // stores the new connection for later calls.
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            }
            return connection;
        } catch (Exception e) {
            this.logger.error("", e);
        }
        return null;
    }
}
