/*
 * Reads InterfaceParam rows from interface_param and adds a lookup of one interface's parameters
 * that carry a given mark code.
 */
package com.garralin.biz.service;

import com.garralin.biz.domain.InterfaceParam;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DataInterfaceParamService extends ConfigService<InterfaceParam> {

    public DataInterfaceParamService() {
        super("interface_param", InterfaceParam.class);
    }

    /**
     * 接口下带有该标记的参数
     */
    public List<InterfaceParam> list(String interfaceId, Integer mark) {
        // When nothing matches, this gives an empty list, not null.
        return list("interface_id = ? and mark = ?", interfaceId, mark);
    }
}
