/*
 * Exercises the CommonQuery plug-in, and once IdentifyQuery, over a PostGIS parcel table and a
 * planning table that a stub ArcGIS REST server serves from the same database. Before each test
 * the @BeforeEach method builds both tables, the g6_dl data object and the g6_dlbm code
 * dictionary. Each test then registers a query item, runs the task and reads the result tables
 * from the output. The cases cover dictionary names, the summary complement row, point ranges that
 * keep the hit parcel and clip its image, thematic images, the percent cap, and configurations
 * rejected with a printed message.
 */
package com.garralin.cloudquery.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.cloudquery.excutor.TaskTestSupport;
import com.garralin.stubs.ArcGisRestServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.ConnectionCallback;

class CommonQueryTaskTest extends TaskTestSupport {
    /**
     * Spans 117–117.01 east and 31–31.01 north from its south-west corner, so the parcels below
     * divide it at 117.005; runs pass 1600 mu as its area.
     */
    static final String RANGE = square(117, 31, 0.01);
    static final String ITEM = "g6_common_query";
    /**
     * Item template: the first %s takes the comma-separated source entries, the second the image
     * switches such as NO_IMAGE.
     */
    static final String PARAM = """
            {"paramType":"ParamCom","resultTable":{"value":"TDLY_Analyze"},"mjField":{"value":"mj"},
             "resultFields":[{"value":"dlmc"}],"sourceTableFields":[%s],%s}""";
    static final String NO_IMAGE = "\"needImage\":{\"value\":\"false\"}";
    /**
     * Data-table source: the first %s is the data object id and the trailing %s adds members such
     * as filter or sfHz; dlbm codes become names through the g6_dlbm dictionary.
     */
    static final String DATA = """
            {"targetData":{"name":"现状","value":"%s","tag":"data"},
             "refFields":[{"value":"dlbm","relField":"dlmc","dicId":"g6_dlbm"}]%s}""";
    /**
     * ArcGIS source tagged wms; its ghyt field fills dlmc directly, with no dictionary.
     */
    static final String WMS = """
            {"targetData":{"name":"规划","value":"%s","tag":"wms"},"refFields":[{"value":"ghyt","relField":"dlmc"}]}""";

    @BeforeEach
    void data() {
        // 011 the west half of the range, 012 the east half, 013 touches it by a sliver under 0.001 mu
        table("t006_dl", "dlbm varchar(10)", "Polygon", 4490,
                "1, '011', st_makeenvelope(116.995, 31, 117.005, 31.01, 4490)",
                "2, '012', st_makeenvelope(117.005, 31, 117.015, 31.01, 4490)",
                "3, '013', st_makeenvelope(117.009999999, 31, 117.02, 31.01, 4490)");
        // the planning layer behind the ArcGIS service: the south half
        table("t006_gh", "ghyt varchar(20)", "Polygon", 4490, "1, '建设用地', st_makeenvelope(117, 30.99, 117.01, 31.005, 4490)");
        dataObject("g6_dl", "t006_dl", 4490, "id");
        // Deleting first lets the fixed inserts run before every test without duplicating the
        // dictionary rows.
        jdbc.update("delete from enum_domain where dic_id = 'g6_dlbm'");
        jdbc.update("insert into enum_domain values ('g6_dlbm', '011', '水田'), ('g6_dlbm', '012', '旱地'), ('g6_dlbm', '013', '水浇地')");
    }

    private ArcGisRestServer arcGis() throws Exception {
        // The stub receives the test database's JDBC URL so that it can serve t006_gh from that
        // database; its port comes from port 0 and is put into the g6_wms service URL.
        String url = jdbc.execute((ConnectionCallback<String>) c -> c.getMetaData().getURL());
        ArcGisRestServer server = ArcGisRestServer.start(0, url, "postgres", "");
        config("map_service", "g6_wms", "http://127.0.0.1:" + server.getPort() + "/arcgis/services/g6/MapServer/WMSServer",
                4490, 3, "t006_gh", null, null, 18, 1.0, null, null, null);
        return server;
    }

