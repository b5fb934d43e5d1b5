/*
 * Binds the api.keySecret entries into a string map, which stays empty when none are configured.
 */
package cn.belrilia.extend.wcsp.config.properties;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "api")
public class ApiProperties {
    private Map<String,String> keySecret = new HashMap<>();
}
