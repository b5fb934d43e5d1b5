/*
 * Starts a Spring Boot application with Dubbo and scheduled tasks enabled, scanning components in
 * this package and below.
 */
package cn.belrilia.extend.wcsp;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableDubbo
@EnableScheduling
@SpringBootApplication
public class BelriliaSpringBootWcspApplication {

    public static void main(String[] args) {
        // Command-line arguments become Spring properties, so they can override configuration
        // values.
        SpringApplication.run(BelriliaSpringBootWcspApplication.class, args);
    }

}
