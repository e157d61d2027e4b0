/*
 * Wraps the injected Spring application context so plugin code can reach its bean factory and
 * register beans at runtime. It also looks beans up by type or by name; any lookup failure is
 * logged and turned into a null return instead of an exception.
 */
package com.garralin.cloudquery.excutor.plugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApplicationContextUtl {

    private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private ApplicationContext applicationContext;

    public DefaultListableBeanFactory getBeanFactory(  ) {
        // Assumes the injected context is configurable; any other kind makes this cast throw
        // ClassCastException.
        ConfigurableApplicationContext context = (ConfigurableApplicationContext) applicationContext;
        return (DefaultListableBeanFactory) context.getBeanFactory();
    }

    public <T> T getBean(Class<T> clazz){
        try {
            return applicationContext.getBean(clazz);
        }catch (Exception ex){
            // Covers missing or ambiguous beans alike, so callers must null-check the result.
            logger.error("", ex);
            return null;
        }
    }

    public <T> T getBean(String name){
        try {
            // Unchecked cast, so a wrong T fails only where the caller uses the result.
            return (T) applicationContext.getBean(name);
        }catch (Exception ex){
            logger.error("", ex);
            return null;
        }
    }
}
