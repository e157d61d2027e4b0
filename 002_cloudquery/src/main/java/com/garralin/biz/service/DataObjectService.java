package com.garralin.biz.service;

import com.garralin.biz.domain.DataObject;

import org.springframework.stereotype.Service;

@Service
public class DataObjectService extends ConfigService<DataObject> {

    public DataObjectService() {
        super("data_object", DataObject.class);
    }

    /**
     * 按id查询数据对象,不存在时返回null
     */
    public DataObject find(String id) {
        return first("id = ?", id);
    }
}
