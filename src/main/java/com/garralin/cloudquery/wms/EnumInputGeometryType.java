/*
 * Holds the Esri geometry type names sent as the geometryType query parameter; the query builders
 * only ever pick the polygon or point name.
 */
package com.garralin.cloudquery.wms;

public class EnumInputGeometryType
{
    public static String esriGeometryEnvelope = "esriGeometryEnvelope";
    public static String esriGeometryPoint = "esriGeometryPoint";
    public static String esriGeometryPolyline = "esriGeometryPolyline";
    public static String esriGeometryPolygon = "esriGeometryPolygon";
    public static String esriGeometryMultipoint = "esriGeometryMultipoint";
}
