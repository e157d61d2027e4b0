/*
 * Stand-in for GeoTools' JTS helper (GeoTools is not served here): only transform, which applies
 * a GeoAPI MathTransform to every coordinate of a copy of the geometry.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.CoordinateSequenceFilter;
import com.vividsolutions.jts.geom.Geometry;

import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * Transforms each coordinate's x and y in a geometry copy; failures throw IllegalStateException,
 * unlike GeoTools, which throws checked TransformException.
 */
public final class JTS {

    public static Geometry transform(Geometry geometry, MathTransform transform) {
        Geometry result = (Geometry) geometry.clone();
        result.apply(new CoordinateSequenceFilter() {
            @Override
            public void filter(CoordinateSequence seq, int i) {
                double[] point = {seq.getX(i), seq.getY(i)};
                try {
                    transform.transform(point, 0, point, 0, 1);
                } catch (TransformException ex) {
                    throw new IllegalStateException(ex);
                }
                seq.setOrdinate(i, 0, point[0]);
                seq.setOrdinate(i, 1, point[1]);
            }

            @Override
            public boolean isDone() {
                return false;
            }

            @Override
            public boolean isGeometryChanged() {
                return true;
            }
        });
        return result;
    }
}
