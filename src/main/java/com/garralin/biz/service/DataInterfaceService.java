/*
 * Reads DataInterface rows from the data_interface table, looked up by id through the inherited
 * find.
 */
package com.garralin.biz.service;

import com.garralin.biz.domain.DataInterface;

import org.springframework.stereotype.Service;

@Service
public class DataInterfaceService extends ConfigService<DataInterface> {

    public DataInterfaceService() {
        super("data_interface", DataInterface.class);
    }
}
