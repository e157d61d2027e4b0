/*
 * Reads MapService rows from the map_service table through the inherited find.
 */
package com.garralin.biz.service;

import com.garralin.biz.domain.MapService;

import org.springframework.stereotype.Service;

@Service
public class MapServiceService extends ConfigService<MapService> {

    public MapServiceService() {
        super("map_service", MapService.class);
    }
}
