/*
 * Base class for integration tests that boots the application with fixed Dubbo and executor ports,
 * its own data dirs and a freshly created SM4 key. It then drives the application over HTTP:
 * signed GETs to the random server port and XXL job triggers posted straight to the executor port.
 * runJob posts /run and polls /log until the job's log shows it has ended. index3Lifecycle runs
 * the delete, add and create sequence once per JVM under a class lock and caches the result in
 * static fields that every subclass instance shares.
 */
package cn.belrilia.extend.wcsp;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.baseservice.km.KMService;
import cn.com.westone.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.hutool.crypto.SecureUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Starts the application against the services of scripts/services.sh, on ports and data dirs of its own,
 * and drives it as its users do: signed HTTP requests and XXL triggers on the executor port.
 * The application's log output is captured in {@link #output}.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = BelriliaWcspApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "dubbo.protocol.port=20890",
        "xxl.job.executor.port=19999",
        "xxl.job.executor.logpath=target/test-data/xxl-job",
        "mybatis-encryptor.rocksDB.data-dir=target/test-data/rocksdb",
        "mybatis-encryptor.wcsp-work-dir=" + WcspTestSupport.WORK_DIR,
        "api.key-secret.test=test-secret"})
public abstract class WcspTestSupport {

    // The same dir is handed to the application and to the CryptoServicePlatform in wcspKey, so
    // the key created there lives where the application looks.
    static final String WORK_DIR = "target/test-data/wcsp";

    // Used only to turn executor answers into a raw Map.
    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String INDEX3_URL = "http://localhost:9200/sysdataencrypt3";

    // Null until index3Lifecycle first runs, then holds whether the index stood after deleteIndex3
    // and after createIndex3, in that order.
    private static boolean[] index3Lifecycle;

    /** The answer to addCiphertext while the index of SysDataEncryptDocument3 is missing, and the log it wrote. */
    protected static ResponseEntity<String> addWithoutIndex;

    // The slice of captured output from just before the addCiphertext call to just after it.
    protected static String addWithoutIndexLog;

    // Seeded from the clock so log ids from one run differ from the last, and incremented once per
    // trigger.
    private static final AtomicLong LOG_IDS = new AtomicLong(System.currentTimeMillis());

    @Autowired
    protected TestRestTemplate rest;

    @LocalServerPort
    protected int port;

    protected CapturedOutput output;

    @BeforeEach
    void captureOutput(CapturedOutput output) {
        // OutputCaptureExtension injects a fresh capture per test; it is kept so index3Lifecycle
        // can cut slices out of it.
        this.output = output;
    }

