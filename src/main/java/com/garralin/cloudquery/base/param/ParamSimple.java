/*
 * Holds one analysis against a target data definition plus named extra parameters; the constructor
 * sets the type tag and an empty map.
 */
package com.garralin.cloudquery.base.param;

import com.garralin.cloudquery.base.def.ParamExtensionDef;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.LinkedHashMap;

@Data
@EqualsAndHashCode(callSuper = false)
public class ParamSimple extends ParamAnalyze {

    private ParamExtensionDef targetData;

    /**
     * Insertion-ordered, so parameters come back in the order they were put.
     */
    private LinkedHashMap<String,ParamExtensionDef> dicParam;

    public ParamSimple()
    {
        this.setParamType("ParamSimple");
        this.dicParam=new LinkedHashMap<String, ParamExtensionDef>();
    }
}
