/*
 * Reads DataObject rows from the data_object table through ConfigService's find.
 */
package com.garralin.biz.service;

import com.garralin.biz.domain.DataObject;

import org.springframework.stereotype.Service;

@Service
public class DataObjectService extends ConfigService<DataObject> {

    public DataObjectService() {
        super("data_object", DataObject.class);
    }
}
