/*
 * Creates SM4 encryption keys on the WCSP platform and returns their key ids. Each call borrows a
 * CryptoServicePlatform from the pool, initialises a KMService on it, and creates the key with the
 * given alias and description under a no-update strategy. The platform goes back to the pool in
 * finally, marked unhealthy if anything failed.
 */
package cn.belrilia.extend.wcsp.service;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.westone.wcspsdk.baseservice.km.KMService;
import cn.com.westone.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * WCSP加密服务类
 *
 * <p>该服务类封装了与WCSP加密平台交互的密钥创建功能。</p>
 */
@Slf4j
@Service
public class WcspEncryptionService {

    /**
     * WCSP加密平台对象池
     * <p>用于管理CryptoServicePlatform实例的对象池。</p>
     */
    @Autowired(required = false)
    private WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool;

    /**
     * 通过别名和描述创建新的SM4密钥
     *
     * @param alias 密钥别名
     * @param description 密钥描述
     * @return 新密钥的KeyId
     */
    public String getKeyId(String alias,String description) {
        CryptoServicePlatform platform = null;
        // Tells the pool whether the returned platform can be reused; it is set false on any
        // exception below.
        boolean isHealthy = true;
        try {
            platform = wcspCryptoServicePlatformPool.borrowObject();
            KMService service = KMService.getInstance(platform);
            service.init();

            // 创建SM4密钥
            try (KMSecretKey secretKey = service.createSecretKey(
                    "SM4",
                    "ENC",
                    alias, // 密钥别名
                    description, // 密钥描述
                    new KeyNoUpdateStrategySpec.Builder().build()
            )) {
                // The key id is read inside try-with-resources, so the key object is closed before
                // the value is returned and the platform goes back to the pool.
                String keyId = secretKey.keyId();
                log.info("成功创建SM4密钥，KeyId: {}", keyId);
                return keyId;
            }
        } catch (Exception e) {
            isHealthy = false;
            log.error("创建密钥失败", e);
            // Every failure, from borrowing to key creation, is rethrown unchecked with the
            // original as its cause.
            throw new RuntimeException("Failed to create encryption key", e);
        } finally {
            // The platform is returned only when the borrow succeeded; a failed borrow leaves
            // nothing to give back.
            if (Objects.nonNull(platform)) {
                wcspCryptoServicePlatformPool.returnObject(platform,isHealthy);
            }
        }
    }
}
