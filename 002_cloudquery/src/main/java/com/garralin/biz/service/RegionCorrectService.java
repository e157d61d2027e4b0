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
        return affine(rc, wkt, false);
    }

    /**
     * CGCS2000转西安80(逆仿射)
     */
    public String affinePolygonWktRByWkt(RegionCorrect rc, String wkt) throws ParseException {
        return affine(rc, wkt, true);
    }

    private String affine(RegionCorrect rc, String wkt, boolean inverse) throws ParseException {
        AffineTransformation trans = new AffineTransformation(rc.getA(), rc.getB(), rc.getC(), rc.getD(), rc.getE(), rc.getF());
        if (inverse) {
            try {
                trans = trans.getInverse();
            } catch (Exception ex) {
                throw new IllegalArgumentException("纠偏参数不可逆:" + rc.getId(), ex);
            }
        }
        return trans.transform(new WKTReader().read(wkt)).toText();
    }
}
