/*
 * Binds one analysis item to the plugin class that handles it and to that plugin's JSON
 * parameters, with a name and a time.
 */
package com.garralin.biz.domain;

import lombok.Data;

/**
 * 云查询项:分析项对应的插件及其参数
 */
@Data
public class QueryItem {
    private String id;
    /**
     * 分析项,即analyzetype中以"、"分隔的一项
     */
    private String analyze;
    private String name;
    private String time;
    /**
     * 插件类路径
     */
    private String plugin;
    /**
     * 插件参数json,含paramType
     */
    private String param;
}
