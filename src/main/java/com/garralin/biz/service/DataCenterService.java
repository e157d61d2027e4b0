/*
 * Reads DataCenter rows from the data_center table; lookup by id comes from the inherited find.
 */
package com.garralin.biz.service;

import com.garralin.biz.domain.DataCenter;

import org.springframework.stereotype.Service;

@Service
public class DataCenterService extends ConfigService<DataCenter> {

    public DataCenterService() {
        super("data_center", DataCenter.class);
    }
}
