/*
 * Manages pooled PostgreSQL/PostGIS connections and runs spatial overlay queries against tables
 * registered in geometry_columns. Pools are c3p0 data sources wrapped in JdbcTemplates and cached
 * in one shared map under the key "host:port/sid;user;password". getJdbcTemplate and
 * startConnectionPool fill the map, getDaoObject reads it, and destroyConnectionPool closes every
 * pool at shutdown. Each query overload follows the same path: validate inputs, fill a missing
 * geometry column or SRID from the catalog, choose the input WKT that matches the table's SRID,
 * build SQL from a placeholder template by plain string replacement, and map each row into an
 * ordered map of strings. queryWkt fetches one feature's geometry text and area by primary key.
 */
package com.garralin.cloudquery.database;

import com.garralin.biz.domain.DataCenter;
import com.garralin.biz.domain.DataObject;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.WktSpatialRefTrans;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Service;

/**
 * Singleton Spring service whose only mutable state is the pool map, so every caller that presents
 * the same address and credentials shares one pool and its connections.
 */
@Service
public class DatasourcePostgresql implements IDatasource {
    Logger logger = LoggerFactory.getLogger(DatasourcePostgresql.class);
    private final String jdbcProtocol = "jdbc:postgresql://";
    /**
     * Loaded with Class.forName before each connection attempt and given to c3p0 as its driver
     * class.
     */
    private final String jdbcDriver = "org.postgresql.Driver";
    /**
     * 关系数据库连接集合
     */
    private ConcurrentHashMap<String, JdbcTemplate> dbConnections = new ConcurrentHashMap<>();

