/*
 * Gives every configuration-table service one query path. list selects all columns of the
 * subclass's table under a caller's condition, with arguments bound to its ? placeholders, and
 * find and first reduce that to the first row or null.
 */
package com.garralin.biz.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 配置库中一张表的查询,每行映射为一个领域对象
 */
public abstract class ConfigService<T> {
    @Autowired
    JdbcTemplate jdbcTemplate;
    private final String table;
    private final Class<T> type;

    protected ConfigService(String table, Class<T> type) {
        this.table = table;
        this.type = type;
    }

    /**
     * 满足条件的行
     */
    protected List<T> list(String where, Object... args) {
        // The condition is appended after where as it stands, so it may also carry an order by.
        // BeanPropertyRowMapper maps columns such as interface_id to properties such as
        // interfaceId.
        return jdbcTemplate.query("select * from " + table + " where " + where, new BeanPropertyRowMapper<>(type), args);
    }

    /**
     * 按id查询一行,不存在时返回null
     */
    public T find(String id) {
        return first("id = ?", id);
    }

    /**
     * 满足条件的第一行,没有时返回null
     */
    protected T first(String where, Object... args) {
        return list(where, args).stream().findFirst().orElse(null);
    }
}
