/*
 * Adds a class to the running Spring container as a new bean definition, using the bean factory
 * obtained from ApplicationContextUtl.
 */
package com.garralin.cloudquery.excutor.plugin;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class RegisterClass {

    /**
     * 将Class注册加载到spring容器
     * @param clazz 加载类
     */

    public static void Register(ApplicationContextUtl applicationContextUtl, Class<?> clazz) throws Exception{
        try {
            DefaultListableBeanFactory beanFactory = applicationContextUtl.getBeanFactory();

            // The raw definition takes default singleton scope.
            BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(clazz);
            // The bean name is the simple class name, so classes sharing a simple name in
            // different packages map to the same name.
            beanFactory.registerBeanDefinition(clazz.getSimpleName(),beanDefinitionBuilder.getRawBeanDefinition());

        }catch (Exception ex){
            // Any failure, including the cast inside getBeanFactory, surfaces as a plain Exception
            // carrying only the original message.
            throw new Exception("注册插件失败，" + ex.getMessage());
        }
    }
}
