package com.garralin.biz.service;

import com.garralin.biz.domain.DataCenter;

import org.springframework.stereotype.Service;

@Service
public class DataCenterService extends ConfigService<DataCenter> {

    public DataCenterService() {
        super("data_center", DataCenter.class);
    }

    /**
     * 按id查询数据中心,不存在时返回null
     */
    public DataCenter find(String id) {
        return first("id = ?", id);
    }
}
