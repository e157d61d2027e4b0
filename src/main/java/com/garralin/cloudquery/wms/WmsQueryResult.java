/*
 * Holds one queried feature: its JTS geometry and its attributes under the caller's chosen names.
 */
package com.garralin.cloudquery.wms;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Map;

/**
 * @Description wms查询结果类
 */
public class WmsQueryResult {

    public Geometry geometry;

    public Map<String, String> attributes;

}
