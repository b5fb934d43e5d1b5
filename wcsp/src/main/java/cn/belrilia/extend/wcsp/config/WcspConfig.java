/*
 * Builds the encryption platform beans: a crypto pool filled from the field-encryptor properties,
 * an optional RocksDB config, a request filter given the api key map, and a startup runner that
 * creates the sysdataencrypt index when it is missing. Building the pool bean also initializes the
 * static EncryptUtils, so any code that calls EncryptUtils directly depends on this bean having
 * been created first. Mappers in the dao and esmapper packages are scanned here.
 */
package cn.belrilia.extend.wcsp.config;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.spring.properties.RocksDBConfig;
import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.extend.wcsp.config.properties.ApiProperties;
import cn.belrilia.extend.wcsp.esmapper.SysDataEncryptDocumentMapper;
import cn.belrilia.extend.wcsp.filter.WcspSecurityFilter;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.dromara.easyes.spring.annotation.EsMapperScan;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@AllArgsConstructor
@Configuration
@EnableConfigurationProperties({FieldEncryptorProperties.class, ApiProperties.class})
@MapperScan("cn.belrilia.extend.wcsp.dao")
@EsMapperScan("cn.belrilia.extend.wcsp.esmapper")
@Slf4j
public class WcspConfig {

    private final ApiProperties apiProperties;

    private final FieldEncryptorProperties fieldEncryptionProperties;

    /**
     * 以下配置信息来自申请的 加解密平台 AccessKey /AppId/AppSecret
     */
    @Bean(destroyMethod = "close")
    public WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool() {
        log.info("初始化 WcspEncryptUtils 配置");
        // Every pool and connection setting is copied one to one from the properties; nothing is
        // checked or defaulted at this point.
        WcspEncryptContext context = new WcspEncryptContext();
        context.setUrl(fieldEncryptionProperties.getWcspUrl());
        context.setTenantId(fieldEncryptionProperties.getWcspTenantId());
        context.setAppId(fieldEncryptionProperties.getWcspAppId());
        context.setSecret(fieldEncryptionProperties.getWcspSecret());
        context.setWorkDir(fieldEncryptionProperties.getWcspWorkDir());
        context.setPoolMaxTotal(fieldEncryptionProperties.getWcspPoolMaxTotal());
        context.setPoolMaxIdle(fieldEncryptionProperties.getWcspPoolMaxIdle());
        context.setPoolMinIdle(fieldEncryptionProperties.getWcspPoolMinIdle());
        context.setPoolMaxWaitMillis(fieldEncryptionProperties.getWcspPoolMaxWaitMillis());
        context.setVersion(fieldEncryptionProperties.getWcspVersion());
        context.setKeyId(fieldEncryptionProperties.getWcspKeyId());
        // EncryptUtils is handed this same pool instance, so static encryption calls and the
        // Spring bean share one pool, and the close that Spring calls at shutdown acts on that
        // shared instance.
        WcspCryptoServicePlatformPool pool = new WcspCryptoServicePlatformPool(context);
        // 使用连接池初始化加解密工具
        EncryptUtils.wcspInitialize(pool);
        return pool; // 必须将pool返回给 Spring 容器
    }

    /**
     * 创建 RocksDBConfig Bean
     * mybatis-encryptor.rocksDB.enabled=true
     *
     * @return RocksDBConfig
     */
    @Bean
    @ConditionalOnProperty(value = "mybatis-encryptor.rocksDB.enabled", havingValue = "true")
    public RocksDBConfig rocksDBConfig() {
        log.info("创建 RocksDBConfig Bean");
        // Created only when mybatis-encryptor.rocksDB.enabled is exactly true; getRocksDB() must
        // then return a non-null value or bean creation fails.
        return new RocksDBConfig(this.fieldEncryptionProperties.getRocksDB().getDataDir());
    }

    /**
     * 请求签名校验过滤器
     */
    @Bean
    public WcspSecurityFilter wcspSecurityFilter() {
        // The filter receives the whole keySecret map from the api properties, which is an empty
        // map when no entries are configured.
        return new WcspSecurityFilter(apiProperties.getKeySecret());
    }

    /**
     * 启动时按实体映射创建缺失的 sysdataencrypt 索引（加密与迁移任务按 originalData 精确查询和排序）
     */
    @Bean
    public ApplicationRunner sysDataEncryptIndexInitializer(SysDataEncryptDocumentMapper sysDataEncryptDocumentMapper) {
        return args -> {
            // Runs once after the context starts; createIndex is skipped when sysdataencrypt
            // already exists, so a restart leaves an existing index untouched.
            if (!sysDataEncryptDocumentMapper.existsIndex("sysdataencrypt")) {
                sysDataEncryptDocumentMapper.createIndex();
            }
        };
    }

}
