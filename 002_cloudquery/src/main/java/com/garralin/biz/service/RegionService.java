package com.garralin.biz.service;

import com.garralin.biz.domain.RegionCorrect;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class RegionService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 点周边0.001度缓冲区所在的纠偏区域,没有时返回null
     */
    public RegionCorrect queryRegionByGeomWithBuffer(Double lon, Double lat) {
        return jdbcTemplate.query("select id, name, a, b, c, d, e, f from region_correct"
                        + " where st_intersects(geom, st_buffer(st_setsrid(st_point(?, ?), 4490), 0.001)) limit 1",
                new BeanPropertyRowMapper<>(RegionCorrect.class), lon, lat).stream().findFirst().orElse(null);
    }
}
