/*
 * Describes one spatial table: display name, table, geometry and key columns, SRID, and the id of
 * the data center that holds it. @NoArgsConstructor sits beside @Builder because
 * BeanPropertyRowMapper builds each row through a no-argument constructor.
 */
package com.garralin.biz.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据对象:数据中心里的一张空间表
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataObject {
    private String id;
    /**
     * 显示名称
     */
    private String name;
    /**
     * 表名
     */
    private String dataname;
    /**
     * 空间字段
     */
    private String shape;
    private Integer srid;
    /**
     * 主键字段
     */
    private String primarykey;
    /**
     * 所在数据中心id
     */
    private String datasourceid;
}
