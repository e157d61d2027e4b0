/*
 * Reprojects a WKT geometry into a CGCS2000 3-degree Gauss projected system and returns the result
 * as WKT. transCgcs parses the text and picks a zone number, either from the geometry's centroid
 * longitude or from a target SRID. It then gets that zone's CRS WKT from SRWKTTemplate and applies
 * a GeoTools transform starting from WGS84 geographic coordinates.
 */
package com.garralin.cloudquery.util;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import org.apache.commons.lang3.StringUtils;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/**
 * 空间参考转换
 */
public class WktSpatialRefTrans {

    /**
     * 转2000高斯坐标系
     *
     * @param sourceWkt
     * @return
     * @throws Exception
     */
    public static String transCgcs(String sourceWkt, Integer sourceSrid, Integer targetSrid) throws Exception {
        //解析wkt
        Geometry geo = parseGeometry(sourceWkt, sourceSrid);

        // Example by longitude: a centroid x of 117.0 gives (117.0 - 1.5) / 3.0 = 38.5, which
        // truncates to 38, plus 1 gives zone 39. By SRID: 4527 gives 4527 - 4513 + 25 = 39.
        int projNo = 0;
        if(targetSrid == null){
            //获取wkt中心经度
            double lon = geo.getCentroid().getX();
            //判断投影带
            projNo = (int) ((lon - 1.5) / 3.0) + 1;
        }else{
            //2000高斯坐标系sr_id 起始id为4513。例：4513为第25投影带。
            projNo = targetSrid - 4513 + 25;
        }

        //获取目标空间参考
        CoordinateReferenceSystem destCRS = findDestProjectCRSByLon(projNo);
        //转投影
        MathTransform transform = CRS.findMathTransform(DefaultGeographicCRS.WGS84, destCRS, true);
        // JTS.transform returns a new geometry, reading the input coordinates as WGS84 longitude
        // and latitude.
        Geometry newGeo = JTS.transform(geo, transform);
        return newGeo.toText();
    }

    /**
     * 获取目标空间参考
     *
     * @param projNo
     * @return
     * @throws FactoryException
     */
    private static CoordinateReferenceSystem findDestProjectCRSByLon(int projNo) throws FactoryException {
        //投影编号大于60则返回空
        if (projNo > 60) {
            return null;
        }

        //通过模板获取投影坐标系的wkt
        String wkt = SRWKTTemplate.findCGS2000GaussPrjSRWKTWithPrjNo(projNo);
        return CRS.parseWKT(wkt);
    }


    /**
     * wkt 转要素对象
     *
     * @param wkt
     * @return
     * @throws ParseException
     */
    private static Geometry parseGeometry(String wkt, Integer srid) throws ParseException {
        if (StringUtils.isBlank(wkt)) {
            throw new IllegalArgumentException("参数wkt不能为空！");
        }

        WKTReader reader = new WKTReader();
        // WKTReader.read throws ParseException for malformed text; blank input has already been
        // rejected above with IllegalArgumentException.
        Geometry geo = reader.read(wkt);
        //赋值
        geo.setSRID(srid);
        return geo;
    }
}