    /** Runs the task and returns what it printed. */
    private String runPrinting(String param) {
        // System.out is replaced by an autoflushing UTF-8 buffer and restored in finally, so a
        // failing run cannot leave the JVM's output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            run(param);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void dataTableAndArcGisSourcesGiveRowsInMuWithDictionaryNames() throws Exception {
        ArcGisRestServer server = arcGis();
        try {
            // neither source gives a filter value; an Identify item reads the same ArcGIS source
            queryItem(ITEM, "CommonQuery", PARAM.formatted(DATA.formatted("g6_dl", "") + "," + WMS.formatted("g6_wms"), NO_IMAGE));
            queryItem("g6_identify_wms", "IdentifyQuery", """
                    {"paramType":"ParamCom","resultTable":{"value":"Identify_Wms"},"resultFields":[{"value":"dlmc"}],
                     "sourceTableFields":[%s],"needImage":{"value":"false"}}""".formatted(WMS.formatted("g6_wms")));
            // Both items run in one task, their ids joined by 、; each half of the range gives 1600
            // / 2 = 800 mu and 0.5.
            assertTrue(run(param(ITEM + "、g6_identify_wms", 3, RANGE, 1600)));
        } finally {
            server.stop();
        }
        // Read after the stub has stopped, because results are in the output file. A data source
        // labels its rows with its id g6_dl as datatype, and the ArcGIS source with its name 规划;
        // 013 touches the range only by a sliver and gives no row.
        List<Map<String, Object>> rows = result("select datatype, dlmc, mj, percent from TDLY_Analyze order by datatype, dlmc");
        assertEquals(3, rows.size());
        assertRow(rows.get(0), "g6_dl", "旱地", 800, 0.5);
        assertRow(rows.get(1), "g6_dl", "水田", 800, 0.5);
        assertRow(rows.get(2), "规划", "建设用地", 800, 0.5);
        List<Map<String, Object>> identify = result("select dlmc, mj from Identify_Wms");
        assertEquals("建设用地", identify.get(0).get("dlmc"));
        assertEquals(800, Double.parseDouble((String) identify.get(0).get("mj")), 0.01);
    }

    private static void assertRow(Map<String, Object> row, String datatype, String dlmc, double mj, double percent) {
        assertEquals(datatype, row.get("datatype"));
        assertEquals(dlmc, row.get("dlmc"));
        assertEquals(mj, Double.parseDouble((String) row.get("mj")), 0.01);
        assertEquals(percent, Double.parseDouble((String) row.get("percent")), 0.0001);
    }

    @Test
    void summaryModeAddsTheComplementRow() throws Exception {
        // The filter keeps only 011, the west half, under hzName 耕地; the complement 1600 − 800 =
        // 800 mu is filed under 非耕地, and each row gets 0.5.
        queryItem(ITEM, "CommonQuery", PARAM.formatted(DATA.formatted("g6_dl",
                ",\"filter\":{\"value\":\"dlbm='011'\"},\"sfHz\":{\"value\":\"true\"},\"hzName\":{\"value\":\"耕地\"}"), NO_IMAGE));
        assertTrue(run(param(ITEM, 1, RANGE, 1600)));
        assertEquals(List.of(Map.of("groupname", "耕地", "mj", "800.0", "percent", "0.5"),
                        Map.of("groupname", "非耕地", "mj", "800.0", "percent", "0.5")),
                result("select groupname, round(mj, 1) || '' mj, round(percent, 3) || '' percent from TDLY_Analyze order by groupname"));
    }

