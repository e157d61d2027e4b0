/*
 * Its only constant, BODYJSON, carries code 2, for comparison with DataInterface.paramFormat.
 */
package com.garralin.biz.dto;

/**
 * 数据接口的参数格式;其余编码按表单参数发送
 */
public enum EnumParamFormat {
    BODYJSON(2);

    private final Integer code;

    EnumParamFormat(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
