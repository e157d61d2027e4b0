package com.garralin.cloudquery.database;

import com.garralin.biz.domain.DataCenter;
import com.garralin.biz.domain.DataObject;
import com.garralin.cloudquery.util.ObjectReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Implementations are picked per storage type by DataSourceFactory.getDatasourceDao.
 */
public interface IDatasource {
    // 检查数据源有效性
    boolean checkConnectionString(DataCenter ds);

    boolean startConnectionPool(DataCenter ds);

    void destroyConnectionPool();

    JdbcTemplate getDaoObject(DataCenter ds);

    // 获取数据集和数据表
    List<DataObject> getDataInfos(DataCenter ds);

    DataObject getDataInfo(DataCenter ds, String name);

    List<LinkedHashMap<String, String>> query(String name, DataCenter ds, DataObject data, LinkedHashMap<String, String> fields, String resultAreaField, String resultWktField, String wkt80,
                                              String wkt2000, Double area, ObjectReference ref);

    /**
     * Has no WKT result field but a filter after the area, so the argument types decide whether
     * this overload or the previous one runs.
     */
    List<LinkedHashMap<String, String>> query(String name,DataCenter ds, DataObject data, LinkedHashMap<String, String> fields, String resultAreaField, String wkt80, String wkt2000,
                                              Double area, String filter, ObjectReference ref);

    List<LinkedHashMap<String, String>> query(String name,DataCenter ds, DataObject data, LinkedHashMap<String, String> fields, String wkt80,
                                              String wkt2000, Double area, ObjectReference ref);

    /**
     * With null literals as the eighth and ninth arguments, this and the first two overloads all
     * apply and none is more specific, so the call will not compile unless the nulls are cast.
     */
    List<LinkedHashMap<String, String>> query(String name,DataCenter ds, DataObject data, LinkedHashMap<String, String> fields, String resultAreaField, String tbWktField, String wkt80,
                                              String wkt2000, String filter, ObjectReference ref);

    Map<String, Object> queryWkt(DataCenter ds, DataObject data, String primaryKeyField, String primaryKeyValue, ObjectReference ref);
}
