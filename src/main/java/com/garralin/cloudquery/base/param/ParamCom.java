/*
 * Area-calculation parameter set that adds to the common switches an area field name, a result
 * table, result fields and two overlay relation lists. The constructor first runs the parent
 * defaults, then tags the type as "ParamCom" and fills defaults for the area field and the result
 * table.
 */
package com.garralin.cloudquery.base.param;

import com.garralin.cloudquery.base.def.ParamExtensionDef;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: ParamCom
 * @Description:用于表达计算面积方法的参数解析形式
 */

@Data
public class ParamCom extends ParamAnalyze {

    // 提取的面积字段名称
    private ParamExtensionDef mjField;

    // 结果表名称
    private ParamExtensionDef resultTable;

    // 结果表需要的字段值
    private List<ParamExtensionDef> resultFields;

    // 需要非空叠加与自动连接的字段
    private List<ParamSimpleRel> sourceTableFields;

    // 需要相交且需要计算面积叠加的字段
    private List<ParamIntRel> intTableFields;

    // 缓存图层的名称
    private ParamExtensionDef cacheImg;

    // 缓存的标识符
    private ParamExtensionDef cacheName;

    public ParamCom() {
        super();
        // This replaces the paramType that the parent constructor leaves null, so the instance
        // identifies itself as this subclass.
        this.setParamType("ParamCom");
        mjField = new ParamExtensionDef();
        mjField.setVisible(true);
        mjField.setNullable(true);
        mjField.setType(ParamType.STRING);
        mjField.setName("面积字段");
        mjField.setValue("mj");
        resultTable = new ParamExtensionDef();
        resultTable.setVisible(true);
        resultTable.setNullable(false);
        resultTable.setType(ParamType.STRING);
        resultTable.setName("结果表名");
        resultTable.setValue("");

        // Only resultFields and sourceTableFields get lists here; intTableFields, cacheImg and
        // cacheName stay null until they are set.
        resultFields = new ArrayList<ParamExtensionDef>();
        sourceTableFields = new ArrayList<ParamSimpleRel>();
    }
}
