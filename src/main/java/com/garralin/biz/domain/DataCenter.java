/*
 * Holds one analysis database's connection settings as read from data_center; Lombok @Data
 * supplies the getters, setters, equals, hashCode and toString.
 */
package com.garralin.biz.domain;

import lombok.Data;

/**
 * 数据中心:分析数据所在的数据库
 */
@Data
public class DataCenter {
    private String id;
    private String name;
    /**
     * 存储类型,见DatasourceStorge:1 Oracle,2 PostgreSQL
     */
    private Integer type;
    private String host;
    private String port;
    /**
     * 数据库名(Oracle为服务名)
     */
    private String sid;
    private String user;
    private String pwd;
}
