/*
 * Its only constant, POST, carries code 2; getCode exposes that code for comparison with
 * DataInterface.method.
 */
package com.garralin.biz.dto;

/**
 * 数据接口请求方式;其余编码按GET发送
 */
public enum EnumInterfaceMethonType {
    POST(2);

    private final int code;

    EnumInterfaceMethonType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
