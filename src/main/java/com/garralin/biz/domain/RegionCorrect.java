package com.garralin.biz.domain;

import lombok.Data;

/**
 * 纠偏区域:区域范围及西安80到CGCS2000的六参数仿射
 * x2000 = a*x80 + b*y80 + c, y2000 = d*x80 + e*y80 + f
 */
@Data
public class RegionCorrect {
    private String id;
    private String name;
    private Double a;
    private Double b;
    private Double c;
    private Double d;
    private Double e;
    private Double f;
}
