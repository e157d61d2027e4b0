/*
 * Integer storage type codes 0 to 9. They are compile-time constants, so DataSourceFactory can use
 * them as case labels, where only ORACLE and POSTGRESQL are handled.
 */
package com.garralin.cloudquery.database;

public abstract class DatasourceStorge {
    public static final int SQLITE = 0;
    public static final int ORACLE = 1;
    public static final int POSTGRESQL = 2;
    public static final int MYSQL = 3;

    public static final int GUOBIAO = 4;

    public static final int ARCGIS = 5;

    public static final int MBTILES = 6;

    public static final int MONGODB = 7;

    public static final int TDT2 = 8;

    public static final int BDB = 9;
}
