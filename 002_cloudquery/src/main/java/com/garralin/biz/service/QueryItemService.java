package com.garralin.biz.service;

import com.garralin.biz.domain.QueryItem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class QueryItemService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 按分析项查询云查询项,不存在时返回null
     */
    public QueryItem selectByAnalyze(String analyze) {
        return jdbcTemplate.query("select * from query_item where \"analyze\" = ?",
                new BeanPropertyRowMapper<>(QueryItem.class), analyze).stream().findFirst().orElse(null);
    }
}
