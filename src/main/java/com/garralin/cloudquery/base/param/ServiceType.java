/*
 * Integer codes one through four identifying service kinds such as WMS.
 */
package com.garralin.cloudquery.base.param;

public class ServiceType
{
    public static final int WMTS=1;
    public static final int VMAP=2;
    public static final int WMS=3;
    public static final int LABEL=4;
}
