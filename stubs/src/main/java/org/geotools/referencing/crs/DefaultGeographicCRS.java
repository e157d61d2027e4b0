/*
 * Stand-in for GeoTools' DefaultGeographicCRS (GeoTools is not served here): only the WGS84
 * constant, longitude first, from Apache SIS.
 */
package org.geotools.referencing.crs;

import org.apache.sis.referencing.CommonCRS;
import org.opengis.referencing.crs.GeographicCRS;

public final class DefaultGeographicCRS {

    public static final GeographicCRS WGS84 = CommonCRS.WGS84.normalizedGeographic();
}
