/*
 * Exposes GET endpoints under /dubbo that call the injected provider implementation bean directly
 * to encrypt, decrypt, or store a plaintext and ciphertext pair. Each endpoint catches any
 * exception and returns HTTP 500 with the exception message in the body, so callers must check the
 * status code rather than expect an error to propagate.
 */
package cn.belrilia.extend.wcsp.controller;

import cn.belrilia.extend.wcsp.provider.HZEsEncryptServiceProviderImpl;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dubbo")
@AllArgsConstructor
@Slf4j
public class DubboController {

    private final HZEsEncryptServiceProviderImpl hZEsEncryptServiceProviderImpl;

    @GetMapping("/getCiphertext")
    public ResponseEntity<String> getCiphertext(@RequestParam String plaintext) {
        try {
            String encrypt = hZEsEncryptServiceProviderImpl.getCiphertext(plaintext);
            // The ciphertext is logged in full, while the decrypt endpoint below logs only
            // success, so plaintext is kept out of the log.
            log.info("getCiphertext成功: {}", encrypt);
            return ResponseEntity.ok(encrypt);
        } catch (Exception e) {
            log.error("getCiphertext失败: ", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("getCiphertext失败: " + e.getMessage());
        }
    }

    @GetMapping("/getPlaintext")
    public ResponseEntity<String> getPlaintext(@RequestParam String ciphertext) {
        try {
            String decrypt = hZEsEncryptServiceProviderImpl.getPlaintext(ciphertext);
            log.info("getPlaintext成功");
            return ResponseEntity.ok(decrypt);
        } catch (Exception e) {
            log.error("getPlaintext失败: ", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("getPlaintext失败: " + e.getMessage());
        }
    }

    /**
     * Both plaintext and ciphertext are required query parameters, so if either one is missing,
     * Spring rejects the request before this method runs.
     */
    @GetMapping("/addCiphertext")
    public ResponseEntity<String> addCiphertext(@RequestParam String plaintext,@RequestParam String ciphertext) {
        try {
            // The body is the literal success whenever this call does not throw; nothing from the
            // provider is passed back.
            hZEsEncryptServiceProviderImpl.addCiphertext(plaintext,ciphertext);
            return ResponseEntity.ok("success");
        } catch (Exception e) {
            log.error("addCiphertext失败: ", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("addCiphertext失败: " + e.getMessage());
        }
    }

}
