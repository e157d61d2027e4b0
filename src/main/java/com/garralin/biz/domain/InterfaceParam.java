/*
 * Describes one parameter of a data interface, linked by interfaceId. It holds integer codes for
 * its mark, whether it is required, whether it goes in the header and its type, plus a default
 * value.
 */
package com.garralin.biz.domain;

import lombok.Data;

/**
 * 数据接口参数
 */
@Data
public class InterfaceParam {
    private String id;
    private String interfaceId;
    /**
     * 标记,见EnumInterfaceParamMark
     */
    private Integer mark;
    private String name;
    /**
     * 1 必填
     */
    private Integer require;
    /**
     * 1 请求头参数
     */
    private Integer header;
    /**
     * 参数类型,见EnumInterfaceParamType
     */
    private Integer type;
    private String defaultValue;
}
