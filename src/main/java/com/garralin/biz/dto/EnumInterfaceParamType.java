/*
 * Assigns codes 1 through 7 to the seven parameter types in declaration order, for matching
 * against InterfaceParam.type; getCode returns the code.
 */
package com.garralin.biz.dto;

/**
 * 数据接口参数类型(常量名遮蔽了java.lang的同名类型,此处写全名)
 */
public enum EnumInterfaceParamType {
    ArrInteger(1), ArrString(2), Bool(3), Double(4), Integer(5), String(6), Time(7);

    private final java.lang.Integer code;

    EnumInterfaceParamType(java.lang.Integer code) {
        this.code = code;
    }

    public java.lang.Integer getCode() {
        return code;
    }
}
