/*
 * Wraps System.currentTimeMillis so callers read the clock through one method.
 */
package com.garralin.cloudquery.util;

public class TimeService {
    /**
     * 当前时间(毫秒)
     */
    public static long getTime() {
        return System.currentTimeMillis();
    }
}
