/*
 * Runs the IdentifyQuery plug-in over a two-parcel table with an overlay table and the vector-tile
 * service g6_vti, which are built before each test. The first test backs the image with an
 * in-memory MongoDB cache through the autowired MongoHelper. It resets that helper's fields
 * afterwards, so later tests see no cache. The second test uses a stub ArcGIS server for the
 * thematic image and for items that must fail.
 */
package com.garralin.cloudquery.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.cloudquery.excutor.TaskTestSupport;
import com.garralin.cloudquery.util.MongoHelper;
import com.garralin.stubs.ArcGisRestServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ConnectionCallback;

class IdentifyQueryTaskTest extends TaskTestSupport {
    @Autowired
    MongoHelper mongoHelper;

    @BeforeEach
    void data() {
        // Parcel 1 (011) is exactly the range's square, 117–117.01 by 31–31.01, and contains the
        // query point; parcel 2 lies to its east.
        table("t006_db", "dlbm varchar(10)", "Polygon", 4490,
                "1, '011', st_makeenvelope(117, 31, 117.01, 31.01, 4490)",
                "2, '012', st_makeenvelope(117.01, 31, 117.02, 31.01, 4490)");
        // the overlay: A the west 30% of parcel 1, B the rest of it, C elsewhere
        table("t006_ghi", "ghyt varchar(10)", "Polygon", 4490,
                "1, 'A', st_makeenvelope(117, 31, 117.003, 31.01, 4490)",
                "2, 'B', st_makeenvelope(117.003, 31, 117.01, 31.01, 4490)",
                "3, 'C', st_makeenvelope(117.02, 31, 117.03, 31.01, 4490)");
        dataObject("g6_db", "t006_db", 4490, "id");
        dataObject("g6_ghi", "t006_ghi", 4490, "id");
        // Service over the g6_db data object, used as clipService in the first test and as
        // typeService in the second.
        config("map_service", "g6_vti", "http://127.0.0.1/vtile", 4490, 2, "vt", "default", "zt", 18, 1.0, null, "g6_db", "0");
    }

