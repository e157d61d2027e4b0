/*
 * Contract for querying and clipping by a geometry reference, then saving both results with save.
 */
package com.garralin.cloudquery.base;

import com.garralin.cloudquery.CloudQueryResult;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.SqlliteConnTool;

public interface ICloudQuery {
    CloudQueryResult query(ObjectReference geom);

    CloudQueryResult clipImg(ObjectReference geom);

    /**
     * Takes the query and clip results separately and returns a success flag.
     */
    boolean save(SqlliteConnTool tool, CloudQueryResult queryResult, CloudQueryResult clipResult);
}
