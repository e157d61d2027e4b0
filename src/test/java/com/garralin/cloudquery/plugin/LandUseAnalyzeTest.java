/*
 * Covers the land-use plug-ins for hazard points, imagery, latest imagery, prime farmland, land
 * type, ownership and control zones. Small tables are laid out with env and registered as query
 * items by item, and each item runs over the range with an area of 1000 mu. The helpers build the
 * SQL envelopes and the dicParam JSON that maps each plug-in's keys to table columns. Each test
 * checks the names, areas and percents, including codes with trailing spaces and the sliver that
 * yields no row.
 */
package com.garralin.cloudquery.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.cloudquery.excutor.TaskTestSupport;
import com.garralin.cloudquery.util.AESECB;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.io.WKTReader;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The land-use plug-ins through the program's task. The range is 0.01° square and 1000 mu; the
 * test polygons are given in thousandths of a degree from its south-west corner, so a quarter
 * of the range is 250 mu. The sliver overlaps the range by 1e-6° square (0.00001 mu).
 */
class LandUseAnalyzeTest extends TaskTestSupport {
    static final String RANGE = square(117, 31, 0.01);
    static final String SLIVER = env(9.999, 9.999, 11, 11);
    static final String PNG = " where hex(substr(layer_pic,1,4)) = '89504E47'";

    /**
     * Turns offsets in thousandths of a degree into a PostGIS envelope in SRID 4490; env(0, 0, 10,
     * 10) is 117, 31, 117.01, 31.01, the whole range, and env(5, 0, 10, 5) its south-east quarter.
     */
    static String env(double x0, double y0, double x1, double y1) {
        return String.format("st_makeenvelope(%s,%s,%s,%s,4490)", 117 + x0 / 1000, 31 + y0 / 1000, 117 + x1 / 1000, 31 + y1 / 1000);
    }

    /** Data object l7_<table> over t007_<table> and the query item of the given analyze name. */
    void item(String analyze, String plugin, String table, String dicParam, String services) {
        // The query item id is l7_ plus the analyze name, and param refers to the item by the
        // analyze name; plugin is a simple class name under com.garralin.cloudquery.plugin, and
        // dicParam is inserted as raw text, so it must be JSON members or empty.
        dataObject("l7_" + table, "t007_" + table, 4490, "id");
        config("query_item", "l7_" + analyze, analyze, analyze, null, "com.garralin.cloudquery.plugin." + plugin,
                "{\"paramType\":\"ParamSimple\",\"targetData\":{\"value\":\"l7_" + table + "\"},\"dicParam\":{"
                        + dicParam + "},\"needZtImage\":{\"value\":\"false\"},\"clipService\":[" + services + "]}");
    }

