/*
 * Offers GET endpoints under /util that encrypt or decrypt one string through the static
 * EncryptUtils light data service. These calls rely on EncryptUtils having been initialized with
 * the pool bean built in WcspConfig. The class holds no state, and every failure becomes HTTP 500
 * carrying the exception message.
 */
package cn.belrilia.extend.wcsp.controller;

import cn.belrilia.encrypt.utils.EncryptUtils;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description EncryptUtils加解密控制器
 */
@RestController
@RequestMapping("/util")
@Slf4j
@NoArgsConstructor
public class UtilController {

    /**
     * 加密接口
     *
     * @param data 要加密的数据
     * @return 加密后的数据
     */
    @GetMapping("/encrypt")
    public ResponseEntity<String> encrypt(@RequestParam String data) {
        try {
            String encrypt = EncryptUtils.encryptByWcspLightDataService(data);
            // The ciphertext is logged in full; the decrypt endpoint logs only success, so the
            // plaintext it returns never appears in the log.
            log.info("加密结果: {}", encrypt);
            return ResponseEntity.ok(encrypt);
        } catch (Exception e) {
            log.error("加密失败: ", e);
            // The raw exception message is placed straight into the response body, so the client
            // sees the same error text that was logged.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("加密失败: " + e.getMessage());
        }
    }

    /**
     * 解密接口
     *
     * @param data 要解密的数据
     * @return 解密后的数据
     */
    @GetMapping("/decrypt")
    public ResponseEntity<String> decrypt(@RequestParam String data) {
        try {
            String decrypt = EncryptUtils.decryptByWcspLightDataService(data);
            log.info("解密成功");
            return ResponseEntity.ok(decrypt);
        } catch (Exception e) {
            log.error("解密失败: ", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("解密失败: " + e.getMessage());
        }
    }

}
