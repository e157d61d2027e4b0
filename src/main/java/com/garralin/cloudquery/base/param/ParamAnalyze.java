/*
 * Holds the common switches for a parameter set: three boolean flags stored as ParamExtensionDef
 * text values, a type tag, and two service lists. The no-argument constructor turns all three
 * flags on and creates empty lists. The need methods parse each flag's text, and subclasses such
 * as ParamCom inherit these defaults.
 */
package com.garralin.cloudquery.base.param;

import com.garralin.cloudquery.base.def.ParamExtensionDef;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用参数类
 *
 */
@Data
@AllArgsConstructor
public class ParamAnalyze {
    // 是否查询
    private ParamExtensionDef needQuery;
    // 是否需要截图
    private ParamExtensionDef needImage;
    // 是否需要专题截图
    private ParamExtensionDef needZtImage;
    // 参数类型
    private String paramType;
    // 截图服务
    private List<ParamExtensionDef> clipService;
    // 专题截图服务
    private List<ParamExtensionDef> typeService;

    /**
     * Each flag is visible, non-nullable and typed BOOl with value "true", so a fresh instance
     * reports all three needs as true until a value is changed.
     */
    public ParamAnalyze() {
        needQuery = new ParamExtensionDef();
        needQuery.setVisible(true);
        needQuery.setNullable(false);
        needQuery.setName("是否查询");
        needQuery.setValue("true");
        needQuery.setType(ParamType.BOOl);

        needImage = new ParamExtensionDef();
        needImage.setVisible(true);
        needImage.setNullable(false);
        needImage.setName("是否截图");
        needImage.setValue("true");
        needImage.setType(ParamType.BOOl);

        needZtImage = new ParamExtensionDef();
        needZtImage.setVisible(true);
        needZtImage.setNullable(false);
        needZtImage.setName("是否专题截图");
        needZtImage.setValue("true");
        needZtImage.setType(ParamType.BOOl);

        // The lists start empty rather than null, so services can be appended without a null
        // check.
        clipService = new ArrayList<>();
        typeService = new ArrayList<>();
    }

    public Boolean needClipImg() {
        // Boolean.valueOf gives true only for "true" in any letter case, so null, empty or other
        // text gives false, and a null flag object also gives false.
        if (needImage != null && Boolean.valueOf(needImage.getValue())) {
            return true;
        }
        return false;
    }

    public Boolean needTypeImg() {
        if (needZtImage != null && Boolean.valueOf(needZtImage.getValue())) {
            return true;
        }
        return false;
    }

    public Boolean needQuery() {
        if (needQuery != null && Boolean.valueOf(needQuery.getValue())) {
            return true;
        }
        return false;
    }
}
