/*
 * Groups several simple analysis configurations; the constructor only sets the type tag, so the
 * list starts null.
 */
package com.garralin.cloudquery.base.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = false)
public class ParamMulti  extends ParamAnalyze {
    //分析配置参数列表
    private List<ParamMultiSimple> paramSimpleList;

    public ParamMulti()
    {
        this.setParamType("ParamMulti");
    }
}
