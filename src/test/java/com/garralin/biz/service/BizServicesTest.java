/*
 * Checks the configuration-table services against the database behind TaskTestSupport's jdbc. The
 * first test seeds rows with c004-prefixed ids, compares each lookup with Lombok toString text,
 * and requires missing ids to give null or an empty list. The second test inserts one correction
 * region, looks it up by point, and round-trips a polygon through the forward and inverse affine
 * transforms.
 */
package com.garralin.biz.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.biz.domain.RegionCorrect;
import com.garralin.cloudquery.excutor.TaskTestSupport;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.io.WKTReader;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class BizServicesTest extends TaskTestSupport {
    @Autowired
    QueryItemService queryItemService;
    @Autowired
    DataCenterService dataCenterService;
    @Autowired
    DataObjectService dataObjectService;
    @Autowired
    MapServiceService mapServiceService;
    @Autowired
    EnumDomainService enumDomainService;
    @Autowired
    DataInterfaceService dataInterfaceService;
    @Autowired
    DataInterfaceParamService dataInterfaceParamService;
    @Autowired
    RegionService regionService;
    @Autowired
    RegionCorrectService regionCorrectService;

    @Test
    void findAndListGiveWhatTheTablesHoldAndNothingElse() {
        // The expected strings below pair these values with properties in the same order, so
        // reordering a column or a field breaks them.
        config("query_item", "c004_qi", "c004_tdly", "土地利用", "2020", "com.garralin.cloudquery.plugin.LandAnalyzeQuery", "{}");
        config("data_center", "c004_dc", "中心", 1, "127.0.0.1", "1521", "orcl", "u", "p");
        config("data_object", "c004_do", "地类", "t004_dl", "geom", 4527, "gid", "c004_dc");
        config("map_service", "c004_ms", "http://127.0.0.1/wms", 4490, 3, "0", "s", "zt", 18, 0.5, "{}", "c004_do", "7");
        config("data_interface", "c004_di", "http://127.0.0.1/api", 2, 2);
        config("interface_param", "c004_p1", "c004_di", 1, "geom", 1, 0, 6, "x");
        config("interface_param", "c004_p2", "c004_di", 2, "srid", 0, 1, 5, "4490");
        // Deleting first lets the test rerun on the same database without duplicate entries. The
        // insert puts 02 before 01, so the sorted result shows that order by code took effect.
        jdbc.update("delete from enum_domain where dic_id = 'c004_dl'");
        jdbc.update("insert into enum_domain values ('c004_dl', '02', '园地'), ('c004_dl', '01', '耕地')");

        assertEquals("QueryItem(id=c004_qi, analyze=c004_tdly, name=土地利用, time=2020, plugin=com.garralin.cloudquery.plugin.LandAnalyzeQuery, param={})",
                String.valueOf(queryItemService.selectByAnalyze("c004_tdly")));
        assertEquals("DataCenter(id=c004_dc, name=中心, type=1, host=127.0.0.1, port=1521, sid=orcl, user=u, pwd=p)",
                String.valueOf(dataCenterService.find("c004_dc")));
        assertEquals("DataObject(id=c004_do, name=地类, dataname=t004_dl, shape=geom, srid=4527, primarykey=gid, datasourceid=c004_dc)",
                String.valueOf(dataObjectService.find("c004_do")));
        assertEquals("MapService(id=c004_ms, url=http://127.0.0.1/wms, srid=4490, type=3, servicename=0, style=s, stylezt=zt, maxlevel=18,"
                + " transparency=0.5, control={}, dataid=c004_do, layerid=7)", String.valueOf(mapServiceService.find("c004_ms")));
        assertEquals("DataInterface(id=c004_di, url=http://127.0.0.1/api, method=2, paramFormat=2)", String.valueOf(dataInterfaceService.find("c004_di")));
        // c004_p2 checks the opposite flags from c004_p1: require 0, header 1 and numeric type 5.
        assertEquals("InterfaceParam(id=c004_p2, interfaceId=c004_di, mark=2, name=srid, require=0, header=1, type=5, defaultValue=4490)",
                String.valueOf(dataInterfaceParamService.find("c004_p2")));
        // Only c004_p1 has mark 1; c004_p2 carries mark 2 and is filtered out.
        assertEquals("[InterfaceParam(id=c004_p1, interfaceId=c004_di, mark=1, name=geom, require=1, header=0, type=6, defaultValue=x)]",
                String.valueOf(dataInterfaceParamService.list("c004_di", 1)));
        assertEquals("[EnumDomain(dicId=c004_dl, code=01, name=耕地), EnumDomain(dicId=c004_dl, code=02, name=园地)]",
                String.valueOf(enumDomainService.list("c004_dl")));

        // Unknown ids give null from find and from first, not an exception.
        assertNull(queryItemService.selectByAnalyze("c004_none"));
        assertNull(dataCenterService.find("c004_none"));
        assertNull(dataObjectService.find("c004_none"));
        assertNull(mapServiceService.find("c004_none"));
        assertNull(dataInterfaceService.find("c004_none"));
        assertNull(dataInterfaceParamService.find("c004_none"));
        // No parameter of c004_di has mark 3, and list returns an empty list rather than null.
        assertTrue(dataInterfaceParamService.list("c004_di", 3).isEmpty());
        assertTrue(enumDomainService.list("c004_none").isEmpty());
    }

    @Test
    void regionCorrectionFindsTheRegionAndRoundTripsAPolygon() throws Exception {
        // a region far from any other test's data
        jdbc.update("delete from region_correct where id = 'c004_rc'");
        // The six coefficients are close to identity (a*e - b*d is about 0.9999), so the inverse
        // exists and the round trip can stay within 1e-9.
        jdbc.update("insert into region_correct values ('c004_rc', '南区', st_geomfromtext(?, 4490), 1.0001, 0.0002, -0.003, -0.0001, 0.9998, 0.002)",
                square(-61, -31, 2));
        // (-60, -30) is expected to hit the inserted region, while (-150, -80), far from it, must
        // match nothing.
        RegionCorrect rc = regionService.queryRegionByGeomWithBuffer(-60.0, -30.0);
        assertEquals(List.of("c004_rc", 1.0001, 0.0002, -0.003, -0.0001, 0.9998, 0.002),
                List.of(rc.getId(), rc.getA(), rc.getB(), rc.getC(), rc.getD(), rc.getE(), rc.getF()));
        assertNull(regionService.queryRegionByGeomWithBuffer(-150.0, -80.0));

        WKTReader reader = new WKTReader();
        String wkt = square(-60.2, -30.2, 0.1);
        // x2000 = a*x80 + b*y80 + c, y2000 = d*x80 + e*y80 + f
        Coordinate c = reader.read(regionCorrectService.affinePolygonWktByWkt(rc, wkt)).getCoordinate();
        // With the stored coefficients this comes to -60.21506 for x and -30.18594 for y.
        assertEquals(1.0001 * -60.2 + 0.0002 * -30.2 - 0.003, c.x, 1e-9);
        assertEquals(-0.0001 * -60.2 + 0.9998 * -30.2 + 0.002, c.y, 1e-9);
        // Inverse then forward must give back the original coordinates, in their order, to within
        // 1e-9.
        String back = regionCorrectService.affinePolygonWktByWkt(rc, regionCorrectService.affinePolygonWktRByWkt(rc, wkt));
        assertTrue(reader.read(back).equalsExact(reader.read(wkt), 1e-9));
    }
}
