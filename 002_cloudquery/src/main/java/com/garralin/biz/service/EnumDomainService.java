package com.garralin.biz.service;

import com.garralin.biz.domain.EnumDomain;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class EnumDomainService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 字典的全部编码及名称
     */
    public List<EnumDomain> list(String dicId) {
        return jdbcTemplate.query("select * from enum_domain where dic_id = ? order by code",
                new BeanPropertyRowMapper<>(EnumDomain.class), dicId);
    }
}
