package com.garralin.cloudquery.excutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloudQueryTaskTest extends TaskTestSupport {
    static final String RANGE = square(117, 31, 0.01);

    @BeforeEach
    void configure() {
        // farmland covers the west half of the range; two hazard points inside it, one outside
        table("t005_jbnt", "dlbm varchar(10)", "Polygon", 4490, "1, '011', st_geomfromtext('" + square(116.99, 30.99, 0.015) + "',4490)");
        jdbc.execute("update t005_jbnt set shape = st_geomfromtext('POLYGON((116.99 30.99,117.005 30.99,117.005 31.02,116.99 31.02,116.99 30.99))',4490)");
        table("t005_dzyh", "zhdmc varchar(50), zhlx varchar(20)", "Point", 4490,
                "1, '滑坡点', '滑坡', st_geomfromtext('POINT(117.002 31.002)',4490)",
                "2, '滑坡点', '滑坡', st_geomfromtext('POINT(117.008 31.006)',4490)",
                "3, '塌陷点', '塌陷', st_geomfromtext('POINT(118 31)',4490)");
        dataObject("do_jbnt", "t005_jbnt", 4490, "id");
        dataObject("do_dzyh", "t005_dzyh", 4490, "id");
        String ms = mapService();
        queryItem("jbnt", "JbntAnalyzeQuery", "{\"paramType\":\"ParamSimple\",\"targetData\":{\"value\":\"do_jbnt\"},"
                + "\"clipService\":[{\"value\":\"" + ms + "\"}],\"typeService\":[{\"value\":\"" + ms + "\"}]}");
        queryItem("dzyh", "DzyhAnalyzeQuery", "{\"paramType\":\"ParamSimple\",\"targetData\":{\"value\":\"do_dzyh\"},"
                + "\"dicParam\":{\"name\":{\"value\":\"zhdmc\"},\"lx\":{\"value\":\"zhlx\"}},"
                + "\"needZtImage\":{\"value\":\"false\"},\"clipService\":[{\"value\":\"" + ms + "\"}]}");
    }

    @Test
    void taskSavesEachItemsResultsAndImages() throws Exception {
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
}
