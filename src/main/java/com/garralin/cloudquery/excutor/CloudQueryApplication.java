/*
 * Starts the Spring context and lets its runners execute. SpringApplication.exit then closes the
 * context and returns the code from ExitCodeGenerator beans such as CloudQueryRunner, which
 * becomes the process exit status.
 */
package com.garralin.cloudquery.excutor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 云查询程序:启动时初始化线程池、截图服务及mongo缓存,命令行给出--param时执行一次云查询任务
 */
@SpringBootApplication(scanBasePackages = "com.garralin")
public class CloudQueryApplication {

    public static void main(String[] args) {
        System.exit(SpringApplication.exit(SpringApplication.run(CloudQueryApplication.class, args)));
    }
}
