/*
 * Moves geometry between the two coordinate systems of a correction region, using its six stored
 * coefficients. affine builds the JTS transformation; transform parses the WKT, applies the
 * transformation to every coordinate and writes WKT back. The reverse direction applies the
 * inverse matrix.
 */
package com.garralin.biz.service;

import com.garralin.biz.domain.RegionCorrect;
import com.vividsolutions.jts.geom.util.AffineTransformation;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import org.springframework.stereotype.Service;

@Service
public class RegionCorrectService {

    /**
     * 西安80转CGCS2000
     */
    public String affinePolygonWktByWkt(RegionCorrect rc, String wkt) throws ParseException {
        return transform(affine(rc), wkt);
    }

    /**
     * CGCS2000转西安80(逆仿射)
     */
    public String affinePolygonWktRByWkt(RegionCorrect rc, String wkt) throws Exception {
        // getInverse throws when a*e - b*d is zero, which is why this method declares Exception.
        return transform(affine(rc).getInverse(), wkt);
    }

    private static AffineTransformation affine(RegionCorrect rc) {
        return new AffineTransformation(rc.getA(), rc.getB(), rc.getC(), rc.getD(), rc.getE(), rc.getF());
    }

    private static String transform(AffineTransformation trans, String wkt) throws ParseException {
        return trans.transform(new WKTReader().read(wkt)).toText();
    }
}
