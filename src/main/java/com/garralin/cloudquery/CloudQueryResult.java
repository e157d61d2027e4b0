/*
 * Mutable result holder for one table's query or clip, carrying status and message, result rows as
 * ordered column maps, the clip and type images as strings, byte arrays and WKT, and request
 * flags.
 */
package com.garralin.cloudquery;

import com.garralin.cloudquery.base.CloudQueryBase;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lombok generates accessors, equals, hashCode and toString over every field, byte arrays
 * included.
 */
@Data
public class CloudQueryResult {
    //表名
    private String table;
    //查询状态
    private Boolean status;
    //查询结果
    private List<LinkedHashMap<String, Object>> results;
    //切片图
    private String clipImg;
    //类型图
    private String typeImg;
    //切片图字节数组
    private byte[] clipImgByte;
    //类型图字节数组
    private byte[] typeImgByte;
    //切片图wkt
    private String clipImgWkt;
    //类型图wkt
    private String typeImgWkt;
    //反馈信息
    private String message;

    //图斑查询项
    private String queryitem;
    //用户选择查询、裁切的标记
    private Integer option;
    //是否需要查询
    private Boolean needQuery;
    //是否需要裁切
    private Boolean needClip;

    private CloudQueryBase cloudQuery;
}
