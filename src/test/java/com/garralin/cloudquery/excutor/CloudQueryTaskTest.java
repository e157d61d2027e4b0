/*
 * Runs whole cloud-query tasks through CloudQueryRunner on the local PostGIS database, then reads
 * the SQLite file each task writes to check its tables and images. Before every test, configure
 * rebuilds a farmland polygon table and a three-point hazard table, their data objects, a map
 * service, and the query items jbnt and dzyh with their plug-in classes and JSON params. A task
 * param names items joined by 、 and gives options, a range and an area mj; options 1, 2 and 3 run
 * the query, the clip, or both. Tests check saved rows, PNG images, the lines printed on standard
 * output, the runner's exit code, and that a failing item leaves the others running.
 */
package com.garralin.cloudquery.excutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.cloudquery.CloudQueryResult;
import com.garralin.cloudquery.base.CloudQueryBase;
import com.garralin.cloudquery.base.param.CloudQueryParam;
import com.garralin.cloudquery.excutor.plugin.PluginManager;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.SqlliteConnTool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.springframework.boot.DefaultApplicationArguments;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloudQueryTaskTest extends TaskTestSupport {
    static final String RANGE = square(117, 31, 0.01);

    @BeforeEach
    void configure() {
        // farmland covers the west half of the range; two hazard points inside it, one outside
        table("t005_jbnt", "dlbm varchar(10)", "Polygon", 4490, "1, '011', st_geomfromtext('" + square(116.99, 30.99, 0.015) + "',4490)");
        // The inserted square is replaced by a rectangle from 116.99 to 117.005 east, so it covers
        // exactly the west half of RANGE, which starts at 117.
        jdbc.execute("update t005_jbnt set shape = st_geomfromtext('POLYGON((116.99 30.99,117.005 30.99,117.005 31.02,116.99 31.02,116.99 30.99))',4490)");
        table("t005_dzyh", "zhdmc varchar(50), zhlx varchar(20)", "Point", 4490,
                "1, '滑坡点', '滑坡', st_geomfromtext('POINT(117.002 31.002)',4490)",
                "2, '滑坡点', '滑坡', st_geomfromtext('POINT(117.008 31.006)',4490)",
                "3, '塌陷点', '塌陷', st_geomfromtext('POINT(118 31)',4490)");
        dataObject("do_jbnt", "t005_jbnt", 4490, "id");
        dataObject("do_dzyh", "t005_dzyh", 4490, "id");
        String ms = mapService();
        // Both the clip and the type screenshots use the one map service, which gives jbnt two
        // images.
        queryItem("jbnt", "JbntAnalyzeQuery", "{\"paramType\":\"ParamSimple\",\"targetData\":{\"value\":\"do_jbnt\"},"
                + "\"clipService\":[{\"value\":\"" + ms + "\"}],\"typeService\":[{\"value\":\"" + ms + "\"}]}");
        // dicParam maps the result's name and lx to the columns zhdmc and zhlx.
        queryItem("dzyh", "DzyhAnalyzeQuery", "{\"paramType\":\"ParamSimple\",\"targetData\":{\"value\":\"do_dzyh\"},"
                + "\"dicParam\":{\"name\":{\"value\":\"zhdmc\"},\"lx\":{\"value\":\"zhlx\"}},"
                + "\"needZtImage\":{\"value\":\"false\"},\"clipService\":[{\"value\":\"" + ms + "\"}]}");
    }

    @Test
    void taskSavesEachItemsResultsAndImages() throws Exception {
        // With mj 1600 and farmland over half the range, jbnt's first row gets 800 and its second
        // a percent of 0.5. Only the two landslide points lie inside RANGE, so dzyh saves a single
        // row with count 2.
        assertTrue(run(param("jbnt、dzyh", 3, RANGE, 1600)));

        List<Map<String, Object>> jbnt = result("select type, mj, percent from PrimeFarm_Analyze order by id");
        assertEquals("基本农田", jbnt.get(0).get("type"));
        assertEquals(800, Double.parseDouble((String) jbnt.get(0).get("mj")), 1);
        assertEquals(0.5, Double.parseDouble((String) jbnt.get(1).get("percent")), 0.001);
        assertEquals(List.of(Map.of("name", "滑坡点", "lx", "滑坡", "count", "2")),
                result("select name, lx, count from DZYH_Analyze"));
        // PNG bytes: the clip and type images of jbnt, the clip image of dzyh
        assertEquals(2, result("select 1 from PrimeFarm_Analyze_Image where hex(substr(layer_pic,1,4)) = '89504E47'").size());
        assertEquals(1, result("select 1 from DZYH_Analyze_Image where hex(substr(layer_pic,1,4)) = '89504E47'").size());
    }

    @Test
    void queryOnlyAndClipOnly() throws Exception {
        assertTrue(run(param("jbnt", 1, RANGE, 1600)));
        assertEquals(2, result("select * from PrimeFarm_Analyze").size());
        // Options 1 saves query rows only, so the image table is never created.
        assertEquals(List.of(), result("select name from sqlite_master where name = 'PrimeFarm_Analyze_Image'"));

        // clip only: both images are made and saved, with no query table
        Files.delete(out());
        String text = printed(() -> assertTrue(run(param("jbnt", 2, RANGE, 1600))));
        // For options 2 the printed line shows "-" for the query, 0 rows, screenshot true, and two
        // non-zero image byte counts separated by a slash.
        assertTrue(text.matches("(?s).*jbnt 查询:- +行数:0 截图:true +图片字节:[1-9]\\d*/[1-9]\\d*.*"), text);
        assertEquals(2, result("select 1 from PrimeFarm_Analyze_Image where hex(substr(layer_pic,1,4)) = '89504E47'").size());
        assertEquals(List.of(Map.of("name", "PrimeFarm_Analyze_Image")), result("select name from sqlite_master"));

        // a map service with no maximum level set clips all the same
        jdbc.update("update map_service set maxlevel = null where id = 'ms'");
        Files.delete(out());
        assertTrue(run(param("jbnt", 2, RANGE, 1600)));
        assertEquals(2, result("select 1 from PrimeFarm_Analyze_Image where hex(substr(layer_pic,1,4)) = '89504E47'").size());
    }

    /** What the body prints on standard output (the task's lines and the console log). */
    static String printed(Runnable body) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            body.run();
        } finally {
            System.setOut(stdout);
        }
        return printed.toString("UTF-8");
    }

    @Test
    void rangeFromDataObjectThroughRegionCorrection() throws Exception {
        // The parcel is exactly RANGE, and the task finds it through dataid with unique matching
        // its id 7, in place of a range.
        table("t005_parcel", "dkmc varchar(20)", "Polygon", 4490, "7, '地块', st_geomfromtext('" + RANGE + "',4490)");
        dataObject("do_parcel", "t005_parcel", 4490, "id");
        jdbc.update("delete from region_correct where id = 'r1'");
        String task = "{\"analyzetype\":\"jbnt\",\"options\":1,\"dataid\":\"do_parcel\",\"unique\":\"7\"}";
        // Without the region_correct row r1, the task fails and writes no result file.
        assertFalse(run(task));
        assertFalse(Files.exists(out()));

        config("region_correct", "r1", "全区", null, 1.0, 0.0, 0.001, 0.0, 1.0, 0.001);
        jdbc.update("update region_correct set geom = st_geomfromtext(?, 4490) where id = 'r1'", square(116, 30, 2));
        assertTrue(run(task));
        List<Map<String, Object>> rows = result("select mj, percent from PrimeFarm_Analyze order by id");
        // Each saved mj is expected to equal half of the parcel's util_computearea result divided
        // by 666.67, within 1.
        double mj = jdbc.queryForObject("select util_computearea(shape) / 666.67 from t005_parcel", Double.class);
        assertEquals(mj / 2, Double.parseDouble((String) rows.get(0).get("mj")), 1);
        assertEquals(mj / 2, Double.parseDouble((String) rows.get(1).get("mj")), 1);
    }

    @Test
    void rejectedParamsGiveTheMessageAndNoFile() throws Exception {
        String text = printed(() -> {
            // The four rejections are: text that is not JSON, an empty analyzetype, a param with
            // range2000 but no range, and mj of 0.
            assertFalse(run("not json"));
            assertFalse(run(param("", 3, RANGE, 1600)));
            assertFalse(run("{\"analyzetype\":\"jbnt\",\"range2000\":\"" + RANGE + "\",\"mj\":1}"));
            assertFalse(run(param("jbnt", 3, RANGE, 0)));
        });
        assertTrue(text.contains("param参数无效:not json"));
        assertTrue(text.contains("分析项为空"));
        assertTrue(text.contains("range为空"));
        assertTrue(text.contains("mj错误"));
        assertFalse(Files.exists(out()));

        // the start exits non-zero for a rejected param
        runner.run(new DefaultApplicationArguments("--param=not json", "--out=" + out()));
        assertEquals(1, runner.getExitCode());
    }

    @Test
    void aFailedMongoInitLeavesTheCacheOffAndTheTaskRuns() throws Exception {
        // The runner bean lives in the context shared by all tests, so its Mongo settings are
        // reset in finally.
        runner.mongoUrl = "mongodb://127.0.0.1:27017";
        runner.mongoCollections = new String[] {"cache"};
        try {
            runner.run(new DefaultApplicationArguments("--param=" + param("jbnt", 1, RANGE, 1600), "--out=" + out()));
        } finally {
            runner.mongoUrl = "";
            runner.mongoCollections = new String[0];
        }
        assertEquals(0, runner.getExitCode());
        assertEquals(2, result("select * from PrimeFarm_Analyze").size());
    }

    @Test
    void unknownItemsAreSkippedAndAnUnknownPluginFailsAlone() throws Exception {
        queryItem("broken", "NoSuchPlugin", "{\"paramType\":\"ParamSimple\"}");
        String text = printed(() -> assertTrue(run(param("nosuchitem、broken、jbnt", 1, RANGE, 1600))));
        // No printed line may begin with "nosuchitem ", because an item without a query_item row
        // prints nothing. The broken item prints its clone failure, while jbnt still saves its two
        // rows.
        assertFalse(text.matches("(?ms).*^nosuchitem .*"));
        assertTrue(text.contains("broken 查询:false id:t1云查询项:broken插件clone失败"));
        assertEquals(2, result("select * from PrimeFarm_Analyze").size());
    }

    @Test
    void savingAFailedQueryDoesNotThrow() throws Exception {
        CloudQueryResult failed = new CloudQueryResult();
        failed.setStatus(false);
        SqlliteConnTool db = new SqlliteConnTool(out().toString());
        // Saving a result whose status is false returns true.
        assertTrue(PluginManager.getInstance("com.garralin.cloudquery.plugin.JbntAnalyzeQuery").save(db, failed, null));
        db.dispose();
    }

    /** A plug-in whose library is missing. */
    public static class Broken extends CloudQueryBase {
        /**
         * Both methods throw an Error rather than an Exception, to see that the runner still
         * confines the failure to this item.
         */
        public CloudQueryResult query(ObjectReference ref) { throw new NoClassDefFoundError("lib"); }
        public CloudQueryResult clipImg(ObjectReference ref) { throw new NoClassDefFoundError("lib"); }
    }

    @Test
    void withWorkerThreadsAFailingItemFailsAlone() throws Exception {
        config("query_item", "lost", "lost", "lost", null, Broken.class.getName(), "{\"paramType\":\"ParamSimple\"}");
        // The param "{" cannot be parsed, so badjson fails while jbnt runs beside it.
        queryItem("badjson", "JbntAnalyzeQuery", "{");
        // Worker threads are switched on for this test only and switched back in finally, because
        // the runner is shared.
        runner.singleThread = false;
        try {
            String text = printed(() -> assertTrue(run(param("lost、jbnt", 3, RANGE, 1600))));
            // The error from Broken shows up in lost's screenshot result, and jbnt still saves its
            // two rows.
            assertTrue(text.contains("截图:false java.lang.NoClassDefFoundError: lib"), text);
            assertEquals(2, result("select * from PrimeFarm_Analyze").size());
            Files.delete(out());
            text = printed(() -> assertTrue(run(param("badjson、jbnt", 2, RANGE, 1600))));
            assertTrue(text.contains("badjson 查询:-  行数:0 截图:false"), text);
        } finally {
            runner.singleThread = true;
        }
        // After the clip-only run, the image table holds jbnt's two screenshots, while badjson
        // saves none.
        assertEquals(2, result("select 1 from PrimeFarm_Analyze_Image").size());
    }

    @Test
    void callablesWithoutAQueryItemGiveTheUnknownItemResult() {
        CloudQueryParam p = new CloudQueryParam();
        // Both callables are given task t1, item x and nulls for the rest, and each returns a
        // result whose message names t1 and x.
        for (Object r : List.of(new QueryCallable2("t1", "x", p, null).call(),
                new ClipCallable2(null, "t1", "x", p, null, null, null, null, null, null, null, null).call())) {
            assertEquals("id:t1云查询项：x未知", ((CloudQueryResult) r).getMessage());
        }
    }
}
