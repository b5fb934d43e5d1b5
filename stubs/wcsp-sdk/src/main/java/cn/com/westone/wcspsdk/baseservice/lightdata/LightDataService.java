/*
 * Stand-in for the WCSP platform SDK's light data service: SM4 encryption with a key of the platform's key store,
 * ciphertext in Base64.
 */
package cn.com.westone.wcspsdk.baseservice.lightdata;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.hutool.crypto.SmUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LightDataService {

    private final CryptoServicePlatform platform;

    private LightDataService(CryptoServicePlatform platform) {
        this.platform = platform;
    }

    public static LightDataService getInstance(CryptoServicePlatform platform) {
        return new LightDataService(platform);
    }

    public String encrypt(String keyId, String data) throws IOException {
        return SmUtil.sm4(platform.loadKey(keyId)).encryptBase64(data, StandardCharsets.UTF_8);
    }

    public String decrypt(String keyId, String data) throws IOException {
        return SmUtil.sm4(platform.loadKey(keyId)).decryptStr(data, StandardCharsets.UTF_8);
    }
}
