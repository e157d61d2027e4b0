/*
 * Replacement for ArcGIS Server's REST layer query (ArcGIS Server can't be had here), and for the
 * screenshot service's form POST: a JDK HttpServer on 127.0.0.1.
 *
 *   GET|POST .../arcgis/rest/services/<service>/MapServer/<layer>/query
 *       <layer> names a PostGIS table with a geometry column (geometry_columns). where runs there as
 *       SQL; geometry (Esri rings JSON, or a point x,y or {"x":x,"y":y}) in the table's srid becomes an
 *       st_intersects filter; outFields picks the columns (* = all but the geometry);
 *       returnGeometry=false leaves the rings out. Answers {"features":[{"attributes":{..},
 *       "geometry":{"rings":[[[x,y],..],..]}}]} (exterior rings clockwise, holes anticlockwise), or
 *       {"error":{"code":400,"message":..}} as ArcGIS does.
 *   POST any other path, form serviceJson, boxWkt, width, height, drawWkt, color, drawWidth, ...
 *       answers the PNG of MainService.render (image/png).
 *
 * Settings (system properties, or the args port jdbcUrl user password): stub.port (6080),
 * stub.jdbc.url (jdbc:postgresql://127.0.0.1:5432/cloudquery), stub.jdbc.user (postgres),
 * stub.jdbc.password (empty).
 */
