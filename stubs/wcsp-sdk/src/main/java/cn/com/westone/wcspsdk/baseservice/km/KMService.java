/*
 * Stand-in for the WCSP platform SDK's key management service: creates random SM4 keys in the platform's key store.
 */
package cn.com.westone.wcspsdk.baseservice.km;

import cn.com.westone.wcspsdk.CryptoServicePlatform;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;

public class KMService {

    private final CryptoServicePlatform platform;

    private KMService(CryptoServicePlatform platform) {
        this.platform = platform;
    }

    public static KMService getInstance(CryptoServicePlatform platform) {
        return new KMService(platform);
    }

    public void init() {
    }

    public KMSecretKey createSecretKey(String algorithm, String usage, String alias, String description,
                                       KeyNoUpdateStrategySpec spec) throws IOException {
        if (!"SM4".equals(algorithm)) {
            throw new IllegalArgumentException("unsupported algorithm: " + algorithm);
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String keyId = UUID.randomUUID().toString().replace("-", "");
        platform.saveKey(keyId, key);
        return new KMSecretKey(keyId);
    }
}
