package cn.belrilia.extend.wcsp;

import static org.assertj.core.api.Assertions.assertThat;

import cn.belrilia.encrypt.spring.properties.RocksDBConfig;
import cn.belrilia.encrypt.spring.service.EsEncryptService;
import cn.belrilia.extend.wcsp.document.SysDataEncryptDocument3;
import cn.belrilia.extend.wcsp.esmapper.SysDataEncryptDocument3Mapper;
import cn.belrilia.extend.wcsp.provider.HZEsEncryptServiceProviderImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.dubbo.config.annotation.DubboReference;
import org.dromara.easyes.core.kernel.EsWrappers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;

class CiphertextLookupTest extends WcspTestSupport {

    @Autowired
    private SysDataEncryptDocument3Mapper mapper;

    @Autowired
    private RocksDBConfig rocksDBConfig;

    @Autowired
    private ScheduledAnnotationBeanPostProcessor scheduling;

    /**
     * A direct url makes the consumer skip any registry and connect straight to the provider on
     * localhost:20890.
     */
    @DubboReference(url = "dubbo://localhost:20890")
    private EsEncryptService esEncryptService;

    /**
     * JUnit builds a new instance for each test method by default, so every test gets its own
     * suffix.
     */
    private final String suffix = UUID.randomUUID().toString();

    @BeforeEach
    void index() throws Exception {
        index3Lifecycle();
    }

    private SysDataEncryptDocument3 document(String plaintext, String ciphertext) {
        SysDataEncryptDocument3 document = new SysDataEncryptDocument3();
        document.setPlaintext(plaintext);
        document.setCiphertext(ciphertext);
        return document;
    }

    @Test
    void indexJobsDeleteAndCreateTheIndexWithItsMapping() throws Exception {
        // The BeforeEach has already run index3Lifecycle, so this second run checks that the jobs
        // give false then true even when the index already exists.
        assertThat(index3Lifecycle()).containsExactly(false, true);
        // Both fields must be mapped as keyword, which is what makes lookups exact-match.
        assertThat(index3Mapping()).contains("\"plaintext\":{\"type\":\"keyword\"}", "\"ciphertext\":{\"type\":\"keyword\"}");
    }

