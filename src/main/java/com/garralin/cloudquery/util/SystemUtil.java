/*
 * Finds the directory holding the running jar or classes folder through Spring Boot's
 * ApplicationHome, and cuts the path back to the parent of cloudquery-util when the path contains
 * that name.
 */
package com.garralin.cloudquery.util;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.system.ApplicationHome;

public class SystemUtil {
    /**
     * 获取 Jar 所在目录
     *
     * @return
     */
    public static String getRootPath(){
        ApplicationHome applicationHome = new ApplicationHome(SystemUtil.class);
        File jarFile = applicationHome.getSource();
        String filePath = jarFile.getParentFile().toString();
        if (StringUtils.isNotBlank(filePath) && filePath.contains("cloudquery-util")) {
            // The cut is made at the first occurrence: /opt/app/cloudquery-util/target becomes
            // /opt/app/, and getAbsolutePath then drops the trailing slash.
            filePath = filePath.substring(0, filePath.indexOf("cloudquery-util"));
            File file = new File(filePath);
            filePath = file.getAbsolutePath();
        }
        return filePath;
    }
}
