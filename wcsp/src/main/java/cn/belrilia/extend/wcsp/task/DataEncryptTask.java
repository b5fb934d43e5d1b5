/*
 * XXL-Job handlers for manual and scheduled encryption work, each reading its input from the job
 * parameter through XxlJobHelper. Some handlers call SpringEncryptUtils or the
 * plaintext/ciphertext provider directly and return the result as the job result. Others create or
 * delete an index, or run a migration, through the document3 mapper and manager. The batch
 * handlers pass a database, table, id column, data column and id type to the manager, either from
 * a JSON parameter or from every stored configuration in ascending id order.
 */
package cn.belrilia.extend.wcsp.task;

import cn.hutool.core.util.StrUtil;
import cn.belrilia.encrypt.spring.utils.SpringEncryptUtils;
import cn.belrilia.extend.wcsp.dao.DataEncryptMapper;
import cn.belrilia.extend.wcsp.esmapper.SysDataEncryptDocument3Mapper;
import cn.belrilia.extend.wcsp.esmapper.SysDataEncryptDocumentMapper;
import cn.belrilia.extend.wcsp.esservice.SysDataEncryptDocument3Manager;
import cn.belrilia.extend.wcsp.esservice.SysDataEncryptDocumentManager;
import cn.belrilia.extend.wcsp.model.EncryptionConfig;
import cn.belrilia.extend.wcsp.provider.HZEsEncryptServiceProviderImpl;
import cn.belrilia.framework.json.utils.JsonUtils;