    @Test
    void addedPairIsFoundBothWaysAndUpdatedByPlaintextAndNoPlaintextIsLogged() {
        String p = "p-" + suffix;
        assertThat(signedGet("/dubbo/addCiphertext", "plaintext", p, "ciphertext", "c1-" + suffix).getBody()).isEqualTo("success");
        assertThat(signedGet("/dubbo/getCiphertext", "plaintext", p).getBody()).isEqualTo("c1-" + suffix);
        assertThat(signedGet("/dubbo/getPlaintext", "ciphertext", "c1-" + suffix).getBody()).isEqualTo(p);
        // Adding the same plaintext again with c2 must replace c1, so the next getCiphertext
        // answers c2.
        assertThat(signedGet("/dubbo/addCiphertext", "plaintext", p, "ciphertext", "c2-" + suffix).getBody()).isEqualTo("success");
        assertThat(signedGet("/dubbo/getCiphertext", "plaintext", p).getBody()).isEqualTo("c2-" + suffix);
        // Elasticsearch must then hold exactly one document for p, carrying c2, which shows the
        // second add updated the pair instead of inserting a duplicate.
        assertThat(mapper.selectList(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class)
                .eq(SysDataEncryptDocument3::getPlaintext, p))).extracting(SysDataEncryptDocument3::getCiphertext)
                .containsExactly("c2-" + suffix);
        // The captured log of the whole test must never contain the plaintext.
        assertThat(output).doesNotContain(p);
    }

    @Test
    void addingWithoutTheIndexAnswersTheFailureAndLogsNoPlaintext() {
        // With no index, add must answer 500 with a message starting "addCiphertext失败". Its log
        // may name the ciphertext but never the plaintext.
        assertThat(addWithoutIndex.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(addWithoutIndex.getBody()).startsWith("addCiphertext失败");
        assertThat(addWithoutIndexLog).contains("c-without-index").doesNotContain("p-without-index");
    }

    @Test
    void lookupsFallBackToElasticsearchAndAnswerEmptyForUnknown() {
        // The pair is inserted straight into Elasticsearch with the mapper, bypassing the service,
        // so the lookups below can succeed only by falling back to Elasticsearch.
        mapper.insert(document("es-p-" + suffix, "es-c-" + suffix));
        assertThat(signedGet("/dubbo/getCiphertext", "plaintext", "es-p-" + suffix).getBody()).isEqualTo("es-c-" + suffix);
        assertThat(signedGet("/dubbo/getPlaintext", "ciphertext", "es-c-" + suffix).getBody()).isEqualTo("es-p-" + suffix);
        ResponseEntity<String> unknown = signedGet("/dubbo/getCiphertext", "plaintext", "unknown-" + suffix);
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.OK);
        // An unknown plaintext answers 200 with an empty body rather than an error.
        assertThat(unknown.getBody()).isNull();
    }

    @Test
    void dubboReferenceGetsTheSameAnswers() {
        esEncryptService.addCiphertext("dubbo-p-" + suffix, "dubbo-c-" + suffix);
        assertThat(esEncryptService.getCiphertext("dubbo-p-" + suffix)).isEqualTo("dubbo-c-" + suffix);
        assertThat(esEncryptService.getPlaintext("dubbo-c-" + suffix)).isEqualTo("dubbo-p-" + suffix);
        // A pair added through Dubbo is readable over HTTP, so both routes share one store.
        assertThat(signedGet("/dubbo/getPlaintext", "ciphertext", "dubbo-c-" + suffix).getBody()).isEqualTo("dubbo-p-" + suffix);
    }

    @Test
    void xxlLookupJobsAddAndLogTheirResults() throws Exception {
        // The add job takes a JSON object with plaintext and ciphertext, while the lookup jobs
        // take the raw value and log "getCiphertext: <result>" or "getPlaintext: <result>".
        runJob("addCiphertext", "{\"plaintext\":\"job-p-" + suffix + "\",\"ciphertext\":\"job-c-" + suffix + "\"}");
        assertThat(runJob("getCiphertext", "job-p-" + suffix)).contains("getCiphertext: job-c-" + suffix);
        assertThat(runJob("getPlaintext", "job-c-" + suffix)).contains("getPlaintext: job-p-" + suffix);
    }

    @Test
    void loadCacheReadsEveryPageIntoBothCaches() throws Exception {
        // Tops the index up to at least 10,001 documents so that loading needs more than one page;
        // with 9,990 present, 11 are added. When the count is already higher, missing is zero or
        // negative, the loop adds nothing and insertBatch is skipped.
        long missing = 10_001 - mapper.selectCount(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class));
        List<SysDataEncryptDocument3> documents = new ArrayList<>();
        for (int i = 0; i < missing; i++) {
            documents.add(document("bulk-p-" + i + "-" + suffix, "bulk-c-" + i + "-" + suffix));
        }
        if (!documents.isEmpty()) {
            mapper.insertBatch(documents);
        }
        SysDataEncryptDocument3 cached = document("cached-p-" + suffix, "cached-c-" + suffix);
        mapper.insert(cached);
        // The count is taken after the extra document is inserted, so the expected load total
        // includes it.
        long total = mapper.selectCount(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class));

        String log = runJob("esEncryptService-loadCache", null);

        // The log must report the full count and reach page 2, which proves the job pages past the
        // first page.
        assertThat(log).contains("实际加载" + total + "条记录").contains("第2页");
        // The cached pair is deleted from Elasticsearch after the load, so the lookups below can
        // succeed only from the caches the job filled.
        mapper.deleteById(cached.getId());
        assertThat(mapper.selectById(cached.getId())).isNull();
        assertThat(signedGet("/dubbo/getCiphertext", "plaintext", "cached-p-" + suffix).getBody()).isEqualTo("cached-c-" + suffix);
        assertThat(signedGet("/dubbo/getPlaintext", "ciphertext", "cached-c-" + suffix).getBody()).isEqualTo("cached-p-" + suffix);
    }

    @Test
    void loadRocksDBWritesBothKeysOfEachPair() throws Exception {
        mapper.insert(document("rocks-p-" + suffix, "rocks-c-" + suffix));
        // The job must store each pair under two keys: "plaintext:" plus the plaintext, mapping to
        // the ciphertext, and "ciphertext:" plus the ciphertext, mapping back to the plaintext.
        assertThat(runJob("esEncryptService-loadRocksDB", null)).contains("RocksDB数据加载完成");
        assertThat(read("plaintext:rocks-p-" + suffix)).isEqualTo("rocks-c-" + suffix);
        assertThat(read("ciphertext:rocks-c-" + suffix)).isEqualTo("rocks-p-" + suffix);
    }

    private String read(String key) throws Exception {
        // The key is encoded with the UTF-8 helper from RocksDBConfig, and the value read back is
        // decoded as UTF-8.
        return new String(rocksDBConfig.getRocksDB().get(RocksDBConfig.stringToBytes(key)), StandardCharsets.UTF_8);
    }

    @Test
    void cacheStatisticsAreScheduled() {
        // A scheduled task's toString carries the declaring class and method name, so this finds
        // logCacheStats of the provider among the registered tasks.
        assertThat(scheduling.getScheduledTasks()).anySatisfy(task ->
                assertThat(task.toString()).contains(HZEsEncryptServiceProviderImpl.class.getName() + ".logCacheStats"));
    }
}
