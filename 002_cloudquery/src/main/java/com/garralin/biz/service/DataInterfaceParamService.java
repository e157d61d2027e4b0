package com.garralin.biz.service;

import com.garralin.biz.domain.InterfaceParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DataInterfaceParamService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 按id查询接口参数,不存在时返回null
     */
    public InterfaceParam find(String id) {
        return jdbcTemplate.query("select * from interface_param where id = ?",
                new BeanPropertyRowMapper<>(InterfaceParam.class), id).stream().findFirst().orElse(null);
    }

    /**
     * 接口下带有该标记的参数
     */
    public List<InterfaceParam> list(String interfaceId, Integer mark) {
        return jdbcTemplate.query("select * from interface_param where interface_id = ? and mark = ?",
                new BeanPropertyRowMapper<>(InterfaceParam.class), interfaceId, mark);
    }
}
