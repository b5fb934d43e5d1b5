/*
 * Tests the request signature filter in front of /dubbo/getCiphertext. The signature helper builds
 * the API key, timestamp and signature headers, and the signed value is the dataX parameter.
 * Missing pieces or a timestamp that is out of range or malformed answer 400, while an unknown key
 * or a signature that does not match answers 401.
 */
package cn.belrilia.extend.wcsp;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class WcspSecurityFilterTest extends WcspTestSupport {

    private static final String PATH = "/dubbo/getCiphertext";

    /**
     * Converts the raw status code to the HttpStatus enum so that assertions compare enum values.
     */
    private HttpStatus status(HttpHeaders headers, String... params) {
        return HttpStatus.valueOf(get(headers, PATH, params).getStatusCode().value());
    }

    /** Asserts the status and the message, read as UTF-8, of one request. */
    private void assertAnswer(HttpHeaders headers, HttpStatus status, String message, String... params) {
        // Reads the body as bytes and decodes it as UTF-8, so the Chinese message compares
        // correctly whatever charset the response declares.
        ResponseEntity<byte[]> answer = get(byte[].class, headers, PATH, params);
        assertThat(HttpStatus.valueOf(answer.getStatusCode().value())).isEqualTo(status);
        assertThat(new String(answer.getBody(), StandardCharsets.UTF_8)).isEqualTo(message);
    }

    @Test
    void signedRequestPasses() throws Exception {
        // Creates the index first, so the request that passes the filter finds it and answers 200.
        index3Lifecycle();
        assertThat(signedGet(PATH, "plaintext", "x").getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void missingHeaderOrDataIsBadRequest() {
        String now = String.valueOf(System.currentTimeMillis());
        String good = sign("x", now, "test-secret");
        // A request with no security headers at all must get 400 and this exact message.
        assertAnswer(new HttpHeaders(), HttpStatus.BAD_REQUEST, "缺少必要的安全验证参数", "plaintext", "x", "dataX", "x");
        // An empty signature counts as missing.
        assertThat(status(signature("test", now, ""), "plaintext", "x", "dataX", "x")).isEqualTo(HttpStatus.BAD_REQUEST);
        // Valid headers without the dataX parameter are still rejected, since dataX is the signed
        // value.
        assertThat(status(signature("test", now, good), "plaintext", "x")).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void expiredOrMalformedTimestampIsBadRequest() {
        // Timestamps 301,000 ms in the past or future must be rejected, so the accepted window is
        // under 301 seconds on either side. Each request is signed correctly for its own
        // timestamp, so only the timestamp is at fault; the non-numeric "soon" must be rejected
        // too.
        String old = String.valueOf(System.currentTimeMillis() - 301_000);
        String future = String.valueOf(System.currentTimeMillis() + 301_000);
        assertThat(status(signature("test", old, sign("x", old, "test-secret")), "plaintext", "x", "dataX", "x"))
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(status(signature("test", future, sign("x", future, "test-secret")), "plaintext", "x", "dataX", "x"))
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(status(signature("test", "soon", sign("x", "soon", "test-secret")), "plaintext", "x", "dataX", "x"))
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void unknownKeyOrWrongSignatureIsUnauthorized() {
        String now = String.valueOf(System.currentTimeMillis());
        // A key id the server does not know answers 401 with this message, even though the
        // signature uses the real secret.
        assertAnswer(signature("nobody", now, sign("x", now, "test-secret")), HttpStatus.UNAUTHORIZED, "无效的API Key",
                "plaintext", "x", "dataX", "x");
        // Signing with a different secret must fail, and so must signing "y" while dataX is "x",
        // which shows the signature is checked against the dataX value.
        assertThat(status(signature("test", now, sign("x", now, "other-secret")), "plaintext", "x", "dataX", "x"))
                .isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(status(signature("test", now, sign("y", now, "test-secret")), "plaintext", "x", "dataX", "x"))
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