    /**
     * Arguments come in key, column pairs: dic("name", "zhdmc") gives "name":{"value":"zhdmc"},
     * with further pairs joined by commas and no surrounding braces.
     */
    static String dic(String... keyColumn) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyColumn.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append("\"").append(keyColumn[i]).append("\":{\"value\":\"").append(keyColumn[i + 1]).append("\"}");
        }
        return sb.toString();
    }

    /** The screenshot service "ms" as a clipService entry. */
    String ms() {
        return "{\"value\":\"" + mapService() + "\"}";
    }

    /**
     * Goes through String.valueOf, so values read as text or as numbers both parse.
     */
    static double num(Object value) {
        return Double.parseDouble(String.valueOf(value));
    }

    @Test
    void dzyhCountsPointsInsideByTrimmedNameAndType() throws Exception {
        // Points 1–3 lie in the range and 4 far outside it; after trimming, 1 and 2 both read 滑坡点
        // / 滑坡 and count 2, while 3 is 滑坡点 / 崩塌.
        table("t007_dzyh", "zhdmc varchar(20), zhlx varchar(20)", "Point", 4490,
                "1, ' 滑坡点 ', '滑坡', st_setsrid(st_point(117.002,31.002),4490)",
                "2, '滑坡点', '滑坡 ', st_setsrid(st_point(117.008,31.006),4490)",
                "3, '滑坡点', '崩塌', st_setsrid(st_point(117.005,31.005),4490)",
                "4, '塌陷点', '塌陷', st_setsrid(st_point(117.05,31.05),4490)");
        item("L7DZYH", "DzyhAnalyzeQuery", "dzyh", dic("name", "zhdmc", "lx", "zhlx"), ms());
        assertTrue(run(param("L7DZYH", 3, RANGE, 1000)));
        assertEquals(List.of(Map.of("name", "滑坡点", "lx", "崩塌", "count", "1"), Map.of("name", "滑坡点", "lx", "滑坡", "count", "2")),
                result("select name, lx, count from DZYH_Analyze order by lx"));
    }

    /** Footprints from 2018 and 2021 over the range, and a newer sliver that must not count. */
    void images(String analyze, String plugin, String services) {
        // A covers exactly the range, B spans env(-5, -5, 15, 15) around it with a slash-dated SX,
        // and C is newer but only the sliver.
        table("t007_img", "yxmc varchar(10), sx varchar(20)", "Polygon", 4490,
                "1, 'A', '2018-05-01', " + env(0, 0, 10, 10), "2, 'B', '2021/03/02', " + env(-5, -5, 15, 15),
                "3, 'C', '2023-01-01', " + SLIVER);
        item(analyze, plugin, "img", dic("YXMC", "yxmc", "SX", "sx"), services);
    }

    Map<String, Object> imageRow() throws Exception {
        // Only a row whose layer_pic starts with the PNG signature counts, and there must be
        // exactly one.
        List<Map<String, Object>> rows = result("select meta_info, date, image_wkt from Image_Analyze" + PNG);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    void imageKeepsTheFootprintWithTheLatestYear() throws Exception {
        // B beats A as the later year, C's 2023 does not count because it only grazes the range,
        // and SX keeps B's slash format as stored.
        images("L7IMG", "ImageAnalyzeQuery", ms());
        assertTrue(run(param("L7IMG", 3, RANGE, 1000)));
        JSONObject meta = JSON.parseObject((String) imageRow().get("meta_info"));
        assertEquals("B", meta.getString("YXMC"));
        assertEquals("2021/03/02", meta.getString("SX"));
    }

    @Test
    void imageWithNothingInRangeGivesTheTimeOfItsNameAsSxAndDate() throws Exception {
        images("L7IMG_2020", "ImageAnalyzeQuery", ms());
        // square(100, 30, 0.01) misses every footprint, so the year 2020 can only come from the
        // analyze name L7IMG_2020.
        assertTrue(run(param("L7IMG_2020", 3, square(100, 30, 0.01), 1000)));
        Map<String, Object> row = imageRow();
        assertEquals("{\"SX\":\"2020\"}", row.get("meta_info"));
        assertEquals("2020", String.valueOf(row.get("date")));
    }

    @Test
    void latestImageShotsEachServiceThroughMainServiceAndKeepsTheBoxOfTheOneUsed() throws Exception {
        // the second service sets no max level
        config("map_service", "l7_ms2", "http://127.0.0.1/wms", 4490, 3, "img2", "default", "zt", null, 1.0, null, null, null);
        // Two clipService entries: ms first, then l7_ms2.
        images("L7LATEST", "LatestImageAnalyzeQuery", ms() + ",{\"value\":\"l7_ms2\"}");
        assertTrue(run(param("L7LATEST", 3, RANGE, 1000)));
        Map<String, Object> row = imageRow();
        assertEquals("B", JSON.parseObject((String) row.get("meta_info")).getString("YXMC"));
        // the stand-in renders the first service ("ms") and reports its id; its box fits the range to 530 x 426
        Envelope box = new LatestImageAnalyzeQuery().getBbox_2(new WKTReader().read(RANGE), 530, 426);
        // The expected value is built the same way: the box as [[minX, minY], [maxX,maxY]] text,
        // encrypted by AESECB with t1.
        assertEquals(AESECB.encrypt("t1", String.format("[[%s, %s], [%s,%s]]", box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY())),
                row.get("image_wkt"));
    }

    @Test
    void jbntCapsThePercentAtOne() throws Exception {
        // Both parcels cover the whole 1000 mu range, 012 with a margin, so 1000 + 1000 = 2000 mu
        // gives a percent of 2.0 capped to 1.0, and the 非基本农田 row gets 0 mu and 0.0.
        table("t007_jbnt", "dlbm varchar(4)", "Polygon", 4490, "1, '011', " + env(0, 0, 10, 10), "2, '012', " + env(-1, -1, 11, 11));
        item("L7JBNT", "JbntAnalyzeQuery", "jbnt", "", ms());
        assertTrue(run(param("L7JBNT", 3, RANGE, 1000)));
        List<Map<String, Object>> rows = result("select type, mj, percent from PrimeFarm_Analyze order by id");
        assertEquals(List.of("基本农田", "非基本农田"), List.of(rows.get(0).get("type"), rows.get(1).get("type")));
        assertEquals(2000, num(rows.get(0).get("mj")), 0.01);
        assertEquals(List.of("1.0", "0.0", "0.0"), List.of(rows.get(0).get("percent"), rows.get(1).get("mj"), rows.get(1).get("percent")));
    }

    /**
     * The same table and checks run for both plug-ins, which differ only in the dicParam keys and
     * the result columns they fill.
     */
    @ParameterizedTest
    @CsvSource({"L7LAND, LandAnalyzeQuery, LandType_Analyze, dlmc, dlbm, name, code",
            "L7QS, OwnershipAnalyzeQuery, Ownership_Analyze, owner_dept_name, owner_dept_code, owner_dept_name, owner_dept_code"})
    void landAndOwnershipSplitTheAreaByOwnershipNature(String analyze, String plugin, String table, String nameKey, String codeKey,
                                                        String nameColumn, String codeColumn) throws Exception {
        // Parcel 1 is the west half (500 mu, qsxz 10), 2 the south-east quarter (250 mu, '31 '
        // trimmed to 31), 3 the north-east quarter (250 mu, qsxz 50) and 4 the sliver; so 水田 = 500
        // + 250 = 750 and 旱地 is 250 / 1000 = 0.25.
        table("t007_tb", "mc varchar(10), bm varchar(10), qsxz varchar(4)", "Polygon", 4490,
                "1, '水田', '0101', '10', " + env(0, 0, 5, 10), "2, '水田', '0101', '31 ', " + env(5, 0, 10, 5),
                "3, '旱地', '0103', '50', " + env(5, 5, 10, 10), "4, '林地', '0301', '10', " + SLIVER);
        item(analyze, plugin, "tb", dic(nameKey, "mc", codeKey, "bm", "qsxz", "qsxz"), ms());
        assertTrue(run(param(analyze, 3, RANGE, 1000)));
        List<Map<String, Object>> rows = result("select " + nameColumn + " n, " + codeColumn + " c, mj, area_detail, percent from "
                + table + " order by c");
        assertEquals(List.of("水田", "0101", "旱地", "0103"), List.of(rows.get(0).get("n"), rows.get(0).get("c"), rows.get(1).get("n"), rows.get(1).get("c")));
        assertEquals(2, rows.size());
        assertEquals(750, num(rows.get(0).get("mj")), 0.01);
        assertEquals(0.25, num(rows.get(1).get("percent")), 0.0001);
        // area_detail splits each row's mj by ownership code into lxNN members.
        JSONObject paddy = JSON.parseObject((String) rows.get(0).get("area_detail"));
        JSONObject dry = JSON.parseObject((String) rows.get(1).get("area_detail"));
        // ownership code 50 is none of 10, 20, 30-34, 40: it goes to lx99
        assertEquals(500, paddy.getDoubleValue("lx10"), 0.01);
        assertEquals(250, paddy.getDoubleValue("lx31"), 0.01);
        assertEquals(250, dry.getDoubleValue("lx99"), 0.01);
        // A code that does not occur in a row reads as exactly 0.
        assertEquals(0, dry.getDoubleValue("lx10"));
    }

    @Test
    void planLabelsTheControlZoneCodes() throws Exception {
        // Four quarters with codes 010 to 040, 020 with a trailing space, and 050 on the sliver,
        // which gives no row.
        table("t007_gzq", "gzqlxdm varchar(5)", "Polygon", 4490, "1, '010', " + env(0, 0, 5, 5), "2, '020 ', " + env(5, 0, 10, 5),
                "3, '030', " + env(0, 5, 5, 10), "4, '040', " + env(5, 5, 10, 10), "5, '050', " + SLIVER);
        item("L7PLAN", "PlanAnalyzeQuery", "gzq", dic("code", "gzqlxdm"), ms());
        assertTrue(run(param("L7PLAN", 3, RANGE, 1000)));
        List<Map<String, Object>> rows = result("select code, type, mj, percent from Plan_Analyze order by code");
        // Each code is labelled with its zone type, and the padded 020 comes out trimmed.
        assertEquals(List.of("010 允许建设区", "020 有条件建设区", "030 限制建设区", "040 禁止建设区"),
                rows.stream().map(r -> r.get("code") + " " + r.get("type")).toList());
        // Each quarter is 250 / 1000 = 0.25 of the range.
        rows.forEach(r -> assertEquals(0.25, num(r.get("percent")), 0.0001));
        assertEquals(1, result("select 1 from Plan_Analyze_Image" + PNG).size());
    }
}
