/*
 * Wraps the WCSP light-data calls of EncryptUtils, adding the PREFIX marker on encrypt and
 * stripping it before decrypt.
 */
package cn.belrilia.encrypt.spring.utils;

import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.hutool.core.util.StrUtil;

/**
 * 字段加解密工具，密文带 VI*D#S 前缀
 */
public class SpringEncryptUtils {

    public static final String PREFIX = "VI*D#S";

    private SpringEncryptUtils() {
    }

    public static String encrypt(String data) {
        return PREFIX + EncryptUtils.encryptByWcspLightDataService(data);
    }

    public static String decrypt(String value) {
        // removePrefix leaves a value unchanged when the marker is absent, so unmarked ciphertext
        // is still decrypted.
        return EncryptUtils.decryptByWcspLightDataService(StrUtil.removePrefix(value, PREFIX));
    }
}
