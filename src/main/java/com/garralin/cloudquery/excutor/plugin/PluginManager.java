/*
 * Turns a plugin class name into a Spring-managed CloudQueryBase, registering the class as a bean
 * the first time it is requested.
 */
package com.garralin.cloudquery.excutor.plugin;

import com.garralin.cloudquery.base.CloudQueryBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 插件管理:按插件类路径取得spring容器中的插件实例,尚未注册的类先注册到容器
 */
@Component
public class PluginManager {
    private static final Logger logger = LoggerFactory.getLogger(PluginManager.class);
    /**
     * Kept static so getInstance needs no PluginManager reference; Spring fills it through the
     * setter below, and a call made before that injection ends in the catch and returns null.
     */
    private static ApplicationContextUtl applicationContextUtl;

    @Autowired
    public void setApplicationContextUtl(ApplicationContextUtl applicationContextUtl) {
        PluginManager.applicationContextUtl = applicationContextUtl;
    }

    /**
     * 插件类未知或加载失败时返回null
     */
    public static synchronized CloudQueryBase getInstance(String plugin) {
        try {
            Class<?> clazz = Class.forName(plugin);
            if (applicationContextUtl.getBeanFactory().getBeanNamesForType(clazz).length == 0) {
                RegisterClass.Register(applicationContextUtl, clazz);
            }
            return (CloudQueryBase) applicationContextUtl.getBean(clazz);
        } catch (Exception ex) {
            logger.error("插件:" + plugin + "加载失败", ex);
            return null;
        }
    }
}
