/*
 * Keeps a ResultSet together with the Statement that produced it, so the caller can release both
 * through one object.
 */
package com.garralin.cloudquery.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 查询结果及其语句,调用方读取完毕后需调用Close
 */
public class ResultSetInfo {
    private final ResultSet resultSet;
    private final Statement statement;

    public ResultSetInfo(ResultSet resultSet, Statement statement) {
        this.resultSet = resultSet;
        this.statement = statement;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void Close() throws SQLException {
        // The result set is closed before its statement.
        resultSet.close();
        statement.close();
    }
}