package com.garralin.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.garralin.screenshot.service.MainService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class ArcGisRestServer {
    private static final Logger logger = LoggerFactory.getLogger(ArcGisRestServer.class);
    /** a point as ArcGIS takes it: x,y or {"x":x,"y":y} */
    private static final Pattern POINT = Pattern.compile("\\s*(?:\\{\\s*\"x\"\\s*:)?([^,{}\"]+),\\s*(?:\"y\"\\s*:)?([^,{}\"]+)}?\\s*");

    private final HttpServer server;
    private final JdbcTemplate jdbc;

    private ArcGisRestServer(int port, String jdbcUrl, String user, String password) throws IOException {
        jdbc = new JdbcTemplate(new DriverManagerDataSource(jdbcUrl, user, password));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        logger.info("ArcGIS替代服务已启动: http://127.0.0.1:{}/arcgis/rest/services/ , 数据库 {}", getPort(), jdbcUrl);
    }

    /** port 0 picks a free port (see getPort) */
    public static ArcGisRestServer start(int port, String jdbcUrl, String user, String password) throws IOException {
        return new ArcGisRestServer(port, jdbcUrl, user, password);
    }

    /** the database from the system properties, or their defaults */
    public static ArcGisRestServer start(int port) throws IOException {
        return start(port, System.getProperty("stub.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/cloudquery"),
                System.getProperty("stub.jdbc.user", "postgres"), System.getProperty("stub.jdbc.password", ""));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 6080);
        if (args.length > 1) {
            start(port, args[1], args.length > 2 ? args[2] : "postgres", args.length > 3 ? args[3] : "");
        } else {
            start(port);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        String type = "application/json;charset=utf-8";
        String[] path = ex.getRequestURI().getPath().split("/");
        boolean isQuery = path.length > 1 && "query".equals(path[path.length - 1]);
        try {
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (isQuery) {
                body = query(path[path.length - 2], p).getBytes(StandardCharsets.UTF_8);
            } else {
                body = MainService.render(p.get("boxWkt"), Integer.parseInt(p.getOrDefault("width", "256")),
                        Integer.parseInt(p.getOrDefault("height", "256")), p.get("drawWkt"),
                        p.getOrDefault("color", "#FF0000"), Double.parseDouble(p.getOrDefault("drawWidth", "2")));
                type = "image/png";
            }
        } catch (Exception e) {
            logger.error("请求处理失败: " + ex.getRequestURI(), e);
            status = isQuery ? 200 : 500;
            body = (isQuery ? error(String.valueOf(e.getMessage())) : String.valueOf(e.getMessage())).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String query(String layer, Map<String, String> p) {
        List<Map<String, Object>> layers = jdbc.queryForList(
                "select f_table_schema, f_geometry_column, srid from geometry_columns where f_table_name = ?", layer);
        if (layers.isEmpty()) {
            return error("Invalid or missing input parameters: no layer " + layer);
        }
        String schema = (String) layers.get(0).get("f_table_schema");
        String shape = (String) layers.get(0).get("f_geometry_column");
        List<String> columns = jdbc.queryForList("select column_name from information_schema.columns where table_schema = ? "
                + "and table_name = ? and column_name <> ? order by ordinal_position", String.class, schema, layer, shape);
        List<String> fields = new ArrayList<>();
        for (String field : StringUtils.defaultIfBlank(p.get("outFields"), "*").split(",")) {
            if ("*".equals(field.trim())) {
                fields.addAll(columns);
            } else if (columns.contains(field.trim())) {
                fields.add(field.trim());
            } else {
                return error("Invalid field: " + field);
            }
        }
        StringBuilder sql = new StringBuilder("select st_asgeojson(st_forcepolygoncw(" + quote(shape) + ")) as \"__rings\"");
        fields.forEach(f -> sql.append(',').append(quote(f)));
        sql.append(" from ").append(quote(schema)).append('.').append(quote(layer)).append(" where true");
        if (StringUtils.isNotBlank(p.get("where"))) {
            sql.append(" and (").append(p.get("where")).append(')');
        }
        List<Object> args = new ArrayList<>();
        String geometry = p.get("geometry");
        if (StringUtils.isNotBlank(geometry)) {
            Matcher point = POINT.matcher(geometry);
            if (point.matches()) {
                args.add("POINT(" + point.group(1).trim() + " " + point.group(2).trim() + ")");
                // Every geometry filter is st_intersects and a spatialRel parameter is never read,
                // whereas ArcGIS's query honours spatialRel and only defaults to intersects.
                sql.append(" and st_intersects(").append(quote(shape)).append(", st_geomfromtext(?, ?))");
            } else {
                List<String> rings = new ArrayList<>();
                // Only rings JSON or a point is taken here. An envelope ({"xmin":..}) or a
                // polyline geometry, both of which ArcGIS's query accepts, has no "rings" array,
                // so this loop throws and the caller gets the 400 error answer.
                for (Object ring : JSON.parseObject(geometry).getJSONArray("rings")) {
                    List<String> points = new ArrayList<>();
                    for (Object xy : (JSONArray) ring) {
                        points.add(((JSONArray) xy).getDouble(0) + " " + ((JSONArray) xy).getDouble(1));
                    }
                    rings.add("(" + String.join(",", points) + ")");
                }
                args.add("MULTILINESTRING(" + String.join(",", rings) + ")");
                sql.append(" and st_intersects(").append(quote(shape)).append(", st_buildarea(st_geomfromtext(?, ?)))");
            }
            // The filter geometry is always read in the table's own srid and an inSR parameter is
            // ignored, while ArcGIS transforms from inSR when it is given.
            args.add(layers.get(0).get("srid"));
        }
        JSONArray features = new JSONArray();
        for (Map<String, Object> row : jdbc.queryForList(sql.toString(), args.toArray())) {
            JSONObject feature = new JSONObject(true);
            Map<String, Object> attributes = new LinkedHashMap<>();
            fields.forEach(f -> attributes.put(f, row.get(f)));
            feature.put("attributes", attributes);
            if (!"false".equalsIgnoreCase(p.get("returnGeometry")) && row.get("__rings") != null) {
                JSONObject geo = JSON.parseObject((String) row.get("__rings"));
                JSONArray rings = new JSONArray();
                if ("Polygon".equals(geo.getString("type"))) {
                    rings.addAll(geo.getJSONArray("coordinates"));
                } else if ("MultiPolygon".equals(geo.getString("type"))) {
                    geo.getJSONArray("coordinates").forEach(part -> rings.addAll((JSONArray) part));
                }
                feature.put("geometry", new JSONObject(Map.of("rings", rings)));
            }
            features.add(feature);
        }
        // The answer holds only "features". ArcGIS's query answer also carries geometryType,
        // spatialReference and fields, so a client reading those finds them missing here.
        return JSON.toJSONString(Map.of("features", features), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    private static String error(String message) {
        return JSON.toJSONString(Map.of("error", Map.of("code", 400, "message", message, "details", new JSONArray())),
                SerializerFeature.PrettyFormat);
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static Map<String, String> params(String form) {
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isNotEmpty(form)) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }
}
