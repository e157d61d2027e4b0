/*
 * Tests EsriWmsQueryUtil.Query end to end against the ArcGisRestServer stub. The stub answers from
 * a PostGIS table t001_parcel, which setUp rebuilds, and the layer segment of the url names that
 * table. The tests check four things: only features intersecting the range come back, attributes
 * come back renamed through the field map, where clauses and point geometries filter, and a
 * two-part polygon with a hole is rebuilt into a valid geometry of the right area. PostGIS must be
 * running on local port 5432.
 */
package com.garralin.cloudquery.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.stubs.ArcGisRestServer;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class EsriWmsQueryUtilTest {

    static ArcGisRestServer server;
    static String url;

    @BeforeAll
    static void setUp() throws Exception {
        JdbcTemplate pg = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/cloudquery", "postgres", ""));
        // Dropping and recreating the table makes every run start from exactly these four rows.
        pg.execute("drop table if exists t001_parcel");
        pg.execute("create table t001_parcel (id int, dlbm varchar(10), qsdwmc text, shape geometry(Geometry,4490))");
        // two 0.01° squares side by side, one far away, and a two-part feature whose first part has a hole
        pg.update("insert into t001_parcel values (1, '011', '甲村', st_geomfromtext('POLYGON((117 31,117.01 31,117.01 31.01,117 31.01,117 31))', 4490)),"
                + "(2, '031', '乙村', st_geomfromtext('POLYGON((117.01 31,117.02 31,117.02 31.01,117.01 31.01,117.01 31))', 4490)),"
                + "(3, '011', '丙村', st_geomfromtext('POLYGON((118 31,118.01 31,118.01 31.01,118 31.01,118 31))', 4490)),"
                + "(4, '012', '丁村', st_geomfromtext('MULTIPOLYGON(((120 31,120.01 31,120.01 31.01,120 31.01,120 31),"
                + "(120.002 31.002,120.004 31.002,120.004 31.004,120.002 31.004,120.002 31.002)),"
                + "((120.02 31,120.03 31,120.03 31.01,120.02 31.01,120.02 31)))', 4490))");
        // Port 0 gives a free port, and the stub connects to the default database settings.
        server = ArcGisRestServer.start(0);
        url = "http://127.0.0.1:" + server.getPort() + "/arcgis/rest/services/t001/MapServer/t001_parcel/query";
    }

    @AfterAll
    static void tearDown() {
        server.stop();
    }

    @Test
    void queryReturnsIntersectingFeaturesWithMappedAttributes() throws Exception {
        // The range spans x 117.005 to 117.015. It overlaps parcel 1 (117 to 117.01) and parcel 2
        // (117.01 to 117.02), but not parcel 3 at 118 or parcel 4 at 120.
        Geometry range = new WKTReader().read("POLYGON((117.005 31.002,117.015 31.002,117.015 31.008,117.005 31.008,117.005 31.002))");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("dlbm", "地类编码");
        fields.put("qsdwmc", "权属单位");
        List<WmsQueryResult> results = EsriWmsQueryUtil.Query(range, 4490, "", fields, url);
        // The order of the answer is not fixed, so the test sorts by land code to put 011 first.
        results.sort(Comparator.comparing(r -> r.attributes.get("地类编码")));
        assertEquals(2, results.size());
        // Keys are the display names from the field map, not the column names, and unmapped
        // columns are absent.
        assertEquals(Map.of("地类编码", "011", "权属单位", "甲村"), results.get(0).attributes);
        // 0.01 × 0.01 degrees gives 1e-4. The SRID comes from the 4490 passed in.
        assertEquals(1e-4, results.get(0).geometry.getArea(), 1e-9);
        assertEquals(4490, results.get(0).geometry.getSRID());
        assertEquals("031", results.get(1).attributes.get("地类编码"));
    }

    @Test
    void whereFiltersAndPointIntersects() throws Exception {
        // This range covers parcels 1, 2 and 3. The where clause keeps codes 011, which leaves
        // parcels 1 and 3.
        Geometry range = new WKTReader().read("POLYGON((116 30,119 30,119 32,116 32,116 30))");
        List<WmsQueryResult> results = EsriWmsQueryUtil.Query(range, 4490, "dlbm = '011'", Map.of("qsdwmc", "name"), url);
        assertEquals(2, results.size());
        results.forEach(r -> assertEquals(1, r.attributes.size()));
        // x 117.015 lies only inside parcel 2 (117.01 to 117.02), so the point selects 乙村.
        results = EsriWmsQueryUtil.Query(new WKTReader().read("POINT(117.015 31.005)"), 4490, "", Map.of("qsdwmc", "name"), url);
        assertEquals("乙村", results.get(0).attributes.get("name"));
        // With no field map, the test expects the where text at the start of the query, with its
        // space and Chinese characters unencoded.
        String query = EsriWmsQueryUtil.buildQueryString(new WKTReader().read("POINT(117 31)"), 4490, "qsdwmc = '甲 村'", null);
        assertTrue(query.startsWith("where=qsdwmc = '甲 村'&"));
    }

    @Test
    void multipartFeatureKeepsEachOuterRingWithItsHole() throws Exception {
        Geometry range = new WKTReader().read("POLYGON((119 30,121 30,121 32,119 32,119 30))");
        // Only parcel 4 lies in 119 to 121, so the first result is the two-part feature.
        Geometry feature = EsriWmsQueryUtil.Query(range, 4490, "", Map.of("id", "id"), url).get(0).geometry;
        assertTrue(feature.isValid());
        // The first part is 1e-4 minus a 0.002 × 0.002 hole (4e-6), giving 9.6e-5. The second part
        // adds 1e-4, for 1.96e-4 in total. Treating the hole as an outer ring would lose the
        // subtraction and make the geometry invalid.
        assertEquals(1.96e-4, feature.getArea(), 1e-9);
    }
}
