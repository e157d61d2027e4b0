/*
 * Lists the Esri spatial relation names that can be sent as the spatialRel query parameter, with
 * each meaning given in the trailing comment.
 */
package com.garralin.cloudquery.wms;

public class EnumSpatialRel
{
    /**
     * Both query builders in EsriWmsQueryUtil always set this relation, so the service returns the
     * features that intersect the input geometry.
     */
    public static String esriSpatialRelIntersects = "esriSpatialRelIntersects";//相交
    public static String esriSpatialRelContains = "esriSpatialRelContains";//包含
    public static String esriSpatialRelCrosses = "esriSpatialRelCrosses";//穿过
    public static String esriSpatialRelEnvelopeIntersects = "esriSpatialRelEnvelopeIntersects";//外包框相交
    public static String esriSpatialRelIndexIntersects = "esriSpatialRelIndexIntersects";//索引相交
    public static String esriSpatialRelOverlaps = "esriSpatialRelOverlaps";//重叠
    public static String esriSpatialRelTouches = "esriSpatialRelTouches";//相接
    public static String esriSpatialRelWithin = "esriSpatialRelWithin";//在内部
    public static String esriSpatialRelRelation = "esriSpatialRelRelation";//自定义关系
}
