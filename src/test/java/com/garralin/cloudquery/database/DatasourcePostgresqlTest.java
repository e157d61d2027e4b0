/*
 * Checks DatasourcePostgresql, reached through DataSourceFactory, against the local PostGIS
 * database acting as data center "pg". The data are two adjacent 0.01° squares, stored once in
 * geographic SRID 4490 and once in projected SRID 4527. RANGE lies half over each square, so a
 * clipped area is the caller's area split evenly, while AROUND_1 holds only square 1 whole. A pool
 * for the data center is started with startConnectionPool before getDatasourceDao is used. Other
 * tests check pool reuse in getJdbcTemplate and the messages left in ObjectReference when a store
 * type, an SRID or a missing shape column is refused.
 */
package com.garralin.cloudquery.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.biz.domain.DataCenter;
import com.garralin.biz.domain.DataObject;
import com.garralin.biz.service.DataCenterService;
import com.garralin.biz.service.DataObjectService;
import com.garralin.cloudquery.excutor.TaskTestSupport;
import com.garralin.cloudquery.util.ObjectReference;
import com.vividsolutions.jts.io.WKTReader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class DatasourcePostgresqlTest extends TaskTestSupport {
    /** 0.01° x 0.006°, half over each of the two 0.01° squares */
    static final String RANGE = "POLYGON((117.005 31.002,117.015 31.002,117.015 31.008,117.005 31.008,117.005 31.002))";
    /** holds square 1 whole and square 2 in part */
    static final String AROUND_1 = "POLYGON((116.999 30.999,117.012 30.999,117.012 31.011,116.999 31.011,116.999 30.999))";
    /** a 0.01° square at 31°N in m² on the ellipsoid */
    static final double SQUARE_M2 = 1_058_800;

    @Autowired
    DataSourceFactory factory;
    @Autowired
    DataCenterService dataCenterService;
    @Autowired
    DataObjectService dataObjectService;

    /**
     * Maps the table column dlbm to the output key lx. Map.of is immutable, so the entry is copied
     * into a mutable, ordered LinkedHashMap.
     */
    static LinkedHashMap<String, String> lx() {
        return new LinkedHashMap<>(Map.of("dlbm", "lx"));
    }

    /**
     * Rows are keyed by their lx value; if two rows shared one, the later row would win.
     */
    static Map<String, String> byLx(List<LinkedHashMap<String, String>> rows, String key) {
        Map<String, String> m = new LinkedHashMap<>();
        rows.forEach(r -> m.put(r.get("lx"), r.get(key)));
        return m;
    }

    /** the least x of a WKT; 117°E is zone 39's central meridian, x = 39 500 000 in 4527 */
    static double west(String wkt) throws Exception {
        return new WKTReader().read(wkt).getEnvelopeInternal().getMinX();
    }

    @ParameterizedTest
    @ValueSource(ints = {4490, 4527})
    void queriesOnAGeographicAndAProjectedTable(int srid) throws Exception {
        // The squares are written in 4490 and transformed to the table's SRID; for 4490 the
        // transform leaves them as they are.
        String name = "t004_land" + srid, geom = "st_transform(st_geomfromtext('%s',4490)," + srid + ")";
        table(name, "dlbm varchar(10)", "Polygon", srid, "1, '011', " + String.format(geom, square(117, 31, 0.01)),
                "2, '012', " + String.format(geom, square(117.01, 31, 0.01)));
        dataObject("c004_land" + srid, name, srid, "id");
        DataCenter dc = dataCenterService.find("pg");
        DataObject data = dataObjectService.find("c004_land" + srid);
        assertTrue(factory.startConnectionPool(dc));
        IDatasource ds = factory.getDatasourceDao(dc);
        assertInstanceOf(DatasourcePostgresql.class, ds);
        ObjectReference ref = new ObjectReference();

        // clipped: area apportioned from the caller's 100, WKT in the table's SRID
        List<LinkedHashMap<String, String>> rows = ds.query("t", dc, data, lx(), "mj", "wkt", RANGE, RANGE, 100.0, ref);
        // Each square holds half of RANGE, so each gets 50 of the 100 passed in.
        assertEquals(50, Double.parseDouble(byLx(rows, "mj").get("011")), 0.1);
        assertEquals(50, Double.parseDouble(byLx(rows, "mj").get("012")), 0.1);
        // The clipped part of square 1 starts at 117.005 in 4490. In 4527 it starts 477.5 m east
        // of the 39 500 000 easting, within 0.5 m.
        assertEquals(srid == 4490 ? 117.005 : 39_500_477.5, west(byLx(rows, "wkt").get("011")), srid == 4490 ? 1e-9 : 0.5);
        // filtered, area only
        rows = ds.query("t", dc, data, lx(), "mj", RANGE, RANGE, 100.0, "dlbm='012'", ref);
        // The extra filter dlbm='012' drops square 1 but keeps square 2's half share of the area.
        assertEquals(List.of("012"), List.copyOf(byLx(rows, "mj").keySet()));
        assertEquals(50, Double.parseDouble(rows.get(0).get("mj")), 0.1);
        // contained whole
        assertEquals(List.of(Map.of("lx", "011")), ds.query("t", dc, data, lx(), AROUND_1, AROUND_1, 0.0, ref));
        // no fields given: the table's plain columns
        assertEquals(List.of(Map.of("id", "1", "dlbm", "011")), ds.query("t", dc, data, null, AROUND_1, AROUND_1, 0.0, ref));
        // whole features met: area in m², geometry as EWKT
        rows = ds.query("t", dc, data, lx(), "mj", "tbwkt", RANGE, RANGE, "", ref);
        assertEquals(2, rows.size());
        // A whole square measures about 1 058 800 m² in both SRIDs, within 5000.
        assertEquals(SQUARE_M2, Double.parseDouble(byLx(rows, "mj").get("011")), 5000);
        assertTrue(rows.get(0).get("tbwkt").startsWith("SRID=" + srid + ";POLYGON"));

        // getDataInfo reads the geometry column name and SRID from the table and gives null for a
        // table that does not exist.
        DataObject info = ds.getDataInfo(dc, name);
        assertEquals(List.of(name, "shape", srid), List.of(info.getDataname(), info.getShape(), info.getSrid()));
        assertTrue(ds.getDataInfos(dc).contains(info));
        assertNull(ds.getDataInfo(dc, "t004_none"));
        // (ds, data, primary key field, primary key value, ref): WKT in the table's SRID, area in m²
        Map<String, Object> one = ds.queryWkt(dc, data, "id", "1", ref);
        assertEquals(SQUARE_M2, ((Number) one.get("area")).doubleValue(), 5000);
        // queryWkt returns the whole square 1, whose west edge is 117 in 4490 and the 39 500 000
        // easting in 4527.
        assertEquals(srid == 4490 ? 117 : 39_500_000, west((String) one.get("wkt")), 1e-3);
    }

    @Test
    void getJdbcTemplateKeepsOnePoolPerConnection() {
        DatasourcePostgresql pg = new DatasourcePostgresql();
        String db = jdbc.queryForObject("select current_database()", String.class);
        try {
            // The pool is keyed by the connection arguments, so a second call with the same ones
            // returns the same JdbcTemplate. The finally block releases the pool even if an
            // assertion fails.
            JdbcTemplate first = pg.getJdbcTemplate("127.0.0.1", 5432, db, "postgres", "", null);
            assertNotNull(first);
            assertSame(first, pg.getJdbcTemplate("127.0.0.1", 5432, db, "postgres", "", null));
        } finally {
            pg.destroyConnectionPool();
        }
    }

    @Test
    void rejectsOtherStoresOtherSridsAndTablesWithoutShape() {
        DataCenter other = new DataCenter();
        other.setType(DatasourceStorge.MYSQL);
        // The factory throws for a data center whose type is MYSQL, and the test checks the
        // exception's exact message.
        assertEquals("不支持的数据源存储", assertThrows(RuntimeException.class, () -> factory.startConnectionPool(other)).getMessage());

        // The SRID 4512 table has no rows; the refusal comes from its SRID alone.
        table("t004_srid4512", "dlbm varchar(10)", "Polygon", 4512);
        jdbc.execute("drop table if exists t004_noshape; create table t004_noshape (id int primary key, dlbm varchar(10))");
        dataObject("c004_noshape", "t004_noshape", null, "id"); // and data center "pg"
        DataCenter dc = dataCenterService.find("pg");
        IDatasource ds = factory.getDatasourceDao(dc);
        ObjectReference ref = new ObjectReference();
        // shape and srid are read from the table when the data object lacks them
        assertNull(ds.query("t", dc, DataObject.builder().dataname("t004_srid4512").build(), lx(), "mj", RANGE, RANGE, 1.0, "", ref));
        assertEquals("分析数据空间参考不是cscs2000及西安80", ref.getMsg());
        assertNull(ds.query("t", dc, DataObject.builder().dataname("t004_noshape").build(), lx(), "mj", RANGE, RANGE, 1.0, "", ref));
        assertEquals("分析数据shape字段为空", ref.getMsg());
    }
}
