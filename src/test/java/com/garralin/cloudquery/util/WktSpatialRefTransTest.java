/*
 * Compares WktSpatialRefTrans.transCgcs from EPSG 4490 to 4527 against PostGIS st_transform of the
 * same polygon, vertex by vertex, to within one unit of the target CRS. It needs PostGIS on local
 * port 5432 with a database named cloudquery. It also expects an exception for broken WKT and for
 * a target code that has no CRS.
 */
package com.garralin.cloudquery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class WktSpatialRefTransTest {

    static final String WKT = "POLYGON((117.2 31.8,117.3 31.8,117.3 31.9,117.2 31.9,117.2 31.8))";

    @Test
    void transCgcsAgreesWithPostgisToAMetre() throws Exception {
        JdbcTemplate pg = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/cloudquery", "postgres", ""));
        // The PostGIS answer is parsed back into coordinates, so the comparison is numeric and
        // does not depend on how either side formats digits.
        String expected = pg.queryForObject("select st_astext(st_transform(st_geomfromtext(?, 4490), 4527))", String.class, WKT);
        Coordinate[] want = new WKTReader().read(expected).getCoordinates();
        Coordinate[] got = new WKTReader().read(WktSpatialRefTrans.transCgcs(WKT, 4490, 4527)).getCoordinates();
        // Vertices are paired by index, so both sides must give the same count in the same order.
        assertEquals(want.length, got.length);
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i].x, got[i].x, 1.0);
            assertEquals(want[i].y, got[i].y, 1.0);
        }
    }

    @Test
    void badWktOrZonePast60Throws() {
        // The WKT is cut off after its first coordinate.
        assertThrows(Exception.class, () -> WktSpatialRefTrans.transCgcs("POLYGON((117.2 31.8,", 4490, 4527));
        // 4549 is zone 61: no CRS, so the transform fails
        assertThrows(Exception.class, () -> WktSpatialRefTrans.transCgcs(WKT, 4490, 4549));
    }
}
