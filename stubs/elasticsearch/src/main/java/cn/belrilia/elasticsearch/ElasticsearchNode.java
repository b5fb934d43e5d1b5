/*
 * Stands in for an Elasticsearch server install: a real single-node Elasticsearch 7.17 node, from the
 * org.elasticsearch Maven artifacts, with the Netty4 HTTP/transport plugin, serving http://localhost:9200.
 * Usage: ElasticsearchNode [homeDir] [httpPort]
 */
package cn.belrilia.elasticsearch;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchNode extends Node {

    public ElasticsearchNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "wcsp-es"),
                Collections.singletonList(Netty4Plugin.class), true);
    }

    public static void main(String[] args) throws Exception {
        Path home = Paths.get(args.length > 0 ? args[0] : "target/es").toAbsolutePath();
        // Disk-usage watermarks are switched off here, unlike a default Elasticsearch node, so
        // shards still allocate on a nearly full disk.
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("path.logs", home.resolve("logs").toString())
                .put("cluster.name", "belrilia-wcsp")
                .put("node.name", "wcsp-es")
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", args.length > 1 ? args[1] : "9200")
                .put("transport.port", "9300-9400")
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        LogConfigurator.configureWithoutConfig(settings);
        Node node = new ElasticsearchNode(settings).start();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception ignored) {
                // the process is ending
            } finally {
                stopped.countDown();
            }
        }));
        System.out.println("Elasticsearch node started on http://127.0.0.1:" + settings.get("http.port"));
        stopped.await();
    }
}
