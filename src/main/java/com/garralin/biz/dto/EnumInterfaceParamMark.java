/*
 * Geom carries code 1 and Srid carries code 2, matching the values stored in InterfaceParam.mark.
 */
package com.garralin.biz.dto;

/**
 * 数据接口参数标记:查询范围wkt及其srid
 */
public enum EnumInterfaceParamMark {
    Geom(1), Srid(2);

    private final Integer code;

    EnumInterfaceParamMark(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