    @DynamicPropertySource
    static void wcspKey(DynamicPropertyRegistry registry) {
        // Each time Spring evaluates this supplier, a new key is created and only its keyId
        // becomes the property value.
        registry.add("mybatis-encryptor.wcsp-key-id", () -> {
            KMService service = KMService.getInstance(new CryptoServicePlatform(WORK_DIR));
            try {
                return service.createSecretKey("SM4", "ENC", "test", null, new KeyNoUpdateStrategySpec.Builder().build()).keyId();
            } catch (IOException e) {
                // Supplier cannot throw checked exceptions, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
    }

    protected static HttpHeaders signature(String apiKey, String timestamp, String signature) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-API-Key", apiKey);
        headers.set("X-Timestamp", timestamp);
        headers.set("X-Signature", signature);
        return headers;
    }

    // The signature is the SHA-256 hex of the three strings joined, e.g. sign("x", "123",
    // "test-secret") hashes "x123test-secret".
    protected static String sign(String data, String timestamp, String secret) {
        return SecureUtil.sha256(data + timestamp + secret);
    }

    protected ResponseEntity<String> get(HttpHeaders headers, String path, String... params) {
        return get(String.class, headers, path, params);
    }

    // params alternate name and value, so an odd count fails on params[i + 1].
    protected <T> ResponseEntity<T> get(Class<T> type, HttpHeaders headers, String path, String... params) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString("http://localhost:" + port + path);
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            // Values go in as {p0}, {p2}… placeholders and are expanded after encode(), so
            // characters such as & or + in a value are percent-encoded rather than read as URI
            // syntax.
            builder.queryParam(params[i], "{p" + i + "}");
            values.put("p" + i, params[i + 1]);
        }
        URI uri = builder.encode().buildAndExpand(values).toUri();
        // TestRestTemplate hands back 4xx and 5xx responses instead of throwing, so callers can
        // assert on error statuses.
        return rest.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), type);
    }

    protected ResponseEntity<String> signedGet(String path, String... params) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The parameter dataX=x is appended, e.g. ("a", "1") becomes ("a", "1", "dataX", "x"), and
        // "x" is what gets signed with key "test" and the secret set as api.key-secret.test.
        String[] withData = Arrays.copyOf(params, params.length + 2);
        withData[params.length] = "dataX";
        withData[params.length + 1] = "x";
        return get(signature("test", timestamp, sign("x", timestamp, "test-secret")), path, withData);
    }

    /**
     * Runs deleteIndex3 then createIndex3 once for the whole run and answers whether the index stood after each.
     * Easy-Es 3.0.0 builds an entity's index settings once per process (dromara/easy-es#157), so createIndex3
     * can succeed only once here; a missing index is first put in place through the Elasticsearch API.
     * Between the two, addCiphertext is called once ({@link #addWithoutIndex}).
     */
    protected boolean[] index3Lifecycle() throws Exception {
        // The cache is static and shared by all instances, so the check and the fill happen under
        // one class lock.
        synchronized (WcspTestSupport.class) {
            if (index3Lifecycle == null) {
                // A PUT with no body creates the index, so deleteIndex3 always starts from an
                // index that exists.
                if (!index3Exists()) {
                    rest.put(INDEX3_URL, null);
                }
                runJob("deleteIndex3", null);
                boolean afterDelete = index3Exists();
                // The output length before the call marks where the addCiphertext log starts.
                int logged = output.length();
                addWithoutIndex = signedGet("/dubbo/addCiphertext", "plaintext", "p-without-index", "ciphertext", "c-without-index");
                addWithoutIndexLog = output.toString().substring(logged);
                runJob("createIndex3", null);
                index3Lifecycle = new boolean[] {afterDelete, index3Exists()};
            }
            return index3Lifecycle;
        }
    }

    protected String index3Mapping() {
        return rest.getForObject(INDEX3_URL + "/_mapping", String.class);
    }

    private boolean index3Exists() {
        return rest.exchange(INDEX3_URL, HttpMethod.HEAD, null, Void.class).getStatusCode().is2xxSuccessful();
    }

    /**
     * Triggers a job as the XXL admin does (POST /run) and returns its log once the job has ended.
     */
    protected String runJob(String handler, String param) throws InterruptedException, JsonProcessingException {
        // Unique per trigger and reused below to ask for this run's log.
        long logId = LOG_IDS.incrementAndGet();
        long now = System.currentTimeMillis();
        Map<String, Object> trigger = new HashMap<>();
        // Masking with 0xffff gives a non-negative id from 0 to 65535 that stays the same for a
        // given handler name.
        trigger.put("jobId", handler.hashCode() & 0xffff);
        trigger.put("executorHandler", handler);
        trigger.put("executorParams", param);
        trigger.put("executorBlockStrategy", "SERIAL_EXECUTION");
        trigger.put("logId", logId);
        trigger.put("logDateTime", now);
        trigger.put("glueType", "BEAN");
        trigger.put("broadcastTotal", 1);
        Map<?, ?> accepted = executor("/run", trigger);
        // Jackson reads small JSON numbers as Integer, hence the comparison against
        // Integer.valueOf(200).
        if (!Integer.valueOf(200).equals(accepted.get("code"))) {
            throw new IllegalStateException("job not accepted: " + accepted);
        }
        // At most 600 polls 200 ms apart, about two minutes, before giving up.
        for (int i = 0; i < 600; i++) {
            Thread.sleep(200);
            Map<?, ?> log = executor("/log", Map.of("logDateTim", now, "logId", logId, "fromLineNum", 1));
            Object content = ((Map<?, ?>) log.get("content")).get("logContent");
            // The job counts as ended only once this marker shows up in its log.
            if (content != null && content.toString().contains("job execute end")) {
                return content.toString();
            }
        }
        throw new IllegalStateException("job did not end: " + handler);
    }

    private Map<?, ?> executor(String path, Map<String, Object> body) throws JsonProcessingException {
        HttpHeaders headers = new HttpHeaders();
        // Every executor call carries this access token header.
        headers.set("XXL-JOB-ACCESS-TOKEN", "default_token");
        // Port 19999 is the xxl.job.executor.port set in the test properties.
        String answer = rest.postForObject("http://localhost:19999" + path, new HttpEntity<>(body, headers), String.class);
        return JSON.readValue(answer, Map.class);
    }
}
