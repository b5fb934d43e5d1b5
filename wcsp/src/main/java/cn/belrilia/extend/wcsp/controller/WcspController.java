/*
 * Exposes one GET endpoint, /wcsp/getKeyId, that passes an alias and an optional description to
 * WcspEncryptionService and returns its string result as the body. Any exception becomes HTTP 500
 * with the exception message.
 */
package cn.belrilia.extend.wcsp.controller;

import cn.belrilia.extend.wcsp.service.WcspEncryptionService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/wcsp")
@AllArgsConstructor
@Slf4j
public class WcspController {

    private final WcspEncryptionService wcspEncryptionService;

    @GetMapping("/getKeyId")
    public ResponseEntity<String> getKeyId(@RequestParam String alias,@RequestParam(required = false) String description) {
        try {
            // description is null when the query omits it, while a missing alias is rejected by
            // Spring before this method is called.
            return ResponseEntity.ok(wcspEncryptionService.getKeyId(alias,description));
        } catch (Exception e) {
            log.error("getKeyId失败: ", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("getKeyId失败: " + e.getMessage());
        }
    }

}
