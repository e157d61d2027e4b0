/*
 * Stand-in for the FactoryException that GeoTools' own GeoAPI keeps in org.opengis.referencing;
 * GeoAPI 3 keeps it in org.opengis.util, which this extends.
 */
package org.opengis.referencing;

public class FactoryException extends org.opengis.util.FactoryException {

    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
