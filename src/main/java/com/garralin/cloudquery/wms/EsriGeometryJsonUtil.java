/*
 * Turns JTS polygons, multipolygons and points into Esri JSON geometry text for query requests.
 * The Geometry overload dispatches on the runtime type. The polygon and multipolygon overloads
 * pass each ring through the private coordinate overload and wrap the joined rings in a single
 * rings object. Points skip the ring path and become an x/y object.
 */
package com.garralin.cloudquery.wms;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description esri几何json相关方法
 */
public class EsriGeometryJsonUtil {

    /**
     * 转成esriJson几何
     */
    public static String parseToEsriGeometryJson(Geometry geom, int srid) {
        // Points become {"x":..,"y":..} point JSON instead of rings JSON. Any other type, such as
        // a LineString, yields null.
        if (geom instanceof MultiPolygon) {
            MultiPolygon multiPolygon = (MultiPolygon) geom;
            return parseToEsriGeometryJson(multiPolygon, srid);
        } else if (geom instanceof Polygon) {
            Polygon polygon = (Polygon) geom;
            return parseToEsriGeometryJson(polygon, srid);
        } else if (geom instanceof Point) {
            Point point = (Point) geom;
            return String.format("{\"x\":%s,\"y\":%s}", point.getX(), point.getY());
        } else {
            return null;
        }
    }

    /**
     * 转成esriJson几何
     */
    public static String parseToEsriGeometryJson(MultiPolygon mPolygon, int srid) {
        List<String> list = new ArrayList<String>();

        // Rings of every member polygon go into one flat list, each exterior ring followed by its
        // holes, so the output keeps ring order but not which polygon a ring came from; two
        // one-ring polygons give {"rings" : [[...],[...]]}.
        for (int i = 0; i < mPolygon.getNumGeometries(); i++) {
            Polygon polygon = (Polygon) mPolygon.getGeometryN(i);
            List<String> child = new ArrayList<String>();

            Coordinate[] coordinates = polygon.getExteriorRing().getCoordinates();
            child.add(parseToEsriGeometryJson(coordinates));

            IntStream.range(0, polygon.getNumInteriorRing())
                    .mapToObj(polygon::getInteriorRingN)
                    .forEach(c -> child.add(parseToEsriGeometryJson(c.getCoordinates())));

            String strRings = StringUtils.join(child, ",");
            list.add(strRings);
        }

        String strRings = StringUtils.join(list, ",");
        // The spaces around the colon stay in the text; EsriWmsQueryUtil.buildQueryString strips
        // spaces from the whole JSON afterwards, while buildQueryParam keeps them.
        strRings = String.format("\"rings\" : [%s]", strRings);
        strRings = String.format("{%s}", strRings);

        return strRings;
    }

    /**
     * 转成esriJson几何
     */
    public static String parseToEsriGeometryJson(Polygon polygon, int srid) {
        List<String> list = new ArrayList<String>();

        // The exterior ring is listed first and the interior rings follow in index order, so every
        // hole comes after its outer ring in the rings array.
        Coordinate[] coordinates = polygon.getExteriorRing().getCoordinates();
        list.add(parseToEsriGeometryJson(coordinates));

        IntStream.range(0, polygon.getNumInteriorRing())
                .mapToObj(polygon::getInteriorRingN)
                .forEach(c -> list.add(parseToEsriGeometryJson(c.getCoordinates())));

        String strRings = StringUtils.join(list, ",");
        strRings = String.format("\"rings\" : [%s]", strRings);
        strRings = String.format("{%s}", strRings);

        return strRings;
    }

    /**
     * esri json
     */
    private static String parseToEsriGeometryJson(Coordinate[] coordinates) {
        // Only x and y are written, so any z value is dropped. Each double goes through %s, which
        // gives Double.toString, so (116.4, 39.9) becomes [116.4,39.9], and the ring's repeated
        // closing point is written as well.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < coordinates.length; i++) {
            double x = coordinates[i].x;
            double y = coordinates[i].y;
            list.add(String.format("[%s,%s]", x, y));
        }
        String strRing = StringUtils.join(list, ",");
        strRing = String.format("[%s]", strRing);
        return strRing;
    }
}
