/*
 * Picks the IDatasource implementation for a DataCenter by its integer type code and forwards
 * validity checks and pool startup to it. Only the Oracle and PostgreSQL codes resolve; any other
 * type ends in a RuntimeException.
 */
package com.garralin.cloudquery.database;

import com.garralin.biz.domain.DataCenter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSourceFactory {
    @Autowired
    private DatasourcePostgresql postgresql;
    @Autowired
    private DatasourceOracle oracle;

    public boolean checkValid(DataCenter ds) {
        IDatasource dt = getDatasourceDao(ds);
        return dt.checkConnectionString(ds);
    }

    public boolean startConnectionPool(DataCenter ds) {
        IDatasource dt = getDatasourceDao(ds);
        return dt.startConnectionPool(ds);
    }

    public IDatasource getDatasourceDao(DataCenter ds) {
        // Each case returns directly, so no break is needed; a code such as MYSQL (3) matches
        // neither case and falls through to the throw.
        switch (ds.getType()) {
            case DatasourceStorge.ORACLE:
                return oracle;
            case DatasourceStorge.POSTGRESQL:
                return postgresql;
        }
        throw new RuntimeException("不支持的数据源存储");
    }
}
