/*
 * Starts the Spring Boot application with Dubbo services and scheduled tasks turned on; main
 * simply hands its arguments to SpringApplication.run.
 */
package cn.belrilia.extend.wcsp;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * WCSP加解密测试
 */
@SpringBootApplication
@EnableDubbo
@EnableScheduling
public class BelriliaWcspApplication {

    public static void main(String[] args) {
        SpringApplication.run(BelriliaWcspApplication.class, args);
    }

}