    @Test
    void pointRangeKeepsTheFirstHitWithItsWktAndClipsIt() throws Exception {
        // Clip service over the g6_dl data object, used as clipService for the image checked at
        // the end.
        config("map_service", "g6_vt", "http://127.0.0.1/vtile", 4490, 2, "vt", "default", "zt", 18, 1.0, null, "g6_dl", "0");
        queryItem(ITEM, "CommonQuery", PARAM.formatted(DATA.formatted("g6_dl", ""),
                "\"needZtImage\":{\"value\":\"false\"},\"clipService\":[{\"value\":\"g6_vt\"}]"));
        // The point lies in parcel 1 (011), and mj is that whole parcel's area, as the comparison
        // with util_computearea below shows.
        assertTrue(run(param(ITEM, 3, "POINT(117.002 31.002)", 1600)));
        List<Map<String, Object>> rows = result("select dlmc, mj, tbwktfield from TDLY_Analyze");
        assertEquals(1, rows.size());
        assertEquals("水田", rows.get(0).get("dlmc"));
        assertEquals(jdbc.queryForObject("select util_computearea(shape) / 666.67 from t006_dl where id = 1", Double.class),
                Double.parseDouble((String) rows.get(0).get("mj")), 0.01);
        // The hit parcel is stored as EWKT with SRID 4490, starting at its south-west corner.
        assertTrue(((String) rows.get(0).get("tbwktfield")).startsWith("SRID=4490;POLYGON((116.995 31,"));
        // 89504E47 are the first four bytes of the PNG signature.
        assertEquals(1, result("select 1 from TDLY_Analyze_Image where hex(substr(layer_pic,1,4)) = '89504E47'").size());
    }

    @Test
    void pointThematicImageOfUnmappedDataAndArcGisSources() throws Exception {
        config("map_service", "g6_vt", "http://127.0.0.1/vtile", 4490, 2, "vt", "default", "zt", 18, 1.0, null, "g6_dl", "0");
        String source = "{\"targetData\":{\"name\":\"%s\",\"value\":\"%s\",\"tag\":\"%s\"}}";
        ArcGisRestServer server = arcGis();
        try {
            // no refFields in either source; the query stores the key for the thematic image alone
            queryItem(ITEM, "CommonQuery", PARAM.formatted(source.formatted("现状", "g6_dl", "data") + "," + source.formatted("规划", "g6_wms", "wms"),
                    "\"needImage\":null,\"needZtImage\":{\"value\":\"true\"},\"typeService\":[{\"value\":\"g6_vt\"}]"));
            assertTrue(run(param(ITEM, 3, "POINT(117.002 31.002)", 1600)));
        } finally {
            server.stop();
        }
        assertEquals(1, result("select 1 from TDLY_Analyze_Image where image_type = 1 and hex(substr(layer_pic,1,4)) = '89504E47'").size());
    }

    @Test
    void rules() throws Exception {
        // the percent is capped at 1: 011 now covers the whole range twice over
        jdbc.execute("insert into t006_dl values (4, '011', st_makeenvelope(116.99, 30.99, 117.02, 31.02, 4490))");
        queryItem(ITEM, "CommonQuery", PARAM.formatted(DATA.formatted("g6_dl", ""), NO_IMAGE));
        assertTrue(run(param(ITEM, 1, RANGE, 1600)));
        assertEquals(List.of(Map.of("dlmc", "水田", "mj", "2400.0", "percent", "1.0")),
                result("select dlmc, round(mj, 1) || '' mj, percent from TDLY_Analyze where dlmc = '水田'"));

        // Registers the service ms, which the last rejected source names as a service that is not
        // WMS.
        mapService();
        // Each source configuration maps to the message printed when the item is refused: mixed
        // summary settings, an unknown data object, an unknown ArcGIS service, and a non-WMS
        // service.
        Map<String, String> rejected = Map.of(
                DATA.formatted("g6_dl", "") + "," + DATA.formatted("g6_dl", ",\"sfHz\":{\"value\":\"true\"},\"hzName\":{\"value\":\"耕地\"}"),
                "是否汇总配置不一致",
                DATA.formatted("g6_none", ""), "未能通过：g6_none找到对应的分析数据",
                WMS.formatted("g6_none"), "未能通过：g6_none找到对应的分析服务数据",
                WMS.formatted("ms"), "对应的分析服务不是WMS服务");
        for (Map.Entry<String, String> source : rejected.entrySet()) {
            // Files.delete needs the file, so each rejected run still leaves an output file, which
            // the check below finds with no tables.
            Files.delete(out());
            queryItem(ITEM, "CommonQuery", PARAM.formatted(source.getKey(), NO_IMAGE));
            String printed = runPrinting(param(ITEM, 1, RANGE, 1600));
            assertTrue(printed.contains(ITEM + " 查询:false") && printed.contains(source.getValue()), printed);
            assertTrue(result("select name from sqlite_master").isEmpty());
        }
    }
}
