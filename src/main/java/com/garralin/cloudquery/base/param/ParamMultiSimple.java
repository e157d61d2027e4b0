/*
 * One entry of a multi-analysis: a target data definition and a list of field names; with no
 * constructor, targetData starts null.
 */
package com.garralin.cloudquery.base.param;

import com.garralin.cloudquery.base.def.ParamExtensionDef;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = false)
public class ParamMultiSimple extends ParamAnalyze {

    private ParamExtensionDef targetData;

    private List<String> fields=new ArrayList<String>();
}
