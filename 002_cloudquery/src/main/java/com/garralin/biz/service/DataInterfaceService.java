package com.garralin.biz.service;

import com.garralin.biz.domain.DataInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DataInterfaceService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 按id查询数据接口,不存在时返回null
     */
    public DataInterface find(String id) {
        return jdbcTemplate.query("select * from data_interface where id = ?",
                new BeanPropertyRowMapper<>(DataInterface.class), id).stream().findFirst().orElse(null);
    }
}
