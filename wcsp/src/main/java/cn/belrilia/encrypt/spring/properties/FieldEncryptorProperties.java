/*
 * Binds the settings under the mybatis-encryptor prefix: WCSP connection and pool values, a
 * RocksDB switch with its data dir, and a list of versioned password groups. Spring Boot's relaxed
 * binding maps kebab-case keys such as wcsp-pool-max-total or group-configs onto these fields.
 */
package cn.belrilia.encrypt.spring.properties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 字段加密配置
 */
@Data
@ConfigurationProperties(prefix = "mybatis-encryptor")
public class FieldEncryptorProperties {

    private String wcspUrl;

    private String wcspTenantId;

    private String wcspAppId;

    private String wcspSecret;

    private String wcspWorkDir;

    /**
     * These pool defaults (8 total, 8 idle, 0 min idle, 5000 ms wait) apply when a key is not set.
     */
    private int wcspPoolMaxTotal = 8;

    private int wcspPoolMaxIdle = 8;

    private int wcspPoolMinIdle = 0;

    private long wcspPoolMaxWaitMillis = 5000;

    private String wcspVersion;

    private String wcspKeyId;

    private RocksDB rocksDB = new RocksDB();

    /**
     * 分组配置（按版本）
     */
    private List<GroupConfig> groupConfigs = new ArrayList<>();

    /**
     * 获取版本号最大的分组配置
     */
    public GroupConfig getMaxVersionGroupConfig() {
        // Picks the group with the highest version; for versions 1, 3, 2 it returns the group with
        // version 3. On a tie, Stream.max keeps the first group listed, and an empty list throws.
        return groupConfigs.stream().max(Comparator.comparingInt(GroupConfig::getVersion))
                .orElseThrow(() -> new IllegalStateException("未配置 mybatis-encryptor.group-configs"));
    }

    @Data
    public static class RocksDB {
        private boolean enabled;
        private String dataDir;
    }

    @Data
    public static class GroupConfig {
        private int version;
        private String password;
    }
}
