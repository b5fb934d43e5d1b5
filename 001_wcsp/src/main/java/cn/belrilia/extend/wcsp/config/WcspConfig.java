package cn.belrilia.extend.wcsp.config;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.spring.properties.RocksDBConfig;
import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.extend.wcsp.config.properties.ApiProperties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
@Slf4j
@EnableConfigurationProperties({FieldEncryptorProperties.class, ApiProperties.class})
public class WcspConfig {

    private final ApiProperties apiProperties;
    private final FieldEncryptorProperties fieldEncryptionProperties;

    /**
     * 注册 WcspEncryptUtils 并进行初始化
     */
    @Bean(destroyMethod = "close")
    public WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool() {
        log.info("初始化 WcspEncryptUtils 配置");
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
        WcspCryptoServicePlatformPool pool = new WcspCryptoServicePlatformPool(context);
        EncryptUtils.wcspInitialize(pool);
        return pool;
    }

    @Bean
    @ConditionalOnProperty(value = "mybatis-encryptor.rocksDB.enabled", havingValue = "true")
    public RocksDBConfig rocksDBConfig() {
        log.info("创建 RocksDBConfig Bean");
        return new RocksDBConfig(fieldEncryptionProperties.getRocksDB().getDataDir());
    }

}
