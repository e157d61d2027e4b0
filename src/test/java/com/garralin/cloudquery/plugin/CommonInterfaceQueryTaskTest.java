/*
 * Runs the CommonInterfaceQuery plug-in against a local HTTP server that records each request as
 * its token header, a space and the body, and answers every request with the same two-layer JSON.
 * Two data interfaces, one form-encoded and one with a JSON body, are configured with geometry,
 * srid, header-token and required layer parameters, and one query item calls both. After the rows
 * and the two recorded requests are checked, the item is rewritten twice with a bad entry. The
 * shared request list must stay at two, so each rejection happens before any HTTP call, and the
 * output is left without tables.
 */
package com.garralin.cloudquery.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.garralin.cloudquery.excutor.TaskTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonInterfaceQueryTaskTest extends TaskTestSupport {
    /**
     * The reply both interfaces receive. Areas divided by 666.67, the square metres in a mu, give
     * 6666.7 + 3333.35 = 10000.05 → 15.0 mu and 1333.34 → 2.0 mu; the 013 feature with area 0
     * yields no row.
     */
    static final String ANSWER = "{\"dltb\":[{\"properties\":{\"intsct_Area\":6666.7,\"DLMC\":\"011\"}},"
            + "{\"properties\":{\"intsct_Area\":3333.35,\"DLMC\":\"011\"}},{\"properties\":{\"intsct_Area\":0,\"DLMC\":\"013\"}}],"
            + "\"lsyd\":[{\"properties\":{\"intsct_Area\":1333.34,\"DLMC\":\"012\"}}]}";
    /**
     * Relation template: %1$s is the interface id, which also prefixes the parameter ids it fills
     * (token with k6, layer with %2$s), and refFields maps the reply's DLMC property to the dlmc
     * result field. An empty %2$s leaves the required layer parameter without a value.
     */
    static final String REL = """
            {"queryInterface":{"name":"地类接口","value":"%1$s"},
             "params":[{"name":"%1$s_token","value":"k6"},{"name":"%1$s_layer","value":"%2$s"}],
             "refFields":[{"value":"DLMC","relField":"dlmc"}]}""";

    @Test
    void formAndJsonInterfacesGiveRowsInMu() throws Exception {
        List<String> requests = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Recorded as the token header, a space, then the raw body; the checks below rely on
            // that layout and strip the first three characters.
            requests.add(ex.getRequestHeaders().getFirst("token") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/query";
            // a form interface and a JSON body one (EnumParamFormat.BODYJSON = 2), both POST
            for (String[] dataInterface : new String[][] {{"g6_if_form", "1"}, {"g6_if_json", "2"}}) {
                String id = dataInterface[0];
                config("data_interface", id, url, 2, Integer.valueOf(dataInterface[1]));
                // id, interface_id, mark (1 geometry, 2 srid), name, require, header, type (6 string), default_value
                config("interface_param", id + "_geom", id, 1, "geometry", 0, 0, 6, null);
                config("interface_param", id + "_srid", id, 2, "srid", 0, 0, 6, "4490");
                // Header flag 1 sends the token as a request header, which the handler reads, so
                // k6 appears before the body instead of inside it.
                config("interface_param", id + "_token", id, null, "token", 0, 1, 6, null);
                // Required, with no default, so the value has to come from the item's params
                // entry; the empty-layer case below depends on this.
                config("interface_param", id + "_layer", id, null, "layer", 1, 0, 6, null);
            }
            String item = """
                    {"paramType":"ParamInterface","resultTable":{"value":"JK_Analyze"},"mjField":{"value":"mj"},
                     "resultFields":[{"value":"dlmc"}],"interfaceRels":[%s,%s],"needImage":{"value":"false"}}""";
            queryItem("g6_iface_query", "CommonInterfaceQuery", item.formatted(REL.formatted("g6_if_form", "tdly"),
                    REL.formatted("g6_if_json", "tdly")));
            // 1600 is the range area in mu and the denominator of percent: 15 / 1600 = 0.009375
            // and 2 / 1600 = 0.00125.
            assertTrue(run(param("g6_iface_query", 1, square(117, 31, 0.01), 1600)));

            // Each interface turns the same reply into its own 011 and 012 rows, hence two of
            // each; the two 011 features of one reply are summed into one row.
            assertEquals(List.of(Map.of("dlmc", "011", "mj", "15.0", "percent", "0.009375"), Map.of("dlmc", "011", "mj", "15.0", "percent", "0.009375"),
                            Map.of("dlmc", "012", "mj", "2.0", "percent", "0.00125"), Map.of("dlmc", "012", "mj", "2.0", "percent", "0.00125")),
                    result("select dlmc, round(mj, 3) || '' mj, round(percent, 6) || '' percent from JK_Analyze order by dlmc"));
            assertEquals(2, requests.size());
            // The form body is URL-encoded, so it is decoded before searching for the WKT polygon
            // with its spaces and parentheses.
            String form = URLDecoder.decode(requests.get(0), StandardCharsets.UTF_8);
            assertTrue(form.startsWith("k6 ") && form.contains("layer=tdly") && form.contains("srid=4490")
                    && form.contains("geometry=POLYGON (("), form);
            assertTrue(requests.get(1).startsWith("k6 "), requests.get(1));
            // Skips "k6 " so that only the JSON body is parsed.
            JSONObject json = JSONObject.parseObject(requests.get(1).substring(3));
            assertEquals(List.of("tdly", "4490", true), List.of(json.get("layer"), json.get("srid"), json.getString("geometry").startsWith("POLYGON ((")));

            // a required parameter without a value rejects the item before any request
            queryItem("g6_iface_query", "CommonInterfaceQuery", item.formatted(REL.formatted("g6_if_form", ""),
                    REL.formatted("g6_if_json", "tdly")));
            // Files.delete throws when the file is missing, so this also shows the first run wrote
            // its output; removing it lets the rejected run's output be inspected on its own.
            Files.delete(out());
            run(param("g6_iface_query", 1, square(117, 31, 0.01), 1600));
            // Still two: the missing layer value is caught before either interface is called.
            assertEquals(2, requests.size());
            assertTrue(result("select name from sqlite_master").isEmpty());

            // so does an entry that summarises next to one that does not
            queryItem("g6_iface_query", "CommonInterfaceQuery", item.formatted(REL.formatted("g6_if_form", "tdly")
                    .replace("\"refFields\"", "\"sfHz\":{\"value\":\"true\"},\"hzName\":{\"value\":\"耕地\"},\"refFields\""),
                    REL.formatted("g6_if_json", "tdly")));
            // deleteIfExists accepts a missing file left by the rejected run above.
            Files.deleteIfExists(out());
            run(param("g6_iface_query", 1, square(117, 31, 0.01), 1600));
            assertEquals(2, requests.size());
            assertTrue(result("select name from sqlite_master").isEmpty());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }
}
