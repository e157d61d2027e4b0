package com.garralin.biz.service;

import com.garralin.biz.domain.DataObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DataObjectService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 按id查询数据对象,不存在时返回null
     */
    public DataObject find(String id) {
        return jdbcTemplate.query("select * from data_object where id = ?",
                new BeanPropertyRowMapper<>(DataObject.class), id).stream().findFirst().orElse(null);
    }
}
