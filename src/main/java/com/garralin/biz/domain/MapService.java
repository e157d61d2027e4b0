/*
 * Describes one map service: URL, SRID, service type code, style names, maximum zoom level and
 * transparency. It also holds a JSON layer-control string and the data object and layer the
 * service shows.
 */
package com.garralin.biz.domain;

import lombok.Data;

/**
 * 地图服务
 */
@Data
public class MapService {
    private String id;
    private String url;
    private Integer srid;
    /**
     * 服务类型:1 wmts,2及4 vtile,3 wms
     */
    private Integer type;
    private String servicename;
    private String style;
    /**
     * 专题样式
     */
    private String stylezt;
    private Integer maxlevel;
    private Double transparency;
    /**
     * 图层控制 {"layers":[{id,idFilter,color}]}
     */
    private String control;
    /**
     * 对应的数据对象id
     */
    private String dataid;
    private String layerid;
}
