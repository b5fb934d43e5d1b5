package cn.belrilia.extend.wcsp;

import static org.assertj.core.api.Assertions.assertThat;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.spring.utils.SpringEncryptUtils;
import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.extend.wcsp.document.SysDataEncryptDocument;
import cn.belrilia.extend.wcsp.document.SysDataEncryptDocument3;
import cn.belrilia.extend.wcsp.esmapper.SysDataEncryptDocument3Mapper;
import cn.belrilia.extend.wcsp.esmapper.SysDataEncryptDocumentMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dromara.easyes.core.kernel.EsWrappers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class DatabaseEncryptionTest extends WcspTestSupport {

    /**
     * Already carries the marker prefix, so the job must leave it unchanged.
     */
    private static final String MARKED = "VI*D#Sleft-as-is";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private SysDataEncryptDocumentMapper sysDataEncryptDocumentMapper;

    @Autowired
    private SysDataEncryptDocument3Mapper sysDataEncryptDocument3Mapper;

    @Autowired
    private FieldEncryptorProperties fieldEncryptorProperties;

    @Autowired
    private WcspCryptoServicePlatformPool wcspPool;

    /**
     * Eight characters keep table names short and keep "short-" values within the VARCHAR(20)
     * column.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    /**
     * A table of 20 rows: repeated values, a blank, a null, an already encrypted value and one whose pair is already stored.
     */
    private String table(String name, String idType, String storedOriginal) {
        String table = name + "_" + suffix.replace('-', '_');
        jdbcTemplate.execute("CREATE TABLE " + table + " (id " + idType + " PRIMARY KEY, v VARCHAR(255))");
        // Rows 1–3 and 8–20 hold "v" + i % 5, so values repeat. For example, rows 3, 8, 13 and 18
        // all hold v3.
        for (int i = 1; i <= 20; i++) {
            String value = switch (i) {
                case 4 -> "";
                case 5 -> MARKED;
                case 6 -> null;
                case 7 -> storedOriginal;
                default -> "v" + (i % 5) + "-" + suffix;
            };
            // The string table gets ids "k1" to "k20"; the others get 1 to 20.
            jdbcTemplate.update("INSERT INTO " + table + " VALUES (?, ?)", "string".equals(name) ? "k" + i : i, value);
        }
        return table;
    }

    private Map<String, Object> rows(String table) {
        Map<String, Object> rows = new HashMap<>();
        // Keyed by the id's text so numeric and string tables are checked the same way.
        jdbcTemplate.queryForList("SELECT id, v FROM " + table).forEach(row -> rows.put(row.get("id").toString(), row.get("v")));
        return rows;
    }

    private String param(String table, String idType) {
        return "{\"databaseName\":\"belrilia_wcsp\",\"tableName\":\"" + table + "\",\"idColumn\":\"id\",\"dataColumn\":\"v\""
                + (idType == null ? "" : ",\"idType\":\"" + idType + "\"") + "}";
    }

    private void assertEncrypted(Map<String, Object> rows, String idPrefix, String storedCiphertext) {
        assertThat(rows).hasSize(20).containsEntry(idPrefix + 4, "").containsEntry(idPrefix + 5, MARKED)
                .containsEntry(idPrefix + 6, null).containsEntry(idPrefix + 7, storedCiphertext);
        for (int i = 8; i <= 20; i++) {
            String value = rows.get(idPrefix + i).toString();
            // Equal plaintexts must share one ciphertext. Each row is compared with the row five
            // away: i + 5 up to 15, i − 5 above, e.g. row 8 with 13 and row 16 with 11.
            assertThat(value).startsWith("VI*D#S").isEqualTo(rows.get(idPrefix + (i > 15 ? i - 5 : i + 5)));
            assertThat(SpringEncryptUtils.decrypt(value)).isEqualTo("v" + (i % 5) + "-" + suffix);
        }
        // The stored pair is looked up by its plaintext, and its ciphertext must match row 1.
        assertThat(sysDataEncryptDocumentMapper.selectById("v1-" + suffix).getEncryptData()).isEqualTo(rows.get(idPrefix + 1));
    }

    private String storePair(String original) {
        SysDataEncryptDocument document = new SysDataEncryptDocument();
        document.setOriginalData(original);
        // A made-up marked ciphertext. Row 7 ending up exactly equal to it shows that stored pairs
        // are reused, not re-encrypted.
        document.setEncryptData("VI*D#Sstored-" + original);
        sysDataEncryptDocumentMapper.insert(document);
        return document.getEncryptData();
    }

    @Test
    void encryptJobEncryptsNumericIdsInPlaceOnceAndReusesStoredPairs() throws Exception {
        String stored = storePair("stored-" + suffix);
        String table = table("number", "BIGINT", "stored-" + suffix);

        runJob("encryptJobHandler", param(table, null));
        Map<String, Object> once = rows(table);
        assertEncrypted(once, "", stored);

        runJob("encryptJobHandler", param(table, null));
        // A second run must change nothing: marked values are not encrypted again.
        assertThat(rows(table)).isEqualTo(once);
    }

    @Test
    void encryptJobPagesStringIds() throws Exception {
        String stored = storePair("stored-s-" + suffix);
        String table = table("string", "VARCHAR(16)", "stored-s-" + suffix);
        runJob("encryptJobHandler", param(table, "string"));
        assertEncrypted(rows(table), "k", stored);
    }

    @Test
    void encryptJobCountsRowsItCannotEncryptOrWriteAsFailedUnloggedAndStoresThemOnRerun() throws Exception {
        String table = "short_" + suffix;
        String value = "short-" + suffix;
        jdbcTemplate.execute("CREATE TABLE " + table + " (id INT PRIMARY KEY, v VARCHAR(20))");
        jdbcTemplate.update("INSERT INTO " + table + " VALUES (1, ?), (2, ''), (3, ?)", value, MARKED);
        WcspEncryptContext context = wcspPool.getContext();
        String keyId = context.getKeyId();
        // With no key id, encrypting row 1 fails on the first run.
        context.setKeyId(""); // as started without mybatis-encryptor.wcsp-key-id
        String withoutKey;
        try {
            withoutKey = runJob("encryptJobHandler", param(table, null));
        } finally {
            context.setKeyId(keyId);
        }
        // With the key restored, the ciphertext no longer fits VARCHAR(20), so the write fails
        // instead.
        String ciphertextTooLong = runJob("encryptJobHandler", param(table, null));

        assertThat(rows(table)).containsEntry("1", value);
        for (String log : List.of(withoutKey, ciphertextTooLong)) {
            // In both runs the blank and marked rows count as the two successes and row 1 as the
            // one failure. The log names the row's id but never its value.
            assertThat(log).contains("总成功:2，总失败:1", "WHERE `id` = 1;").doesNotContain(value, "WHERE `id` = 3;");
        }
        assertThat(output).doesNotContain(value);

        // Widening the column lets the rerun write row 1 and store its pair.
        jdbcTemplate.execute("ALTER TABLE " + table + " MODIFY v VARCHAR(255)");
        runJob("encryptJobHandler", param(table, null));
        assertThat(sysDataEncryptDocumentMapper.selectById(value).getEncryptData()).isEqualTo(rows(table).get("1"));
    }

    @Test
    void configJobEncryptsEnabledTablesOnly() throws Exception {
        String enabled = table("enabled", "INT", "x-" + suffix);
        String disabled = table("disabled", "INT", "y-" + suffix);
        Map<String, Object> before = rows(disabled);
        // Clears the config so only these two tables are processed.
        jdbcTemplate.update("DELETE FROM encryption_config");
        jdbcTemplate.update("INSERT INTO encryption_config (database_name, table_name, id_column, data_column, enabled)"
                + " VALUES ('belrilia_wcsp', ?, 'id', 'v', FALSE), ('belrilia_wcsp', ?, 'id', 'v', TRUE)", disabled, enabled);

        String log = runJob("encryptJobHandler-loadEncryptionConfigs", null);

        assertThat(rows(enabled).get("1").toString()).startsWith("VI*D#S");
        assertThat(rows(disabled)).isEqualTo(before);
        // The disabled table must be reported before the final completion line.
        assertThat(log.indexOf("已禁用")).isLessThan(log.indexOf("所有数据处理完成"));
    }

    private List<String> migratedPlaintexts(String ciphertext) {
        return sysDataEncryptDocument3Mapper.selectList(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class)
                .eq(SysDataEncryptDocument3::getCiphertext, ciphertext)).stream().map(SysDataEncryptDocument3::getPlaintext).toList();
    }

    @Test
    void migrationCopiesPairsAsSm4PlaintextOnceAndSkipsConflicts() throws Exception {
        // Recreates index 3 so migrated documents start from an empty index.
        index3Lifecycle();
        String password = fieldEncryptorProperties.getMaxVersionGroupConfig().getPassword();
        String stored = storePair("migrate-" + suffix);
        // Migrated documents hold the SM4 form of the plaintext under the configured password,
        // paired with the stored ciphertext.
        String sm4 = EncryptUtils.encryptBySm4("migrate-" + suffix, password);
        String conflicting = storePair("conflict-" + suffix);
        SysDataEncryptDocument3 existing = new SysDataEncryptDocument3();
        existing.setPlaintext(EncryptUtils.encryptBySm4("conflict-" + suffix, password));
        existing.setCiphertext("other-" + suffix);
        // An existing document with the same SM4 plaintext makes this pair a conflict, so it must
        // not be migrated.
        sysDataEncryptDocument3Mapper.insert(existing);

        runJob("migrateDataWithPagination3", null);
        assertThat(signedGet("/dubbo/getPlaintext", "ciphertext", stored).getBody()).isEqualTo(sm4);
        assertThat(migratedPlaintexts(conflicting)).isEmpty();

        // A rerun finds nothing new, and the pair stays as one document.
        assertThat(runJob("migrateDataWithPagination3", null)).contains("没有需要插入的新记录");
        assertThat(migratedPlaintexts(stored)).containsExactly(sm4);
    }
}
