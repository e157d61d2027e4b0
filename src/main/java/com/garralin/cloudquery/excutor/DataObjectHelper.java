/*
 * Resolves one record of a configured data object to its geometry in two coordinate frames plus
 * its area. getByUnique first checks the data object's configuration: primary key, shape field,
 * SRID 4490 or 4610, and data source. It then makes sure the data source connects and starts its
 * pool, and asks the datasource for the record's WKT and area by primary key. The centre of the
 * geometry's envelope selects a region's correction parameters, and the region-correct service
 * transforms the WKT in a direction chosen by the source SRID. On failure it returns null and
 * leaves a reason in the ObjectReference.
 */
package com.garralin.cloudquery.excutor;

import cn.hutool.core.lang.Tuple;

import com.garralin.biz.domain.DataCenter;
import com.garralin.biz.domain.DataObject;
import com.garralin.biz.domain.RegionCorrect;
import com.garralin.biz.service.DataCenterService;
import com.garralin.biz.service.DataObjectService;
import com.garralin.biz.service.RegionCorrectService;
import com.garralin.biz.service.RegionService;
import com.garralin.cloudquery.database.DataSourceFactory;
import com.garralin.cloudquery.database.IDatasource;
import com.garralin.cloudquery.util.ObjectReference;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataObjectHelper {
    private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    DataObjectService dataObjectService;
    @Autowired
    DataCenterService dataCenterService;
    @Autowired
    DataSourceFactory dataSourceFactory;
    @Autowired
    RegionCorrectService regionCorrectService;
    @Autowired
    RegionService regionService;

    /**
     * Returns (SRID 4490 WKT, SRID 4610 WKT, area in mu); whichever frame the source uses is
     * passed through and the other is computed. If ref is null a local one is created, so the
     * caller cannot read the failure message.
     */
    public Tuple getByUnique(String dataId, String unique, ObjectReference ref) {
        if (ref == null) {
            ref = new ObjectReference();
        }
        DataObject dataObject = dataObjectService.find(dataId);
        if (dataObject == null) {
            ref.setMsg("数据:" + dataId + "不存在");
            return null;
        }

        if (StringUtils.isBlank(dataObject.getPrimarykey())) {
            ref.setMsg("数据:" + dataId + "未设置主键");
            return null;
        }
        if (StringUtils.isBlank(dataObject.getShape())) {
            ref.setMsg("数据:" + dataId + "未设置空间字段");
            return null;
        }
        // Only these two SRIDs pass, and a null SRID also fails here; the switch below relies on
        // this check.
        if (dataObject.getSrid() == null || (!dataObject.getSrid().equals(4490) && !dataObject.getSrid().equals(4610))) {
            ref.setMsg("数据:" + dataId + "未设置空间参考");
            return null;
        }

        if (StringUtils.isBlank(dataObject.getDatasourceid())) {
            ref.setMsg("数据:" + dataId + " datasourceid is null");
            return null;
        }
        DataCenter dataCenter = dataCenterService.find(dataObject.getDatasourceid());
        if (dataCenter == null) {
            ref.setMsg("数据:" + dataId + " datasourceid object is null");
            return null;
        }
        // The connection is tried before the pool is started and the DAO is fetched, so an
        // unreachable data center stops here with its own message.
        if (!dataSourceFactory.checkValid(dataCenter)) {
            ref.setMsg("数据:" + dataId + " datasourceid object tryconnect faild");
            return null;
        }
        dataSourceFactory.startConnectionPool(dataCenter);
        IDatasource ds = dataSourceFactory.getDatasourceDao(dataCenter);
        if (ds == null) {
            ref.setMsg("数据:" + dataId + " datasourceid object get connect faild");
            return null;
        }

        // queryWkt may write its own failure reason into ref; the else branch below keeps that
        // reason and only fills in a generic one when ref is still blank.
        Map<String, Object> mapWktArea = ds.queryWkt(dataCenter, dataObject, dataObject.getPrimarykey(), unique, ref);
        String wkt = "";
        if (mapWktArea != null) {
            try {
                // A missing "wkt" or "area" entry makes toString throw, and the catch below
                // reports it as a correction failure.
                wkt = mapWktArea.get("wkt").toString();
                // 平方米换算为亩
                Double area = Double.parseDouble(mapWktArea.get("area").toString()) / 666.67;
                WKTReader wktReader = new WKTReader();
                Geometry geometry = wktReader.read(wkt);
                Envelope env = geometry.getEnvelopeInternal();
                // The bounding-box centre is used, not the true centroid; an envelope spanning x
                // 100 to 102 gives lon 101.
                Double lon = env.getMinX() + env.getWidth() / 2d;
                Double lat = env.getMinY() + env.getHeight() / 2d;
                RegionCorrect regionCorrect = regionService.queryRegionByGeomWithBuffer(lon, lat);

                if (regionCorrect == null) {
                    ref.setMsg("数据:" + dataId + " unique:" + unique + "未获取到纠偏参数");
                    return null;
                }
                switch (dataObject.getSrid()) {
                    case 4490:
                        String xian80Wkt = regionCorrectService.affinePolygonWktRByWkt(regionCorrect, wkt);
                        return new Tuple(wkt, xian80Wkt, area);
                    case 4610:
                        String cgcs2000Wkt = regionCorrectService.affinePolygonWktByWkt(regionCorrect, wkt);
                        return new Tuple(cgcs2000Wkt, wkt, area);
                    default:
                        return null;
                }
            } catch (Exception ex) {
                ref.setMsg("数据:" + dataId + " unique:" + unique + "纠偏失败");
                logger.error("纠偏失败,wkt:" + wkt, ex);
            }
        } else {
            if (StringUtils.isBlank(ref.getMsg())) {
                ref.setMsg("data:" + dataId + " unique :" + unique + " wkt is null");
            }
        }
        return null;
    }
}
