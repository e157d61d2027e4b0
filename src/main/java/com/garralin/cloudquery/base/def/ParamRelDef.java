/*
 * Parameter definition adding a relation alias, relation field and dictionary table id to
 * ParamBaseDef.
 */
package com.garralin.cloudquery.base.def;

import lombok.Data;

/**
 * Lombok's equals and hashCode here cover only these three fields, not inherited ones.
 */
@Data
public class ParamRelDef extends ParamBaseDef {
    /**
     * 关联别名
     */
    private String relAlias;
    /**
     * 关联字段
     */
    private String relField;
    /**
     * 字典表id
     */
    private String dicId;

    public ParamRelDef() {
    }

    /**
     * Sets only the relation fields and leaves inherited ones unset.
     */
    public ParamRelDef(String relAlias, String relField, String dicId) {
        this.relAlias = relAlias;
        this.relField = relField;
        this.dicId = dicId;
    }
}
