/*
 * Describes one external data interface: its URL plus the stored codes for request method and
 * parameter format, with Lombok-generated accessors.
 */
package com.garralin.biz.domain;

import lombok.Data;

/**
 * 数据接口
 */
@Data
public class DataInterface {
    private String id;
    private String url;
    /**
     * 请求方式,见EnumInterfaceMethonType
     */
    private Integer method;
    /**
     * 参数格式,见EnumParamFormat
     */
    private Integer paramFormat;
}
