/*
 * Runs spatial queries against an Esri map service and turns the answer into WmsQueryResult
 * objects. Query turns the requested field map into an outFields list and builds the request map
 * through buildQueryParam. It passes that map with the query URL to HttpClientUtil.doGetString,
 * then reads each feature's geometry with parse and copies the chosen attributes. buildQueryString
 * builds the same request as a single string instead. Both builders ask for features that
 * intersect the input and set the geometry type by whether the input is a point.
 */
package com.garralin.cloudquery.wms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.cloudquery.util.HttpClientUtil;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequenceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EsriWmsQueryUtil {

    /**
     * 构造查询Url
     */
    public static String buildQueryString(Geometry wktGeom, int srid, String where, List<String> outFields) {
        EsriWmsQueryRequestInfo queryInfo = new EsriWmsQueryRequestInfo();
        // Spaces are stripped from the geometry JSON only; the where clause keeps its own.
        queryInfo.geometry = StringUtils.remove(EsriGeometryJsonUtil.parseToEsriGeometryJson(wktGeom, srid), ' ');
        // Polygon is the default, so a multipolygon is also sent as esriGeometryPolygon; only a
        // Point switches the type.
        queryInfo.geometryType = EnumInputGeometryType.esriGeometryPolygon;
        if (wktGeom instanceof Point) {
            queryInfo.geometryType = EnumInputGeometryType.esriGeometryPoint;
        }

        queryInfo.where = where;

        // A null or empty field list asks for every field with *, while ["NAME","CODE"] becomes
        // NAME,CODE.
        if (outFields != null && !outFields.isEmpty()) {
            queryInfo.outFields = StringUtils.join(outFields, ",");
        } else {
            queryInfo.outFields = "*";
        }

        queryInfo.spatialRel = EnumSpatialRel.esriSpatialRelIntersects;
        queryInfo.format = EnumReturnFormat.pjson;
        return queryInfo.buildQueryString();
    }

    /**
     * 构造查询参数
     */
    public static Map<String, String> buildQueryParam(Geometry wktGeom, int srid, String where, List<String> outFields) {
        // Unlike buildQueryString, the geometry JSON keeps its spaces here, since the values reach
        // the HTTP client as a map.
        EsriWmsQueryRequestInfo queryInfo = new EsriWmsQueryRequestInfo();
        queryInfo.geometry = EsriGeometryJsonUtil.parseToEsriGeometryJson(wktGeom, srid);
        queryInfo.geometryType = EnumInputGeometryType.esriGeometryPolygon;
        queryInfo.where = where;
        if (wktGeom instanceof Point) {
            queryInfo.geometryType = EnumInputGeometryType.esriGeometryPoint;
        }
        if (outFields != null && !outFields.isEmpty()) {
            queryInfo.outFields = StringUtils.join(outFields, ",");
        } else {
            queryInfo.outFields = "*";
        }

        queryInfo.spatialRel = EnumSpatialRel.esriSpatialRelIntersects;
        queryInfo.format = EnumReturnFormat.pjson;
        return queryInfo.getParam();
    }
    
    
    /**
     * fields maps service field names to the keys used in each result's attributes. With null
     * fields, all fields are requested and attributes stays null. Returns null when the response
     * is blank or has no features, as an error answer does.
     */
    public static List<WmsQueryResult> Query(Geometry wktGeom, int srid, String where, Map<String, String> fields, String queryUrl) {
    	 // queryFields stays null when fields is null, which makes buildQueryParam request all
    	 // fields; otherwise the keys, in keySet order, form the outFields list.
    	 List<String> queryFields = null;
    	 if (fields!=null) {
    		 queryFields = new ArrayList<>();
    		 queryFields.addAll(fields.keySet());
    	 }
    	 
    	Map<String, String> param = buildQueryParam(wktGeom, srid, where, queryFields);
    	String result = HttpClientUtil.doGetString(queryUrl,param,null);     
       if (StringUtils.isBlank(result)) {
           return null;
       }

       JSONObject json = JSONObject.parseObject(result);
       JSONArray jsonArray = json.getJSONArray("features");
       if (jsonArray == null) {
           return null;
       }
       List<WmsQueryResult> queryResults = new ArrayList<>();
       for (int i = 0; i < jsonArray.size(); i ++) {
           WmsQueryResult queryResult = new WmsQueryResult();
           JSONObject tb = jsonArray.getJSONObject(i);

           JSONObject geometryJson = tb.getJSONObject("geometry");
           // Each feature geometry is read as a polygon, or a multipolygon for several outer
           // rings, carrying the srid passed in.
           queryResult.geometry = parse(geometryJson, srid);

           // Attributes are copied only when fields is given. With fields {NAME=name}, the service
           // value of NAME is stored under name, and a field missing from the answer maps to null.
           if (fields != null) {
               JSONObject jsonAttr = tb.getJSONObject("attributes");
               queryResult.attributes = new HashMap<>();
               for (Map.Entry<String, String > field : fields.entrySet()) {
                   queryResult.attributes.put(field.getValue(), jsonAttr.getString(field.getKey()));
               }
           }
           queryResults.add(queryResult);
       }

       return queryResults;
   }

   /**
    * geometry解析
    */
    private static Geometry parse(JSONObject geometryJson, int srid) {
        // Rebuilds a JTS geometry from an Esri rings array: linearRing holds the current outer
        // ring and holes collects its inner rings until the next outer ring closes them into a
        // Polygon. For rings [A clockwise, B counterclockwise, C clockwise] the result is a
        // MultiPolygon of A with hole B and C with no holes.
        List<Polygon> polygons = new ArrayList<>();
        LinearRing linearRing = null;
        List<LinearRing> holes = new ArrayList<>();

        // Every ring and polygon is created with this factory, so all of them carry the srid
        // passed in.
        GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(), srid);

        JSONArray ringArray = geometryJson.getJSONArray("rings");
        for (int i = 0; i < ringArray.size(); i ++) {
            JSONArray pointArray = ringArray.getJSONArray(i);
            Coordinate[] points = new Coordinate[pointArray.size()];
            for (int j = 0; j < pointArray.size(); j ++) {
                JSONArray p = pointArray.getJSONArray(j);
                // Each value is read as a string and then parsed, so both numbers and numeric text
                // are accepted; only the first two entries of a point are used.
                double x = Double.parseDouble(p.getString(0));
                double y = Double.parseDouble(p.getString(1));
                Coordinate coordinate = new Coordinate(x, y);
                points[j] = coordinate;
            }
            CoordinateSequence coordinateSequence = CoordinateArraySequenceFactory.instance().create(points);
            LinearRing ring = new LinearRing(coordinateSequence, geometryFactory);
            // 第一个环及顺时针环为外环，逆时针环为其前一外环的内环
            if (linearRing == null || !CGAlgorithms.isCCW(points)) {
                if (linearRing != null) {
                    // toArray copies the holes before holes.clear() below, so clearing the list
                    // for the next outer ring does not empty the polygon just built.
                    polygons.add(new Polygon(linearRing, holes.toArray(new LinearRing[0]), geometryFactory));
                }
                linearRing = ring;
                holes.clear();
            } else {
                holes.add(ring);
            }
        }

        // After the loop the last outer ring and its holes are still held in linearRing and holes,
        // so they are closed into a polygon here.
        polygons.add(new Polygon(linearRing, holes.toArray(new LinearRing[0]), geometryFactory));
        // Several outer rings make a MultiPolygon.
        return polygons.size() == 1 ? polygons.get(0)
                : geometryFactory.createMultiPolygon(polygons.toArray(new Polygon[0]));
    }
}
