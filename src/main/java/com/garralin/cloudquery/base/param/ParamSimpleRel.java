/*
 * Describes one related data source joined to a simple analysis: the join fields, the data to
 * query and its alias, an optional filter, and whether and under what name results are aggregated.
 * Every member is built at declaration or in the constructor, so none starts null.
 */
package com.garralin.cloudquery.base.param;

import com.garralin.cloudquery.base.def.ParamExtensionDef;
import com.garralin.cloudquery.base.def.ParamRelDef;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ParamSimpleRel {
    //关联字段
    private List<ParamRelDef> refFields=new ArrayList<ParamRelDef>();
    //关联数据
    private ParamExtensionDef targetData=new ParamExtensionDef();
    //过滤条件
    private ParamExtensionDef filter;

    private ParamExtensionDef sfHz;

    private ParamExtensionDef hzName;

    private ParamExtensionDef dataAlias;

    public ParamSimpleRel()
    {
        // targetData was created at declaration, so only its attributes are set here.
        this.targetData.setName("查询数据");
        this.targetData.setVisible(true);
        this.targetData.setNullable(false);
        this.targetData.setType(ParamType.STRING);

        this.dataAlias=new ParamExtensionDef();
        this.dataAlias.setName("数据别名");
        this.dataAlias.setVisible(true);
        this.dataAlias.setNullable(false);
        this.dataAlias.setType(ParamType.STRING);

        this.filter=new ParamExtensionDef();
        this.filter.setName("过滤条件");
        this.filter.setVisible(true);
        // The filter is the only nullable definition here, so a relation may leave it out.
        this.filter.setNullable(true);
        this.filter.setType(ParamType.STRING);

        this.sfHz=new ParamExtensionDef();
        this.sfHz.setName("是否汇总");
        this.sfHz.setVisible(true);
        this.sfHz.setNullable(false);
        // Boolean-typed; the other definitions in this class are strings.
        this.sfHz.setType(ParamType.BOOl);

        this.hzName=new ParamExtensionDef();
        this.hzName.setName("汇总名称");
        this.hzName.setVisible(true);
        this.hzName.setNullable(false);
        this.hzName.setType(ParamType.STRING);
    }
}
