package com.garralin.biz.service;

import com.garralin.biz.domain.MapService;

import org.springframework.stereotype.Service;

@Service
public class MapServiceService extends ConfigService<MapService> {

    public MapServiceService() {
        super("map_service", MapService.class);
    }

    /**
     * 按id查询地图服务,不存在时返回null
     */
    public MapService find(String id) {
        return first("id = ?", id);
    }
}
