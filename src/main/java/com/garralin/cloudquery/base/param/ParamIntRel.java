/*
 * Describes one intersect-overlay relation: field mappings, target data, an optional filter and an
 * overlay-area field, each entry carrying display metadata. The constructor sets the name,
 * visibility, nullability and STRING type on each entry but leaves its value unset.
 */
package com.garralin.cloudquery.base.param;

import com.garralin.cloudquery.base.def.ParamExtensionDef;
import com.garralin.cloudquery.base.def.ParamRelDef;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 相交查询参数，以及需要计算面积的叠加参数
 *
 */
@Data
public class ParamIntRel {
    // 需要叠加+对应目标字段
    private List<ParamRelDef> refFields;
    /**
     * Target data is the only entry marked non-nullable; filter and itmjField are nullable.
     */
    private ParamExtensionDef targetData;
    private ParamExtensionDef filter;

    private ParamExtensionDef itmjField;
    public ParamIntRel() {
        // Starts as an empty list, so mappings can be appended directly.
        refFields = new ArrayList<>();
        targetData = new ParamExtensionDef();
        targetData.setName("叠加数据");
        targetData.setVisible(true);
        targetData.setNullable(false);
        targetData.setType(ParamType.STRING);

        filter = new ParamExtensionDef();
        filter.setName("过滤条件");
        filter.setVisible(true);
        filter.setNullable(true);
        filter.setType(ParamType.STRING);

        itmjField = new ParamExtensionDef();
        itmjField.setName("叠加面积");
        itmjField.setVisible(true);
        itmjField.setNullable(true);
        itmjField.setType(ParamType.STRING);
    }
}
