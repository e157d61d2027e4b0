/*
 * Reads correction regions from region_correct and finds one near a given point.
 */
package com.garralin.biz.service;

import com.garralin.biz.domain.RegionCorrect;

import org.springframework.stereotype.Service;

@Service
public class RegionService extends ConfigService<RegionCorrect> {

    public RegionService() {
        super("region_correct", RegionCorrect.class);
    }

    /**
     * 点周边0.001度缓冲区所在的纠偏区域,没有时返回null
     */
    public RegionCorrect queryRegionByGeomWithBuffer(Double lon, Double lat) {
        // lon binds as x and lat as y. Any region touching the 0.001 buffer matches, and among
        // several matches the first one returned wins.
        return first("st_intersects(geom, st_buffer(st_setsrid(st_point(?, ?), 4490), 0.001))", lon, lat);
    }
}
