/*
 * Runs the ComplexQuery plug-in over two data layers, each split into two zones, and checks the
 * cross-tabulation. It writes that table as a JSON array in the single content row of
 * Aggregate_Analyze, next to a PNG in Aggregate_Analyze_Image. The item is then rerun in clip-only
 * mode on a fresh output to show that the image alone is written.
 */
package com.garralin.cloudquery.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.cloudquery.excutor.TaskTestSupport;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ComplexQueryTaskTest extends TaskTestSupport {

    @Test
    void twoLayersAreCrossTabulatedIntoOneRow() throws Exception {
        // layer 1: 011 the west 30% of the range, 012 the rest; layer 2: A its south quarter, B the rest
        table("t006_cx1", "dlbm varchar(10)", "Polygon", 4490,
                "1, '011', st_makeenvelope(116.99, 30.99, 117.003, 31.02, 4490)",
                "2, '012', st_makeenvelope(117.003, 30.99, 117.02, 31.02, 4490)");
        table("t006_cx2", "ghyt varchar(10)", "Polygon", 4490,
                "1, 'A', st_makeenvelope(116.99, 30.99, 117.02, 31.0025, 4490)",
                "2, 'B', st_makeenvelope(116.99, 31.0025, 117.02, 31.02, 4490)");
        dataObject("g6_cx1", "t006_cx1", 4490, "id");
        dataObject("g6_cx2", "t006_cx2", 4490, "id");
        queryItem("g6_complex_query", "ComplexQuery", """
                {"paramType":"ParamMulti","paramSimpleList":[
                 {"targetData":{"name":"现状","value":"g6_cx1"},"fields":["dlbm"]},
                 {"targetData":{"name":"规划","value":"g6_cx2"},"fields":["ghyt"]}],
                 "typeService":[{"value":"%s"}]}""".formatted(mapService()));
        // Against 1600 mu, 011 holds 30% and A 25%: 011×A = 0.3 × 0.25 × 1600 = 120, 011×B = 0.3 ×
        // 0.75 × 1600 = 360, 012×A = 280 and 012×B = 840, adding up to the full 1600.
        assertTrue(run(param("g6_complex_query", 3, square(117, 31, 0.01), 1600)));

        List<Map<String, Object>> rows = result("select analyze_name, content from Aggregate_Analyze");
        assertEquals(1, rows.size());
        assertEquals("g6_complex_query", rows.get(0).get("analyze_name"));
        Map<String, Long> areas = new TreeMap<>();
        // Each group pairs field1 from the first layer with field2 from the second; areas are
        // rounded to whole mu so the small floating differences do not matter.
        for (Object group : JSONArray.parseArray((String) rows.get(0).get("content"))) {
            JSONObject g = (JSONObject) group;
            areas.put(g.getString("field1") + "×" + g.getString("field2"), Math.round(g.getDoubleValue("area")));
        }
        assertEquals(Map.of("011×A", 120L, "011×B", 360L, "012×A", 280L, "012×B", 840L), areas);
        assertEquals(1, result("select 1 from Aggregate_Analyze_Image where hex(substr(layer_pic,1,4)) = '89504E47'").size());

        // clip only: the image is kept without a query
        Files.delete(out());
        // The first run's output was deleted just above, so the image row found here comes from
        // mode 2 alone.
        assertTrue(run(param("g6_complex_query", 2, square(117, 31, 0.01), 1600)));
        assertEquals(1, result("select 1 from Aggregate_Analyze_Image where hex(substr(layer_pic,1,4)) = '89504E47'").size());
    }
}
