/*
 * Static entry point for field encryption: WCSP light-data encrypt and decrypt through a shared
 * platform pool, and local SM4 that uses a password as its key. wcspInitialize must be given a
 * pool before either WCSP method is called. callWcsp borrows a platform, runs the call with the
 * context's keyId, and returns the platform afterwards, marking it unhealthy if the call failed.
 */
package cn.belrilia.encrypt.utils;

import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.baseservice.lightdata.LightDataService;
import cn.hutool.crypto.SmUtil;

import java.nio.charset.StandardCharsets;

/**
 * 加解密工具
 */
public class EncryptUtils {

    /**
     * Shared by every caller, and null until wcspInitialize has run.
     */
    private static WcspCryptoServicePlatformPool wcspPool;

    private EncryptUtils() {
    }

    public static void wcspInitialize(WcspCryptoServicePlatformPool pool) {
        wcspPool = pool;
    }

    /**
     * WCSP 轻量数据加密
     */
    public static String encryptByWcspLightDataService(String data) {
        return callWcsp((service, keyId) -> service.encrypt(keyId, data));
    }

    /**
     * WCSP 轻量数据解密
     */
    public static String decryptByWcspLightDataService(String data) {
        return callWcsp((service, keyId) -> service.decrypt(keyId, data));
    }

    /**
     * SM4 加密，密码即密钥（16字节）
     */
    public static String encryptBySm4(String data, String password) {
        // The key is the password's UTF-8 bytes, so a 16-character ASCII password gives 16 bytes;
        // each Chinese character adds 3 bytes.
        return SmUtil.sm4(password.getBytes(StandardCharsets.UTF_8)).encryptBase64(data, StandardCharsets.UTF_8);
    }

    private static String callWcsp(LightDataCall call) {
        CryptoServicePlatform platform = null;
        boolean healthy = true;
        try {
            platform = wcspPool.borrowObject();
            return call.apply(LightDataService.getInstance(platform), wcspPool.getContext().getKeyId());
        } catch (Exception e) {
            // Any failure, whether in borrowing or in the call itself, flips the flag, so the
            // finally block invalidates the platform instead of returning it.
            healthy = false;
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // The platform is null when borrowObject itself failed, and then there is nothing to
            // hand back.
            if (platform != null) {
                wcspPool.returnObject(platform, healthy);
            }
        }
    }

    /**
     * A custom interface is used because it allows checked exceptions, which BiFunction does not.
     */
    private interface LightDataCall {
        String apply(LightDataService service, String keyId) throws Exception;
    }
}
