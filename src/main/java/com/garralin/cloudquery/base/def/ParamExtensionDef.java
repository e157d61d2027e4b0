package com.garralin.cloudquery.base.def;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 扩展参数定义
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ParamExtensionDef extends ParamBaseDef {
    /**
     * 标记:为空或data表示数据对象,wms表示地图服务
     */
    private String tag;
    /**
     * 是否可见
     */
    private boolean visible;
    /**
     * 是否可为空
     */
    private boolean nullable;
    /**
     * 参数类型,见ParamType
     */
    private int type;
}
