/*
 * Integration tests of the crypto endpoints and jobs: key creation through /wcsp/getKeyId, WCSP
 * light-data round trips through /util/encrypt and /util/decrypt, the 500 answer to input that
 * cannot be decrypted, and the springEncryptUtils XXL-Job handlers with the VI*D#S marker.
 * Requests are signed and jobs are run through the WcspTestSupport helpers.
 */
package cn.belrilia.extend.wcsp;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class WcspCryptoJobsTest extends WcspTestSupport {

    @Test
    void getKeyIdCreatesANewKeyEachTime() {
        ResponseEntity<String> first = signedGet("/wcsp/getKeyId", "alias", "k1", "description", "test key");
        // The same alias requested twice must give two different ids, so an alias does not make
        // key creation idempotent; description is optional.
        ResponseEntity<String> second = signedGet("/wcsp/getKeyId", "alias", "k1");
        assertThat(first.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(first.getBody()).isNotBlank().isNotEqualTo(second.getBody());
    }

    @Test
    void lightDataEncryptThenDecryptGivesTheTextBackAndLogsNoPlaintext() {
        String id = UUID.randomUUID().toString();
        // Chinese text checks the UTF-8 round trip. The UUID makes the value unique, so the log
        // check below looks only for this run's plaintext.
        ResponseEntity<String> encrypted = signedGet("/util/encrypt", "data", "你好" + id);
        assertThat(encrypted.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(encrypted.getBody()).isNotBlank().isNotEqualTo("你好" + id);
        ResponseEntity<String> decrypted = signedGet("/util/decrypt", "data", encrypted.getBody());
        assertThat(decrypted.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(decrypted.getBody()).isEqualTo("你好" + id);
        assertThat(output).doesNotContain(id);
    }

    @Test
    void decryptingGarbageAnswersServerError() {
        // Input that is not a ciphertext makes decryption fail, which must answer 500 with a
        // message starting "解密失败".
        ResponseEntity<String> response = signedGet("/util/decrypt", "data", "not a ciphertext");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(response.getBody()).startsWith("解密失败");
    }

    @Test
    void springEncryptUtilsJobsEncryptWithTheMarkerAndDecryptBack() throws Exception {
        String encryptLog = runJob("springEncryptUtils-encrypt", "job 明文");
        // The (?s) flag lets .* span log lines, and the group takes the first token without
        // whitespace after "加密结果: ". When nothing matches, replaceAll returns the whole log and
        // the startsWith check fails.
        String ciphertext = encryptLog.replaceAll("(?s).*加密结果: (VI\\*D#S\\S+).*", "$1");
        // A length over 6 means something follows the six-character marker.
        assertThat(ciphertext).startsWith("VI*D#S").hasSizeGreaterThan(6);
        assertThat(runJob("springEncryptUtils-decrypt", ciphertext)).contains("解密结果: job 明文");
        // With no parameter the job must log no encryption result.
        assertThat(runJob("springEncryptUtils-encrypt", null)).doesNotContain("加密结果");
    }
}
