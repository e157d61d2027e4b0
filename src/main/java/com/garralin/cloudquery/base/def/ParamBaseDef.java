package com.garralin.cloudquery.base.def;

import lombok.Data;

/**
 * 参数定义:名称及取值
 */
@Data
public class ParamBaseDef {
    /**
     * 参数名称
     */
    private String name;
    /**
     * 参数值
     */
    private String value;
}
