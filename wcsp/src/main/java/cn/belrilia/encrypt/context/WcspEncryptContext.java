/*
 * Holds the WCSP connection settings, the pool sizing and the light-data key id. The pool reads
 * the sizing once when it is built and reads workDir for each platform it creates, and
 * EncryptUtils reads keyId on every encrypt or decrypt.
 */
package cn.belrilia.encrypt.context;

import lombok.Data;

/**
 * WCSP 加解密平台连接与连接池配置
 */
@Data
public class WcspEncryptContext {

    private String url;

    private String tenantId;

    private String appId;

    private String secret;

    private String workDir;

    private int poolMaxTotal;

    private int poolMaxIdle;

    private int poolMinIdle;

    private long poolMaxWaitMillis;

    private String version;

    /**
     * 轻量数据加解密使用的密钥ID
     */
    private String keyId;
}
