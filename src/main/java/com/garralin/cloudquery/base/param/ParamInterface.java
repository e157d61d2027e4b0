/*
 * Holds the settings of an interface analysis: an area field, a result table name, result field
 * definitions and a list of interface relations. The constructor sets the type tag and builds
 * every member, so none is null on a new instance.
 */
package com.garralin.cloudquery.base.param;

import com.garralin.cloudquery.base.def.ParamExtensionDef;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ParamInterface extends ParamAnalyze {
    //面积字段
    private ParamExtensionDef mjField;
    //结果表名
    private ParamExtensionDef resultTable;
    //结果字段
    private List<ParamExtensionDef> resultFields;
    //接口关联
    private List<ParamInterfaceRel> interfaceRels;

    public ParamInterface()
    {
        this.setParamType("ParamInterface");

        this.mjField=new ParamExtensionDef();
        this.mjField.setVisible(true);
        this.mjField.setNullable(true);
        this.mjField.setType(ParamType.STRING);
        this.mjField.setName("面积字段");
        // Defaults to "mj" and, being nullable, may be left unset.
        this.mjField.setValue("mj");

        this.resultTable=new ParamExtensionDef();
        this.resultTable.setVisible(true);
        this.resultTable.setNullable(false);
        this.resultTable.setType(ParamType.STRING);
        this.resultTable.setName("结果表名");
        // Starts empty but is marked not nullable, so a table name must be supplied.
        this.resultTable.setValue("");

        this.resultFields=new ArrayList<ParamExtensionDef>();
        this.interfaceRels=new ArrayList<ParamInterfaceRel>();
    }
}
