package com.garralin.biz.service;

import com.garralin.biz.domain.MapService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class MapServiceService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 按id查询地图服务,不存在时返回null
     */
    public MapService find(String id) {
        return jdbcTemplate.query("select * from map_service where id = ?",
                new BeanPropertyRowMapper<>(MapService.class), id).stream().findFirst().orElse(null);
    }
}