import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class DataEncryptTask {

    private final HZEsEncryptServiceProviderImpl hZEsEncryptServiceProviderImpl;
    private final DataEncryptMapper dataEncryptMapper;
    private final SysDataEncryptDocumentManager sysDataEncryptDocumentManager;
    private final SysDataEncryptDocument3Manager sysDataEncryptDocument3Manager;
    private final SysDataEncryptDocumentMapper sysDataEncryptDocumentMapper;
    private final SysDataEncryptDocument3Mapper sysDataEncryptDocument3Mapper;


    @XxlJob("springEncryptUtils-encrypt")
    public String springEncryptUtilsEncrypt() {
        String jobParam = XxlJobHelper.getJobParam();
        // Only null returns early; an empty string is still passed to encrypt.
        if (Objects.isNull(jobParam)) {
            return null;
        }
        String rst = SpringEncryptUtils.encrypt(jobParam);
        XxlJobHelper.log("加密结果: {}", rst);
        return rst;
    }


    @XxlJob("springEncryptUtils-decrypt")
    public String springEncryptUtilsDecrypt() {
        String jobParam = XxlJobHelper.getJobParam();
        // Unlike encrypt, an empty or whitespace-only parameter also returns null here.
        if (StrUtil.isBlank(jobParam)) {
            return null;
        }
        String rst = SpringEncryptUtils.decrypt(jobParam);
        XxlJobHelper.log("解密结果: {}", rst);
        return rst;
    }


    @XxlJob("createIndex3")
    public Boolean createIndex3() {
        // The mapper's Boolean result becomes the job's return value.
        return sysDataEncryptDocument3Mapper.createIndex();
    }

    @XxlJob("deleteIndex3")
    public Boolean deleteIndex3() {
        return sysDataEncryptDocument3Mapper.deleteIndex();
    }

    @XxlJob("migrateDataWithPagination3")
    public void migrateDataWithPagination3() {
        // The whole paginated migration runs inside the manager; this handler adds no parameters.
        sysDataEncryptDocument3Manager.migrateDataWithPagination();
    }




    @XxlJob("esEncryptService-loadCache")
    public void esEncryptServiceLoadCache() {
        hZEsEncryptServiceProviderImpl.loadCache();
    }

    @XxlJob("esEncryptService-loadRocksDB")
    public void esEncryptServiceLoadRocksDB() {
        hZEsEncryptServiceProviderImpl.loadRocksDB();
    }

    @XxlJob("addCiphertext")
    public void addCiphertext() {
        // Expects a JSON object such as {"plaintext":"a","ciphertext":"b"}; a missing key passes
        // null to the provider.
        Map<String, String> paramMap = JsonUtils.parseObject(XxlJobHelper.getJobParam(), Map.class);
        hZEsEncryptServiceProviderImpl.addCiphertext(paramMap.get("plaintext"), paramMap.get("ciphertext"));
    }

    @XxlJob("getCiphertext")
    public String getCiphertext() {
        String jobParam = XxlJobHelper.getJobParam();
        if (Objects.isNull(jobParam)) {
            return null;
        }
        // The job parameter is used directly as the plaintext to look up.
        String rst = hZEsEncryptServiceProviderImpl.getCiphertext(jobParam);
        XxlJobHelper.log("getCiphertext: {}", rst);
        return rst;
    }

    @XxlJob("getPlaintext")
    public String getPlaintext() {
        String jobParam = XxlJobHelper.getJobParam();
        if (Objects.isNull(jobParam)) {
            return null;
        }
        // The job parameter is used directly as the ciphertext to resolve.
        String rst = hZEsEncryptServiceProviderImpl.getPlaintext(jobParam);
        XxlJobHelper.log("getPlaintext: {}", rst);
        return rst;
    }

    @XxlJob("encryptJobHandler")
    public void encryptJobHandler() {
        try {
            // The JSON needs the keys databaseName, tableName, idColumn, dataColumn and idType;
            // any exception, including one from parsing, is logged and not rethrown.
            Map<String, String> paramMap = JsonUtils.parseObject(XxlJobHelper.getJobParam(), Map.class);
            sysDataEncryptDocumentManager.batchEncryptData(paramMap.get("databaseName"),
                    paramMap.get("tableName"), paramMap.get("idColumn"),
                    paramMap.get("dataColumn"), paramMap.get("idType"));
        } catch (Exception e) {
            log.error("分片处理异常", e);
            XxlJobHelper.log("调用 batchEncryptData 异常: {}", e.getMessage());
        }
    }

    /**
     * Runs batch encryption for every stored configuration, one after another, in ascending id
     * order.
     */
    @XxlJob("encryptJobHandler-loadEncryptionConfigs")
    public void encryptJobHandlerLoadEncryptionConfigs() {
        // 加载所有加密配置
        List<EncryptionConfig> encryptionConfigs = dataEncryptMapper.selectAllEncryptionConfigs();
        // Logs the count before sorting; an empty list just leads to the completion log.
        log.info("加载到 {} 个加密配置", encryptionConfigs.size());

        // 按配置ID升序遍历处理
        encryptionConfigs = encryptionConfigs.stream()
                .sorted(Comparator.comparingLong(EncryptionConfig::getId))
                .collect(Collectors.toList());

        // The comparingLong sort above unboxes each id, so a config with a null id makes the sort
        // throw before any config is processed.
        encryptionConfigs.forEach(config -> {
            log.info("开始处理配置[{}]", config.getId());
            XxlJobHelper.log("开始处理配置[{}]", config.getId());

            // 检查配置是否启用
            if (Boolean.TRUE.equals(config.getEnabled())) {
                // A per-config try keeps one failure from stopping the loop: with configs 1, 2 and
                // 3 where 2 throws, 1 and 3 still run.
                try {
                    sysDataEncryptDocumentManager.batchEncryptData(
                            config.getDatabaseName(),
                            config.getTableName(),
                            config.getIdColumn(),
                            config.getDataColumn(),
                            config.getIdType()
                    );
                } catch (Exception e) {
                    log.error("执行配置[{}]加密任务失败", config.getId(), e);
                    XxlJobHelper.log("执行配置[{}]加密任务失败: {}", config.getId(), e.getMessage());
                }
            } else {
                // Reached when enabled is false or null.
                log.info("配置[{}]已禁用，跳过", config.getId());
                XxlJobHelper.log("配置[{}]已禁用，跳过", config.getId());
            }
        });

        // Logged after every config has been attempted, whether or not some failed.
        log.info("处理所有配置完成");
        XxlJobHelper.log("处理所有配置完成");
    }
}
