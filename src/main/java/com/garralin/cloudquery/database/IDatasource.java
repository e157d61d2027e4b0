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

    List<LinkedHashMap<String, String>> query(String itemType, DataCenter ds, DataObject table, LinkedHashMap<String, String> fields, String srid, String filter, String sort,
                                              String ref, Double maxcount, ObjectReference bbox);

    /**
     * Same as the previous overload with ref and maxcount swapped, so the argument types decide
     * which one runs.
     */
    List<LinkedHashMap<String, String>> query(String itemType,DataCenter ds, DataObject table, LinkedHashMap<String, String> fields, String srid, String filter, String sort,
                                              Double maxcount, String ref, ObjectReference bbox);

    List<LinkedHashMap<String, String>> query(String itemType,DataCenter ds, DataObject table, LinkedHashMap<String, String> fields, String filter,
                                              String sort, Double maxcount, ObjectReference bbox);

    /**
     * With null literals in the ref and maxcount/extra positions, this and the two overloads above
     * all apply and none is more specific, so the call will not compile unless the nulls are cast.
     */
    List<LinkedHashMap<String, String>> query(String itemType,DataCenter ds, DataObject table, LinkedHashMap<String, String> fields, String srid, String filter, String sort,
                                              String ref, String extra, ObjectReference bbox);

    Map<String, Object> queryWkt(DataCenter ds, DataObject table, String filter, String srid, ObjectReference wkt);
}
