/*
 * Integer codes for the value type of a parameter definition.
 */
package com.garralin.cloudquery.base.param;

public class ParamType {
    public final static int STRING=1;
    public final static int INTEGER=2;
    public final static int DOUBLE=3;
    public final static int BOOl=4;
}