    /**
     * 校验连接字符串是否正确
     *
     * @param host
     * @param port
     * @param sid
     * @param user
     * @param password
     * @param ref
     * @return
     */
    public boolean checkConnectionString(String host, int port, String sid, String user, String password, ObjectReference ref) {
        // A null ref is swapped for a local holder so the setMsg calls below have a target; a
        // caller that passed null gets only the boolean result.
        if (ref == null) {
            ref = new ObjectReference();
        }

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            // Opens one unpooled connection straight through DriverManager and runs "select 1" as
            // a liveness probe. Any exception (missing driver, bad credentials, unreachable host)
            // is logged and returns false with the address and the exception text in ref.
            Class.forName(jdbcDriver);
            conn = DriverManager.getConnection(jdbcProtocol + host + ":" + port + "/" + sid, user, password);
            String sql = "select 1";
            stmt = conn.createStatement();
            stmt.execute(sql);
            rs = stmt.getResultSet();
            // True only means the probe statement executed; the result set is fetched solely so
            // the finally block can close it.
            return true;
        } catch (Exception e) {
            logger.error("postgresql数据源错误", e);
            ref.setMsg("postgresql数据源错误" + host + ":" + port + "/" + sid + e.toString());
            return false;
        } finally {
            // Closes result set, statement and connection in reverse order of opening. The finally
            // block has no return of its own, so a close failure only overwrites ref's message and
            // leaves the already chosen true or false intact.
            if (rs != null || stmt != null || conn != null) {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception rse) {
                    ref.setMsg("数据源释放异常" + rse.toString());
                }
            }
        }
    }

    /**
     * JdbcTemplate
     *
     * @param host
     * @param port
     * @param sid
     * @param user
     * @param password
     * @param ref
     * @return
     */
    public JdbcTemplate getJdbcTemplate(String host, int port, String sid, String user, String password, ObjectReference ref) {
        // A null ref is replaced by a local holder, so failure messages reach the caller only when
        // a holder is supplied.
        if (ref == null) {
            ref = new ObjectReference();
        }

        String connString = host + ":" + port + "/" + sid;
        String dbuser = user;
        String dbpwd = password;
        // The password is part of the key, so the same host and user with a changed password gets
        // a separate pool. Example: "db", 5432, "gis", "u", "p" gives the key "db:5432/gis;u;p",
        // the same format startConnectionPool uses, so pools made by either method are reused by
        // the other.
        String key = connString + ";" + dbuser + ";" + dbpwd;
        // A cached template is returned as is, without re-running the test query.
        if (dbConnections.containsKey(key)) {
            return dbConnections.get(key);
        }

        ComboPooledDataSource dataSource = null;
        try {
            Class.forName(jdbcDriver);
            // Pool limits: up to 500 connections, 10 opened at start and kept as minimum, idle
            // connections dropped after 1800 seconds, checkout waits at most 10000 ms, statement
            // caching off (maxStatements 0), and 3 acquire retries. The URL carries no query-mode
            // option, unlike startConnectionPool.
            dataSource = new ComboPooledDataSource();
            dataSource.setDriverClass(jdbcDriver);
            dataSource.setJdbcUrl(jdbcProtocol + connString);
            dataSource.setUser(dbuser);
            dataSource.setPassword(dbpwd);
            String sql = "select 1";
            dataSource.setPreferredTestQuery(sql);
            dataSource.setMaxPoolSize(500);
            dataSource.setMinPoolSize(10);
            dataSource.setInitialPoolSize(10);
            dataSource.setMaxIdleTime(1800);
            dataSource.setCheckoutTimeout(10000);
            dataSource.setMaxStatements(0);
            dataSource.setAcquireRetryAttempts(3);

            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            // Runs the test query through the new pool before caching it, so only a pool that
            // served a query is stored. On failure the partly built pool is closed to release its
            // connections and helper threads, and null is returned with the reason in ref.
            jdbcTemplate.queryForRowSet(sql);
            dbConnections.put(key, jdbcTemplate);
            return jdbcTemplate;
        } catch (Exception e) {
            logger.error("关系数据库数据源错误", e);
            ref.setMsg("关系数据库数据源错误" + e.toString());
            if (dataSource != null) {
                dataSource.close();
            }
            return null;
        }
    }

    /**
     * 销毁连接
     */
    @Override
    @PreDestroy
    public void destroyConnectionPool() {
        // Each stored template is cast back to ComboPooledDataSource, which holds because both
        // creation paths store only c3p0-backed templates. The map is cleared afterwards, so any
        // later request builds a fresh pool. Spring calls this once when the bean is destroyed.
        for (String ms : dbConnections.keySet()) {
            ((ComboPooledDataSource) dbConnections.get(ms).getDataSource()).close();
        }
        dbConnections.clear();
    }

    @Override
    public boolean checkConnectionString(DataCenter ds) {
        // Performs no connection test: every DataCenter is reported valid, and real failures show
        // up later as the exception thrown by startConnectionPool.
        return true;
    }

    @Override
    public boolean startConnectionPool(DataCenter ds) {
        String connString = ds.getHost() + ":" + ds.getPort() + "/" + ds.getSid();
        String dbuser = ds.getUser();
        String dbpwd = ds.getPwd();
        // Same key format as getJdbcTemplate and getDaoObject; all three must build it identically
        // or lookups would miss.
        String key = connString + ";" + dbuser + ";" + dbpwd;

        ComboPooledDataSource dataSource = null;
        try {
            // Locking the map makes the check and the insert one step for callers of this method,
            // so concurrent first requests for one key build a single pool instead of several.
            synchronized (dbConnections) {
                if (dbConnections.containsKey(key)) {
                    return true;
                }
                Class.forName(jdbcDriver);
                dataSource = new ComboPooledDataSource();
                dataSource.setDriverClass(jdbcDriver);
                // preferQueryMode=Simple makes the PostgreSQL driver send statements over the
                // simple query protocol. This pool allows up to 1024 connections; the other limits
                // match getJdbcTemplate.
                dataSource.setJdbcUrl(jdbcProtocol + connString + "?preferQueryMode=Simple");
                dataSource.setUser(dbuser);
                dataSource.setPassword(dbpwd);
                String sql = "select 1";
                dataSource.setPreferredTestQuery(sql);
                dataSource.setMaxPoolSize(1024);
                dataSource.setMinPoolSize(10);
                dataSource.setInitialPoolSize(10);
                dataSource.setMaxIdleTime(1800);
                dataSource.setCheckoutTimeout(10000);
                dataSource.setMaxStatements(0);
                dataSource.setAcquireRetryAttempts(3);
                JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
                // The pool is cached only after this test query succeeds; on any failure it is
                // closed and a RuntimeException carrying host:port/sid (not the password) is
                // thrown, so callers never get a false return.
                jdbcTemplate.queryForRowSet(sql);
                dbConnections.put(key, jdbcTemplate);
            }
            return true;
        } catch (Exception e) {
            logger.error("关系数据库数据源错误", e);
            if (dataSource != null) {
                dataSource.close();
            }
            throw new RuntimeException("关系数据库无法连接" + connString, e);
        }
    }

    @Override
    public JdbcTemplate getDaoObject(DataCenter ds) {
        // Creates the pool on first use, then reads it under the rebuilt key. A connection failure
        // therefore reaches callers as the RuntimeException from startConnectionPool rather than
        // as a null template.
        startConnectionPool(ds);
        String connString = ds.getHost() + ":" + ds.getPort() + "/" + ds.getSid();
        String dbuser = ds.getUser();
        String dbpwd = ds.getPwd();
        String key = connString + ";" + dbuser + ";" + dbpwd;
        return dbConnections.get(key);
    }

    @Override
    public List<DataObject> getDataInfos(DataCenter ds) {
        try {
            JdbcTemplate jdbcTemplate = getDaoObject(ds);
            List<DataObject> result = new ArrayList<DataObject>();
            // Lists every table owned by the data-center user, left-joined to geometry_columns: a
            // table without geometry still appears with a null column name, and a table with two
            // geometry columns appears twice.
            String sql = "select a.tablename,b.f_geometry_column,b.srid from " +
                    "(SELECT tablename FROM pg_tables where tableowner=?) a " +
                    "  left join geometry_columns  b on a.tablename = b.f_table_name";
            SqlRowSet set = jdbcTemplate.queryForRowSet(sql, ds.getUser());
            while (set.next()) {
                String tableName = set.getString(1);
                String shape = set.getString(2);
                // getInt reads a SQL NULL SRID as 0, so a non-spatial table yields srid 0 rather
                // than null.
                int srid = set.getInt(3);
                DataObject data = DataObject.builder().dataname(tableName).srid(srid).shape(shape).build();
                result.add(data);
            }
            return result;
        } catch (Exception ex) {
            // Any failure, including the connection exception, is printed and turns into null,
            // which callers can tell apart from an empty list.
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public DataObject getDataInfo(DataCenter ds, String dataname) {
        try {
            JdbcTemplate jdbcTemplate = getDaoObject(ds);

            String sql = "select a.tablename,b.f_geometry_column,b.srid from " +
                    "(SELECT tablename FROM pg_tables where tableowner=? and tablename=?) a " +
                    "  left join geometry_columns  b on a.tablename = b.f_table_name";
            // Same catalog query narrowed to one exact table name; only the first row is used, so
            // for a table with several geometry columns the database decides which one is
            // returned. No row gives null.
            SqlRowSet set = jdbcTemplate.queryForRowSet(sql, ds.getUser(), dataname);
            if (!set.next()) {
                return null;
            }
            String tableName = set.getString(1);
            String shape = set.getString(2);
            // As in getDataInfos, a table with no geometry_columns entry gets srid 0 here, which
            // the query methods later reject in their switch default.
            int srid = set.getInt(3);

            DataObject data = new DataObject();
            data.setDataname(tableName);
            data.setSrid(srid);
            data.setShape(shape);
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public List<LinkedHashMap<String, String>> query(String name, DataCenter ds, DataObject data, LinkedHashMap<String, String> fields, String resultAreaField, String resultWktField, String wkt80, String wkt2000, Double area, ObjectReference ref) {
        // A null ref becomes a local holder, so the error messages below reach only callers that
        // supply one.
        if (ref == null)
            ref = new ObjectReference();
        if (ds == null) {
            ref.setMsg("分析数据数据源为空");
            return null;
        }
        // Called before the data checks, so the pool is opened even when the request is then
        // rejected; a connection failure propagates as an exception, not through ref.
        JdbcTemplate jdbcTemplate = getDaoObject(ds);
        if (jdbcTemplate == null) {
            ref.setMsg("获取jdbcTemplate失败");
            return null;
        }
        if (data == null) {
            ref.setMsg("分析数据为空");
            return null;
        }
        if (StringUtils.isBlank(data.getDataname())) {
            ref.setMsg("分析数据名称为空");
            return null;
        }

        // Missing geometry column or SRID is taken from the catalog and written into the caller's
        // DataObject, so later calls with the same object skip the lookup. If the table is not
        // found both stay unset and the checks below report it.
        if (StringUtils.isBlank(data.getShape()) || data.getSrid() == null) {
            DataObject temp = getDataInfo(ds, data.getDataname());
            if (temp != null) {
                data.setShape(temp.getShape());
                data.setSrid(temp.getSrid());
            }
        }
        if (StringUtils.isBlank(data.getShape())) {
            ref.setMsg("分析数据shape字段为空");
            return null;
        }
        if (data.getSrid() == null) {
            ref.setMsg("分析数据空间参考为空");
            return null;
        }
        String wkt = "";
        // Picks the input polygon in the table's own SRID, since the SQL builds it with
        // ST_GeomFromText(wkt, table srid). 4490 takes wkt2000 as is, 4513 to 4533 reproject
        // wkt2000 from 4490 into the table's SRID, 4610 takes wkt80, and anything else (including
        // 0 from a non-spatial table) is rejected.
        switch (data.getSrid()) {
            case 4490:
                wkt = wkt2000;
                break;

            case 4513:
            case 4514:
            case 4515:
            case 4516:
            case 4517:
            case 4518:
            case 4519:
            case 4520:
            case 4521:
            case 4522:
            case 4523:
            case 4524:
            case 4525:
            case 4526:
            case 4527:
            case 4528:
            case 4529:
            case 4530:
            case 4531:
            case 4532:
            case 4533:
                //cgcs2000投影坐标系
                try {
                    wkt = WktSpatialRefTrans.transCgcs(wkt2000, 4490, data.getSrid());
                } catch (Exception ex) {
                    ref.setMsg("分析数据坐标转换失败" + ex.getMessage());
                    return null;
                }
                break;
            case 4610:
                wkt = wkt80;
                break;
            default:
                ref.setMsg("分析数据空间参考不是cscs2000及西安80");
                return null;
        }

        // Three CTE steps: t0 keeps rows whose geometry intersects the input polygon, t1 clips
        // each to the intersection, t2 drops null clips and outputs the clip as WKT plus a share
        // of the supplied area. Example: clip area 250, polygon area 1000 (both in the table
        // SRID's units) and area 40 give 250/1000*40 = 10.
        String sql = "with t0 as\n" +
                " (select  :field,:shape\n" +
                "    from :table\n" +
                "   where st_intersects(:shape,\n" +
                "                           ST_GeomFromText(:wkt,:srid)) = 'TRUE'),\n" +
                "t1 as\n" +
                " (select :field,\n" +
                "         st_intersection(ST_GeomFromText(:wkt,:srid),\n" +
                "                             :shape) \"shape\"\n" +
                "    from t0),\n" +
                "t2 as\n" +
                " (select :resultField,\n" +
                "         st_astext(shape) :wktField,\n" +
                "         st_area(shape) /\n" +
                "         st_area(ST_GeomFromText(:wkt,:srid)) * :area \":areaField\"\n" +
                "    from t1 where t1.shape is not null)\n" +
                "select * from t2";

        String queryFields = "";
        String resultFields = "";
        int count = 0;
        // Builds two parallel lists from fields (source column to alias): for {c1→a1, c2→a2}
        // queryFields is "c1,c2" and resultFields is "c1 as a1,c2 as a2"; commas go between items
        // only, using the running count.
        if (fields != null && fields.size() > 0) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                count++;
                queryFields += field.getKey();
                resultFields += field.getKey() + " as " + field.getValue();
                if (count < fields.size()) {
                    queryFields += ",";
                    resultFields += ",";
                }
            }
        }

        Map<String, String> params = new LinkedHashMap<>(7);
        params.put(":wktField", resultWktField);
        params.put(":areaField", resultAreaField);
        // A null area becomes the text "null", so the SQL multiplies by NULL and every area value
        // comes back null.
        params.put(":area", String.valueOf(area));
        params.put(":field", queryFields);
        params.put(":resultField", resultFields);
        params.put(":table", data.getDataname());
        params.put(":shape", data.getShape());
        // Each ":wkt" becomes a JDBC "?" while the SRID is inlined as a number, which is why args
        // below holds the WKT once per ST_GeomFromText occurrence.
        params.put(":wkt", "?");
        params.put(":srid", String.valueOf(data.getSrid()));
        // String.replace works on raw substrings, so the map's insertion order matters:
        // ":wktField" is replaced before ":wkt" and ":areaField" before ":area", otherwise the
        // shorter key would consume the start of the longer one. A blank field list removes the
        // placeholder together with its trailing comma, keeping the select lists valid.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(":field")) {
                if (StringUtils.isBlank(entry.getValue())) {
                    sql = sql.replace(":field,", "");
                } else {
                    sql = sql.replace(entry.getKey(), entry.getValue());
                }
            } else if (entry.getKey().equalsIgnoreCase(":resultField")) {
                if (StringUtils.isBlank(entry.getValue())) {
                    sql = sql.replace(":resultField,", "");
                } else {
                    sql = sql.replace(entry.getKey(), entry.getValue());
                }
            } else {
                sql = sql.replace(entry.getKey(), entry.getValue());
            }
        }
        // Three copies, in the order the placeholders appear in the final SQL: t0's filter, t1's
        // intersection and t2's area divisor.
        Object[] args = new Object[]{wkt, wkt, wkt};
        List<LinkedHashMap<String, String>> result = new ArrayList<>();
        logger.debug("sql:" + sql + " wkt:" + wkt);
        // Each row becomes a LinkedHashMap keyed by alias in fields order, followed by the area
        // and WKT columns, all read as strings. The area alias is double-quoted in the SQL, so its
        // case is kept exactly as passed.
        jdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet resultSet) throws SQLException {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                if (fields != null && fields.size() > 0) {
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        String v = resultSet.getString(field.getValue());
                        map.put(field.getValue(), v);
                    }
                }
                map.put(resultAreaField, resultSet.getString(resultAreaField));
                map.put(resultWktField, resultSet.getString(resultWktField));
                result.add(map);
            }
        }, args);
        return result;
    }

    @Override
    public List<LinkedHashMap<String, String>> query(String name, DataCenter ds, DataObject data, LinkedHashMap<String, String> fields, String resultAreaField, String wkt80, String wkt2000, Double area, String filter, ObjectReference ref) {
        // Same flow as the overload above, without the clipped WKT column and with an optional
        // extra condition on the source rows.
        if (ref == null)
            ref = new ObjectReference();
        if (ds == null) {
            ref.setMsg("分析数据数据源为空");
            return null;
        }
        JdbcTemplate jdbcTemplate = getDaoObject(ds);
        if (jdbcTemplate == null) {
            ref.setMsg("获取jdbcTemplate失败");
            return null;
        }
        if (data == null) {
            ref.setMsg("分析数据为空");
            return null;
        }
        if (StringUtils.isBlank(data.getDataname())) {
            ref.setMsg("分析数据名称为空");
            return null;
        }

        if (StringUtils.isBlank(data.getShape()) || data.getSrid() == null) {
            DataObject temp = getDataInfo(ds, data.getDataname());
            if (temp != null) {
                data.setShape(temp.getShape());
                data.setSrid(temp.getSrid());
            }
        }
        if (StringUtils.isBlank(data.getShape())) {
            ref.setMsg("分析数据shape字段为空");
            return null;
        }
        if (data.getSrid() == null) {
            ref.setMsg("分析数据空间参考为空");
            return null;
        }
        String wkt = "";
        switch (data.getSrid()) {
            case 4490:
                wkt = wkt2000;
                break;

            case 4513:
            case 4514:
            case 4515:
            case 4516:
            case 4517:
            case 4518:
            case 4519:
            case 4520:
            case 4521:
            case 4522:
            case 4523:
            case 4524:
            case 4525:
            case 4526:
            case 4527:
            case 4528:
            case 4529:
            case 4530:
            case 4531:
            case 4532:
            case 4533:
                //cgcs2000投影坐标系
                try {
                    wkt = WktSpatialRefTrans.transCgcs(wkt2000, 4490, data.getSrid());
                } catch (Exception ex) {
                    ref.setMsg("分析数据坐标转换失败" + ex.getMessage());
                    return null;
                }
                break;
            case 4610:
                wkt = wkt80;
                break;
            default:
                ref.setMsg("分析数据空间参考不是cscs2000及西安80");
                return null;
        }

        // Differs from the first overload only in the :filter slot inside t0's WHERE and in t2
        // having no WKT output, so it has the same three WKT placeholders.
        String sql = "with t0 as\n" +
                " (select  :field,:shape\n" +
                "    from :table\n" +
                "   where st_intersects(:shape,\n" +
                "                           ST_GeomFromText(:wkt,:srid)) = 'TRUE' :filter) ,\n" +
                "t1 as\n" +
                " (select :field,\n" +
                "         st_intersection(ST_GeomFromText(:wkt,:srid),\n" +
                "                             :shape) \"shape\"\n" +
                "    from t0),\n" +
                "t2 as\n" +
                " (select :resultField,\n" +
                "         st_area(shape) /\n" +
                "         st_area(ST_GeomFromText(:wkt,:srid)) * :area \":areaField\"\n" +
                "    from t1 where t1.shape is not null)\n" +
                "select * from t2";

        String queryFields = "";
        String resultFields = "";
        int count = 0;
        if (fields != null && fields.size() > 0) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                count++;
                queryFields += field.getKey();
                resultFields += field.getKey() + " as " + field.getValue();
                if (count < fields.size()) {
                    queryFields += ",";
                    resultFields += ",";
                }
            }
        }
        if (filter == null)
            filter = "";
        // ":areaField" is again inserted ahead of ":area" so the shorter key cannot break the
        // longer one.
        Map<String, String> params = new LinkedHashMap<>(7);
        params.put(":areaField", resultAreaField);
        params.put(":area", String.valueOf(area));
        params.put(":field", queryFields);
        params.put(":resultField", resultFields);
        params.put(":table", data.getDataname());
        params.put(":shape", data.getShape());
        params.put(":wkt", "?");
        params.put(":srid", String.valueOf(data.getSrid()));
        // A non-blank filter is prefixed with " and " so it extends t0's intersects condition; a
        // null or blank filter leaves the slot empty.
        if(StringUtils.isNotBlank(filter)) {
            filter = " and " + filter;
        }
        // Put last, so the filter text is inserted after every other placeholder has been replaced
        // and is not rewritten by them.
        params.put(":filter", filter);

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(":field")) {
                if (StringUtils.isBlank(entry.getValue())) {
                    sql = sql.replace(":field,", "");
                } else {
                    sql = sql.replace(entry.getKey(), entry.getValue());
                }
            } else if (entry.getKey().equalsIgnoreCase(":resultField")) {
                if (StringUtils.isBlank(entry.getValue())) {
                    sql = sql.replace(":resultField,", "");
                } else {
                    sql = sql.replace(entry.getKey(), entry.getValue());
                }
            } else {
                sql = sql.replace(entry.getKey(), entry.getValue());
            }
        }
        // Three copies for the three ST_GeomFromText calls, exactly as in the first overload.
        Object[] args = new Object[]{wkt, wkt, wkt};
        logger.debug("sql:" + sql + " wkt:" + wkt);
        List<LinkedHashMap<String, String>> result = new ArrayList<>();
        // Rows hold the aliased fields and the area column only.
        jdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet resultSet) throws SQLException {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                if (fields != null && fields.size() > 0) {
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        String v = resultSet.getString(field.getValue());
                        map.put(field.getValue(), v);
                    }
                }
                map.put(resultAreaField, resultSet.getString(resultAreaField));
                result.add(map);
            }
        }, args);
        return result;
    }

    @Override
    public List<LinkedHashMap<String, String>> query(String name, DataCenter ds, DataObject data, LinkedHashMap<String, String> fieldMap, String wkt80, String wkt2000, Double area, ObjectReference ref) {
        if (ref == null) {
            ref = new ObjectReference();
        }

        if (ds == null) {
            ref.setMsg("分析数据数据源为空");
            return null;
        }
        JdbcTemplate jdbcTemplate = getDaoObject(ds);
        if (jdbcTemplate == null) {
            ref.setMsg("获取jdbcTemplate失败");
            return null;
        }
        if (data == null) {
            ref.setMsg("分析数据为空");
            return null;
        }
        if (StringUtils.isBlank(data.getDataname())) {
            ref.setMsg("分析数据名称为空");
            return null;
        }

        if (StringUtils.isBlank(data.getShape()) || data.getSrid() == null) {
            DataObject temp = getDataInfo(ds, data.getDataname());
            if (temp != null) {
                data.setShape(temp.getShape());
                data.setSrid(temp.getSrid());
            }
        }
        if (StringUtils.isBlank(data.getShape())) {
            ref.setMsg("分析数据shape字段为空");
            return null;
        }
        if (data.getSrid() == null) {
            ref.setMsg("分析数据空间参考为空");
            return null;
        }
        String wkt = "";
        switch (data.getSrid()) {
            case 4490:
                wkt = wkt2000;
                break;

            case 4513:
            case 4514:
            case 4515:
            case 4516:
            case 4517:
            case 4518:
            case 4519:
            case 4520:
            case 4521:
            case 4522:
            case 4523:
            case 4524:
            case 4525:
            case 4526:
            case 4527:
            case 4528:
            case 4529:
            case 4530:
            case 4531:
            case 4532:
            case 4533:
                //cgcs2000投影坐标系
                try {
                    wkt = WktSpatialRefTrans.transCgcs(wkt2000, 4490, data.getSrid());
                } catch (Exception ex) {
                    ref.setMsg("分析数据坐标转换失败" + ex.getMessage());
                    return null;
                }
                break;
            case 4610:
                wkt = wkt80;
                break;
            default:
                ref.setMsg("分析数据空间参考不是cscs2000及西安80");
                return null;
        }

        // Unlike the intersect queries, st_contains keeps only features lying wholly inside the
        // input polygon, and the geometry is neither clipped nor returned.
        String sql = "select :field  from :table where st_contains(ST_GeomFromText(:wkt,:srid),:shape)='TRUE'";
        String resultFields = "";
        int count = 0;
        // When a non-null but empty map is passed, the columns discovered below are added to the
        // caller's own map.
        LinkedHashMap<String, String> fields = fieldMap == null ? new LinkedHashMap<>() : fieldMap;
        if (fields == null || fields.size() == 0) {
            String queryFieldSql = "select column_name,data_type from information_schema.columns where table_name=?";
            // Columns are looked up by table name alone and kept only for text, numeric and
            // date/time types, each aliased to itself. Example: "character varying" matches
            // "char", "integer" and "bigint" match "int", "numeric" matches "num", "timestamp
            // without time zone" matches "time", while "double precision" and geometry columns are
            // skipped.
            List<Map<String, Object>> result = jdbcTemplate.queryForList(queryFieldSql, data.getDataname());
            if (result != null) {
                for (Map<String, Object> map : result) {
                    // The entry loop only serves to find the data_type value; column_name is then
                    // read directly from the same row map.
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        String key = entry.getKey();
                        if (key.equals("data_type")) {
                            String columnName = String.valueOf(map.get("column_name"));
                            String colType = entry.getValue().toString().toLowerCase();
                            if (colType.contains("char") || colType.contains("text")) {
                                fields.put(columnName, columnName);
                            } else if (colType.contains("int") || colType.contains("num")) {
                                fields.put(columnName, columnName);
                            } else if (colType.contains("date") || colType.contains("time")) {
                                fields.put(columnName, columnName);
                            }
                        }
                    }
                }
            }
        }
        if (fields != null && fields.size() > 0) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                count++;
                resultFields += field.getKey() + " as " + field.getValue();
                if (count < fields.size()) {
                    resultFields += ",";
                }
            }
        }
        // If no column qualifies the query falls back to "*", but with an empty fields map the row
        // handler copies nothing, so each matching feature yields an empty map.
        if (StringUtils.isBlank(resultFields)) {
            resultFields = "*";
        }
        Map<String, String> params = new LinkedHashMap<>(7);
        params.put(":field", resultFields);
        params.put(":table", data.getDataname());
        params.put(":shape", data.getShape());
        params.put(":wkt", "?");
        params.put(":srid", String.valueOf(data.getSrid()));
        // None of these keys is a prefix of another, so plain replacement in any order gives the
        // same SQL.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sql = sql.replace(entry.getKey(), entry.getValue());
        }
        // Only one ST_GeomFromText appears in this template, so the WKT is bound once.
        Object[] args = new Object[]{wkt};
        logger.debug("sql:" + sql + " wkt:" + wkt);
        List<LinkedHashMap<String, String>> result = new ArrayList<>();
        jdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet resultSet) throws SQLException {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                if (fields != null && fields.size() > 0) {
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        String v = resultSet.getString(field.getValue());
                        map.put(field.getValue(), v);
                    }
                }
                result.add(map);
            }
        }, args);
        return result;
    }


    /** 多边形分区统计记录方法
     * @param name
     * @param ds
     * @param data
     * @param fields 查询的字段
     * @param resultAreaField 面积字段结果
     * @param tbWktField 图斑wkt字段结果
     * @param wkt80 80wkt
     * @param wkt2000 CGCS2000
     * @param ref
     * @return
     */
    @Override
    public List<LinkedHashMap<String, String>> query(String name, DataCenter ds, DataObject data, LinkedHashMap<String, String> fields, String resultAreaField, String tbWktField, String wkt80, String wkt2000, String filter,ObjectReference ref) {
        // A null ref becomes a local holder, so messages reach only callers that supply one.
        if (ref == null)
            ref = new ObjectReference();
        if (ds == null) {
            ref.setMsg("分析数据数据源为空");
            return null;
        }
        JdbcTemplate jdbcTemplate = getDaoObject(ds);
        if (jdbcTemplate == null) {
            ref.setMsg("获取jdbcTemplate失败");
            return null;
        }
        if (data == null) {
            ref.setMsg("分析数据为空");
            return null;
        }
        if (StringUtils.isBlank(data.getDataname())) {
            ref.setMsg("分析数据名称为空");
            return null;
        }

        if (StringUtils.isBlank(data.getShape()) || data.getSrid() == null) {
            DataObject temp = getDataInfo(ds, data.getDataname());
            if (temp != null) {
                data.setShape(temp.getShape());
                data.setSrid(temp.getSrid());
            }
        }
        if (StringUtils.isBlank(data.getShape())) {
            ref.setMsg("分析数据shape字段为空");
            return null;
        }
        if (data.getSrid() == null) {
            ref.setMsg("分析数据空间参考为空");
            return null;
        }
        String wkt = "";
        switch (data.getSrid()) {
            case 4490:
                wkt = wkt2000;
                break;

            case 4513:
            case 4514:
            case 4515:
            case 4516:
            case 4517:
            case 4518:
            case 4519:
            case 4520:
            case 4521:
            case 4522:
            case 4523:
            case 4524:
            case 4525:
            case 4526:
            case 4527:
            case 4528:
            case 4529:
            case 4530:
            case 4531:
            case 4532:
            case 4533:
                //cgcs2000投影坐标系
                try {
                    wkt = WktSpatialRefTrans.transCgcs(wkt2000, 4490, data.getSrid());
                } catch (Exception ex) {
                    ref.setMsg("分析数据坐标转换失败" + ex.getMessage());
                    return null;
                }
                break;
            case 4610:
                wkt = wkt80;
                break;
            default:
                ref.setMsg("分析数据空间参考不是cscs2000及西安80");
                return null;

        }

        // Returns whole intersecting features (no clipping) with the selected fields,
        // util_computearea of the geometry under the area alias, and st_asewkt output, which
        // carries an SRID prefix unlike the st_astext used in the first overload.
        String sql = "select " +
                ":field" +
                "," +
                "util_computearea(:shape) as :area," +
                "st_asewkt(:shape) as :tbwkt " +
                "from :table " +
                "where st_intersects(:shape,ST_GeomFromText(:wkt,:srid))='TRUE'";
        // The filter is appended before placeholder substitution, so unlike the second overload
        // any placeholder-like text inside it is also replaced.
        if(StringUtils.isNotBlank(filter)) {
            sql += " and " + filter;
        }
        String queryFields = "";
        int count = 0;
        // Here the select list is built directly as "column as alias" pairs; there is no separate
        // unaliased list because no CTE stage re-selects them.
        if (fields != null && fields.size() > 0) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                count++;
                queryFields += field.getKey() + " as " + field.getValue();
                if (count < fields.size()) {
                    queryFields += ",";
                }
            }
        }

        Map<String, String> params = new LinkedHashMap<>(6);
        params.put(":field", queryFields);
        params.put(":shape", data.getShape());
        params.put(":area", resultAreaField);
        params.put(":tbwkt", tbWktField);
        params.put(":table", data.getDataname());
        params.put(":wkt", "?");
        params.put(":srid", String.valueOf(data.getSrid()));
        // A blank field list removes ":field" with its comma, so the select starts at the area
        // expression; ":tbwkt" cannot be confused with ":wkt" because neither is a prefix of the
        // other.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(":field")) {
                if (StringUtils.isBlank(entry.getValue())) {
                    sql = sql.replace(":field,", "");
                } else {
                    sql = sql.replace(entry.getKey(), entry.getValue());
                }
            } else {
                sql = sql.replace(entry.getKey(), entry.getValue());
            }
        }
        // One ST_GeomFromText in the template, so one bound WKT.
        Object[] args = new Object[]{wkt};
        logger.debug("sql:" + sql + " wkt:" + wkt);
        List<LinkedHashMap<String, String>> result = new ArrayList<>();
        // Each row gives the aliased fields in order, then the area and geometry text under the
        // caller's chosen aliases; both aliases are unquoted in the SQL.
        jdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet resultSet) throws SQLException {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                if (fields != null && fields.size() > 0) {
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        String v = resultSet.getString(field.getValue());
                        map.put(field.getValue(), v);
                    }
                }
                map.put(resultAreaField, resultSet.getString(resultAreaField));
                map.put(tbWktField, resultSet.getString(tbWktField));
                result.add(map);
            }
        }, args);
        return result;
    }

    /**
     * 指定图形id获取图形信息
     *
     * @param ds
     * @param data
     * @param primaryKeyField 主键字段
     * @param primaryKeyValue 图形id
     * @param ref
     * @return
     */
    @Override
    public Map<String, Object> queryWkt(DataCenter ds, DataObject data, String primaryKeyField, String primaryKeyValue, ObjectReference ref) {
        if (ref == null) {
            ref = new ObjectReference();
        }
        // The key value is parsed as an integer before any database work, so a null or non-numeric
        // value ends in NumberFormatException and the query is never sent.
        Integer pkv = Integer.parseInt(primaryKeyValue);
        // Geometry column, table and key column are inlined by format, while the parsed key is
        // bound through the single "?". The result columns are always named "wkt" and "area".
        String sql = String.format("select st_astext(%s) as wkt,util_computearea(%s) as area from %s where %s = ?",
                data.getShape(), data.getShape(), data.getDataname(), primaryKeyField, primaryKeyValue);
        Object[] args = new Object[]{pkv};
        JdbcTemplate jdbcTemplate = getDaoObject(ds);
        if (jdbcTemplate == null) {
            ref.setMsg("获取jdbcTemplate失败");
            return null;
        }
        // Only the first row is returned; no match gives null rather than an empty map.
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, args);
        if (mapList != null && !mapList.isEmpty()) {
            return mapList.get(0);
        }
        return null;
    }
}
