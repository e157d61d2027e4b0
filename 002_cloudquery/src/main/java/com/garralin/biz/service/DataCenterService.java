package com.garralin.biz.service;

import com.garralin.biz.domain.DataCenter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DataCenterService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 按id查询数据中心,不存在时返回null
     */
    public DataCenter find(String id) {
        return jdbcTemplate.query("select * from data_center where id = ?",
                new BeanPropertyRowMapper<>(DataCenter.class), id).stream().findFirst().orElse(null);
    }
}
