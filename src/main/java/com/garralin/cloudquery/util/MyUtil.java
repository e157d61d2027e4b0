/*
 * Small static helpers for checking text and closing resources.
 */
package com.garralin.cloudquery.util;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyUtil {
    private static final Logger logger = LoggerFactory.getLogger(MyUtil.class);

    public static boolean isNotEmpty(String s) {
        // Whitespace-only text counts as empty, so " " gives false, as does null.
        return s != null && s.trim().length() > 0;
    }

    /**
     * 关闭资源,null时不做处理,异常只记录日志
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ex) {
            logger.error("关闭资源失败", ex);
        }
    }
}
