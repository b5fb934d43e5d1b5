/*
 * Launches BelriliaSpringBootWcspApplication in a child JVM, then polls an endpoint until the
 * child answers with any HTTP status. Unsigned, the request must get 400; signed, it must get 200.
 * The child is destroyed and waited for whether the checks pass or fail.
 */
package cn.belrilia.extend.wcsp;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * BelriliaSpringBootWcspApplication, started as its own process, serves the same filtered endpoints.
 */
class SecondStartClassTest {

    @Test
    void secondStartClassStartsTheSameService() throws Exception {
        // Uses the test JVM's own java binary and classpath. The server, Dubbo and executor ports
        // and the log and RocksDB dirs all differ from the in-process test context, so the two can
        // run at once. The child's output goes to target/second-start-class.log.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), BelriliaSpringBootWcspApplication.class.getName(),
                "--server.port=18081", "--dubbo.protocol.port=20891", "--xxl.job.executor.port=19998",
                "--xxl.job.executor.logpath=target/test-data/xxl-job-2",
                "--mybatis-encryptor.rocksDB.data-dir=target/test-data/rocksdb-2",
                "--mybatis-encryptor.wcsp-work-dir=" + WcspTestSupport.WORK_DIR, "--api.key-secret.test=test-secret")
                .redirectErrorStream(true).redirectOutput(Paths.get("target", "second-start-class.log").toFile()).start();
        try {
            HttpClient client = HttpClient.newHttpClient();
            URI uri = URI.create("http://localhost:18081/wcsp/getKeyId?alias=second&dataX=x");
            int unsigned = 0;
            // Polls every 500 ms for at most 240 tries, about two minutes, and stops at the first
            // status of any kind or as soon as the child exits.
            for (int i = 0; i < 240 && unsigned == 0 && process.isAlive(); i++) {
                Thread.sleep(500);
                try {
                    // While the child is still starting, the connection is refused and unsigned
                    // stays 0; if it never comes up, the 400 check below fails with 0.
                    unsigned = client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
                } catch (IOException notYetUp) {
                    // still starting
                }
            }
            // An unsigned request is rejected with 400, which shows the filter is active in the
            // child.
            assertThat(unsigned).isEqualTo(400);
            String now = String.valueOf(System.currentTimeMillis());
            // The signature covers the dataX value "x" and the timestamp, using the secret given
            // to the child as --api.key-secret.test.
            HttpRequest signed = HttpRequest.newBuilder(uri).header("X-API-Key", "test").header("X-Timestamp", now)
                    .header("X-Signature", WcspTestSupport.sign("x", now, "test-secret")).build();
            assertThat(client.send(signed, HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(200);
        } finally {
            process.destroy();
            process.waitFor();
        }
    }
}
