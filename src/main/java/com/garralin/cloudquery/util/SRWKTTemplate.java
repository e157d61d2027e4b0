/*
 * Builds projected coordinate-system WKT text from a zone number.
 */
package com.garralin.cloudquery.util;

/**
 * 空间参考wkt模板
 */
public class SRWKTTemplate {

    /**
     * CGCS2000 3度带高斯投影的wkt,带号n的中央经线为3n度,东偏移为 n*1000000+500000,与EPSG 4513-4533一致
     */
    public static String findCGS2000GaussPrjSRWKTWithPrjNo(int prjNo) {
        // Example: zone 39 gives central_meridian 117 and false_easting 39500000, with the easting
        // computed in long arithmetic. Scale factor 1, origin latitude 0 and a false northing of 0
        // are the same for every zone.
        return "PROJCS[\"CGCS2000 / 3-degree Gauss-Kruger zone " + prjNo + "\","
                + "GEOGCS[\"China Geodetic Coordinate System 2000\","
                + "DATUM[\"China_2000\",SPHEROID[\"CGCS2000\",6378137,298.257222101]],"
                + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],"
                + "PROJECTION[\"Transverse_Mercator\"],"
                + "PARAMETER[\"latitude_of_origin\",0],"
                + "PARAMETER[\"central_meridian\"," + (3 * prjNo) + "],"
                + "PARAMETER[\"scale_factor\",1],"
                + "PARAMETER[\"false_easting\"," + (prjNo * 1000000L + 500000L) + "],"
                + "PARAMETER[\"false_northing\",0],"
                + "UNIT[\"metre\",1],AXIS[\"Easting\",EAST],AXIS[\"Northing\",NORTH]]";
    }
}