    @Test
    void pointIdentifyBreaksTheHitDownByTheOverlayAndCachesItsImage() throws Exception {
        // intTableFields overlays g6_ghi on the hit parcel: ghyt receives the per-value breakdown
        // and itmjField names gh_mj for its total; cacheImg and cacheName store the image in the
        // g6_identify collection.
        queryItem("g6_identify_query", "IdentifyQuery", """
                {"paramType":"ParamCom","resultTable":{"value":"Identify_Result"},"mjField":{"value":"mj"},
                 "resultFields":[{"value":"dlmc"}],"sourceTableFields":[{"targetData":{"name":"地块","value":"g6_db","tag":"data"},
                 "refFields":[{"value":"dlbm","relField":"dlmc"}]}],"intTableFields":[{"targetData":{"value":"g6_ghi"},
                 "refFields":[{"value":"ghyt","relField":"ghyt"}],"itmjField":{"value":"gh_mj"}}],
                 "cacheImg":{"value":"true"},"cacheName":{"value":"g6_identify"},
                 "needZtImage":{"value":"false"},"clipService":[{"value":"g6_vti"}]}""");
        String png = "select 1 from Identify_Result_Image where hex(substr(layer_pic,1,4)) = '89504E47'";

        MongoServer mongo = new MongoServer(new MemoryBackend());
        // Bound to a free port, which is read back for the connection string.
        mongo.bind("127.0.0.1", 0);
        try {
            mongoHelper.init("mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort() + "/g6_cache", 1, 5);
            mongoHelper.createCollection("g6_identify");
            String param = param("g6_identify_query", 3, "POINT(117.002 31.002)", 1600);
            assertTrue(run(param));

            List<Map<String, Object>> rows = result("select datatype, dlmc, mj, ghyt, gh_mj from Identify_Result");
            assertEquals(1, rows.size());
            assertEquals(List.of("g6_db", "011"), List.of(rows.get(0).get("datatype"), rows.get(0).get("dlmc")));
            // mj is the area of the whole parcel 1 in mu.
            double area = jdbc.queryForObject("select util_computearea(shape) / 666.67 from t006_db where id = 1", Double.class);
            assertEquals(area, Double.parseDouble((String) rows.get(0).get("mj")), 0.01);
            Map<String, Double> breakdown = new HashMap<>();
            // ghyt holds a JSON array of {fv, mj} parts: A spans 117–117.003 of the parcel's
            // 117–117.01, so 0.3 of its area, B the other 0.7, and C lies outside the parcel and
            // gives no part.
            for (Object part : JSONArray.parseArray((String) rows.get(0).get("ghyt"))) {
                breakdown.put(((JSONObject) part).getString("fv"), ((JSONObject) part).getDouble("mj"));
            }
            assertEquals(2, breakdown.size());
            assertEquals(0.3 * area, breakdown.get("A"), 0.01);
            assertEquals(0.7 * area, breakdown.get("B"), 0.01);
            // gh_mj is the total of the parts, 0.3 + 0.7 of the parcel area.
            assertEquals(area, Double.parseDouble((String) rows.get(0).get("gh_mj")), 0.01);
            assertEquals(1, result(png).size());
            assertEquals(2, mongoHelper.mapCollection.get("g6_identify").countDocuments());

            // without its clip service only the cache can give the image
            jdbc.update("delete from map_service where id = 'g6_vti'");
            Files.delete(out());
            assertTrue(run(param));
            assertEquals(1, result(png).size());
            assertEquals(2, mongoHelper.mapCollection.get("g6_identify").countDocuments());
        } finally {
            // Clears the shared helper so that later tests do not reach the in-memory server shut
            // down next.
            mongoHelper.mapCollection = null;
            mongoHelper.available = false;
            mongo.shutdownNow();
        }
    }

    @Test
    void thematicImageOfUnmappedAndArcGisSourcesAndFailedItems() throws Exception {
        String url = jdbc.execute((ConnectionCallback<String>) c -> c.getMetaData().getURL());
        ArcGisRestServer server = ArcGisRestServer.start(0, url, "postgres", "");
        String wms = "/arcgis/services/g6/MapServer/WMSServer";
        config("map_service", "g6_wmsx", "http://127.0.0.1:" + server.getPort() + wms, 4490, 3, "t006_ghi", null, null, 18, 1.0, null, null, null);
        // Port 1 on the loopback address serves as a service that does not answer, for the failure
        // case below.
        config("map_service", "g6_down", "http://127.0.0.1:1" + wms, 4490, 3, "t006_ghi", null, null, 18, 1.0, null, null, null);
        // The first %s adds members to the data source entry, and the second picks the ArcGIS
        // service id.
        String item = """
                {"paramType":"ParamCom","resultTable":{"value":"Identify_Result"},"mjField":{"value":"mj"},"resultFields":[{"value":"dlmc"}],
                 "sourceTableFields":[{"targetData":{"value":"g6_db","tag":"data"}%s},{"targetData":{"value":"%s","tag":"wms"}}],
                 "needImage":null,"needZtImage":{"value":"true"},"typeService":[{"value":"g6_vti"}]}""";
        try {
            // no refFields in either source, and the thematic image alone; the ArcGIS record comes first
            queryItem("g6_identify_query", "IdentifyQuery", item.formatted("", "g6_wmsx"));
            assertTrue(run(param("g6_identify_query", 3, "POINT(117.002 31.002)", 1600)));
            assertEquals(1, result("select 1 from Identify_Result_Image where image_type = 1 and hex(substr(layer_pic,1,4)) = '89504E47'").size());
            // a source that summarises next to one that does not, or an ArcGIS service that is down, fails the item
            for (String[] failed : new String[][] {{",\"sfHz\":{\"value\":\"true\"},\"hzName\":{\"value\":\"地块\"}", "g6_wmsx"}, {"", "g6_down"}}) {
                queryItem("g6_identify_query", "IdentifyQuery", item.formatted(failed[0], failed[1]));
                // deleteIfExists because the previous run's output may or may not be there.
                Files.deleteIfExists(out());
                // A failed item has to leave an output with no tables.
                run(param("g6_identify_query", 1, square(117, 31, 0.01), 1600));
                assertTrue(result("select name from sqlite_master").isEmpty(), failed[1]);
            }
        } finally {
            server.stop();
        }
    }
}
