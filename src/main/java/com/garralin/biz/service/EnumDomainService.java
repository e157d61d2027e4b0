/*
 * Reads dictionary entries from enum_domain and lists a whole dictionary.
 */
package com.garralin.biz.service;

import com.garralin.biz.domain.EnumDomain;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class EnumDomainService extends ConfigService<EnumDomain> {

    public EnumDomainService() {
        super("enum_domain", EnumDomain.class);
    }

    /**
     * 字典的全部编码及名称
     */
    public List<EnumDomain> list(String dicId) {
        // The order by rides inside the condition text, which ConfigService appends as it stands,
        // so the entries come back sorted by code.
        return list("dic_id = ? order by code", dicId);
    }
}
