/*
 * Describes one link from an interface analysis to a query interface: parameter definitions, the
 * interface to call, whether to aggregate and under what name, and the fields that join the two.
 * Every member is created at declaration or in the constructor.
 */
package com.garralin.cloudquery.base.param;

import com.garralin.cloudquery.base.def.ParamBaseDef;
import com.garralin.cloudquery.base.def.ParamExtensionDef;
import com.garralin.cloudquery.base.def.ParamRelDef;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ParamInterfaceRel {
    //参数定义列表
    private List<ParamBaseDef> params;
    //查询接口
    private ParamExtensionDef queryInterface;
    //是否汇总
    private ParamExtensionDef sfHz;
    //汇总名称
    private ParamExtensionDef hzName;
    //关联字段
    private List<ParamRelDef> refFields=new ArrayList<ParamRelDef>();

    public ParamInterfaceRel()
    {
        this.params=new ArrayList<ParamBaseDef>();

        // Required and visible, but given no default value.
        this.queryInterface=new ParamExtensionDef();
        this.queryInterface.setName("查询接口");
        this.queryInterface.setVisible(true);
        this.queryInterface.setNullable(false);
        this.queryInterface.setType(ParamType.STRING);

        this.sfHz=new ParamExtensionDef();
        this.sfHz.setName("是否汇总");
        this.sfHz.setVisible(true);
        this.sfHz.setNullable(false);
        // Typed through ParamType.BOOl, the only non-string definition in this class.
        this.sfHz.setType(ParamType.BOOl);

        this.hzName=new ParamExtensionDef();
        this.hzName.setName("汇总名称");
        this.hzName.setVisible(true);
        this.hzName.setNullable(false);
        this.hzName.setType(ParamType.STRING);
    }
}
