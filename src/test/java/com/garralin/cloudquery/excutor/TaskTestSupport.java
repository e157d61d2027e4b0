package com.garralin.cloudquery.excutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Runs tasks through the program's own start (the Spring context and CloudQueryRunner) on the
 * local PostGIS database, which is both the configuration database and the analysis data center
 * "pg". Every test class that extends it shares one cached context: add no context settings.
 */
@SpringBootTest(classes = CloudQueryApplication.class)
public abstract class TaskTestSupport {
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected CloudQueryRunner runner;
    @TempDir
    protected Path dir;

    /** The square (x, y)-(x + size, y + size) as WKT. */
    protected static String square(double x, double y, double size) {
        return String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", x, y, x + size, y, x + size, y + size, x, y + size, x, y);
    }

    /** Replaces the row of the given id in a configuration table. */
    protected void config(String table, Object... values) {
        jdbc.update("delete from " + table + " where id = ?", values[0]);
        jdbc.update("insert into " + table + " values (" + "?,".repeat(values.length - 1) + "?)", values);
    }

    /** Data center "pg" (this database) and a data object of the given id over a table. */
    protected void dataObject(String id, String table, Integer srid, String primarykey) {
        String database = jdbc.queryForObject("select current_database()", String.class);
        config("data_center", "pg", "本机", 2, "127.0.0.1", "5432", database, "postgres", "");
        config("data_object", id, id, table, "shape", srid, primarykey, "pg");
    }

    /** A query item whose analyze token and name are both analyze. */
    protected void queryItem(String analyze, String plugin, String param) {
        config("query_item", analyze, analyze, analyze, null, "com.garralin.cloudquery.plugin." + plugin, param);
    }

    /** A map service for screenshots (type 1, wmts, CGCS2000) and its id. */
    protected String mapService() {
        config("map_service", "ms", "http://127.0.0.1/wmts", 4490, 1, "img", "default", "zt", 18, 1.0, null, null, null);
        return "ms";
    }

    /** Drops and creates an analysis table with columns "id int, ..., shape geometry(geomType, srid)". */
    protected void table(String name, String columns, String geomType, int srid, String... rows) {
        jdbc.execute("drop table if exists " + name);
        jdbc.execute("create table " + name + " (id int primary key, " + columns + ", shape geometry(" + geomType + "," + srid + "))");
        for (String row : rows) {
            jdbc.execute("insert into " + name + " values (" + row + ")");
        }
    }

    /** The task param; the range is the same in both systems. */
    protected static String param(String analyzetype, int options, String range, double mj) {
        return String.format("{\"id\":\"t1\",\"analyzetype\":\"%s\",\"options\":%d,\"range\":\"%s\",\"range2000\":\"%s\",\"mj\":%s}",
                analyzetype, options, range, range, mj);
    }

    protected Path out() {
        return dir.resolve("result.db");
    }

    /** Runs one task into out(). */
    protected boolean run(String param) {
        return runner.runTask("t1", param, out().toString());
    }

    /** Rows of a query on the SQLite result file. */
    protected List<Map<String, Object>> result(String sql) throws Exception {
        if (!Files.exists(out())) {
            return List.of();
        }
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + out())) {
            return new JdbcTemplate(new SingleConnectionDataSource(conn, true)).queryForList(sql);
        }
    }
}
