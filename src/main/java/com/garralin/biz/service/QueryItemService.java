/*
 * Reads QueryItem rows from query_item and finds the row for one analysis item.
 */
package com.garralin.biz.service;

import com.garralin.biz.domain.QueryItem;

import org.springframework.stereotype.Service;

@Service
public class QueryItemService extends ConfigService<QueryItem> {

    public QueryItemService() {
        super("query_item", QueryItem.class);
    }

    /**
     * 按分析项查询云查询项,不存在时返回null
     */
    public QueryItem selectByAnalyze(String analyze) {
        // The column name is double-quoted so SQL reads it as an identifier and not as the ANALYZE
        // keyword. If several rows match, the first one returned wins.
        return first("\"analyze\" = ?", analyze);
    }
}
