/*
 * Stand-in for GeoTools' CRS (GeoTools is not served here): only the members this project calls,
 * handed on to Apache SIS.
 */
package org.geotools.referencing;

import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public final class CRS {

    public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
        try {
            return org.apache.sis.referencing.CRS.fromWKT(wkt);
        } catch (org.opengis.util.FactoryException ex) {
            throw new FactoryException(ex.getMessage(), ex);
        }
    }

    /** lenient is SIS's default: without datum shift information the datums are taken as equal. */
    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target,
                                                  boolean lenient) throws org.opengis.util.FactoryException {
        return org.apache.sis.referencing.CRS.findOperation(source, target, null).getMathTransform();
    }
}
