/*
 * Encrypts one column of a database table in batches, reusing ciphertexts kept in an Elasticsearch
 * index (through easy-es) and in a Caffeine in-memory cache. batchEncryptData reads pages through
 * DataEncryptMapper, splits each page into partitions that run on the thread pool, and waits for
 * all of them before reading the next page. Each partition resolves a ciphertext for every value
 * that needs one: first the cache, then the index, then SpringEncryptUtils. It writes all of its
 * rows back in one batch update, and only then stores newly created pairs in the index. The cache,
 * the success and failure counters, and the failed-ID list are shared by all partitions, and the
 * failed IDs end up in logged UPDATE statements that set the column to NULL.
 */
package cn.belrilia.extend.wcsp.esservice;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.belrilia.encrypt.spring.utils.SpringEncryptUtils;
import cn.belrilia.extend.wcsp.dao.DataEncryptMapper;
import cn.belrilia.extend.wcsp.document.SysDataEncryptDocument;
import cn.belrilia.extend.wcsp.esmapper.SysDataEncryptDocumentMapper;
import cn.belrilia.extend.wcsp.model.EncryptResult;
import cn.belrilia.extend.wcsp.model.SysDataEncryptParam;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.xxl.job.core.context.XxlJobHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.dromara.easyes.core.conditions.select.LambdaEsQueryWrapper;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * 系统数据加密Document管理
 *
 */
@RequiredArgsConstructor
@Slf4j
@Service
public class SysDataEncryptDocumentManager {

    /**
     * Runs partitions only when a page splits into more than one; a single partition runs on the
     * calling thread.
     */
    private final ThreadPoolTaskExecutor threadPoolTaskExecutor;

    /**
     * Reads pages of rows to encrypt and writes the results back in one statement per partition.
     */
    private final DataEncryptMapper dataEncryptMapper;

    /**
     * Used both for looking up existing plaintext-to-ciphertext pairs and for inserting new ones.
     */
    private final SysDataEncryptDocumentMapper sysDataEncryptDocumentMapper;

    /**
     * 每批次处理的数据量
     */
    private static final int BATCH_SIZE = 10000;
    /**
     * 并发线程数
     */
    private static final int CONCURRENT_THREADS = 8;

    /**
     * ES批量查询和插入时每批的数据量
     */
    private static final int ES_BATCH_SIZE = 1200;

    /**
     * 加密数据最大字节长度
     */
    private static final int MAX_ORIGINAL_DATA_LENGTH = 512;

    /**
     * 加密缓存：存储原始数据到加密数据的映射
     * 用于缓存ES中已存在的加密数据，避免频繁查询ES
     */
    private final Cache<String, String> encryptCache = Caffeine.newBuilder()
            .maximumSize(200000)    // 最大缓存20万条数据
            .expireAfterWrite(30, TimeUnit.MINUTES)  // 写入30分钟后过期
            .expireAfterAccess(15, TimeUnit.MINUTES) // 15分钟未访问后过期
            .recordStats()          // 记录访问统计信息
            .build();

    public List<SysDataEncryptDocument> search(SysDataEncryptParam sysDataEncryptParam) {
        LambdaEsQueryWrapper<SysDataEncryptDocument> lambdaEsQueryWrapper = new LambdaEsQueryWrapper<>();
        // The in condition is added only when the list is non-empty; inside this class the only
        // caller passes a non-empty sublist of at most ES_BATCH_SIZE values.
        lambdaEsQueryWrapper.in(CollUtil.isNotEmpty(sysDataEncryptParam.getOriginalDataList()), SysDataEncryptDocument::getOriginalData, sysDataEncryptParam.getOriginalDataList());

        return sysDataEncryptDocumentMapper.selectList(lambdaEsQueryWrapper);
    }

    /**
     * 记录缓存统计信息
     */
    private void logCacheStats() {
        // Hit and miss counts come from the getIfPresent calls in processPartition and are
        // available because the builder enables recordStats.
        CacheStats stats = encryptCache.stats();
        // Caffeine reports this size as an estimate, so it can differ from the number of live
        // entries.
        long cacheSize = encryptCache.estimatedSize();
        String message = String.format("缓存统计信息 - 当前大小: %d, 总请求数: %d, 命中数: %d, 未命中数: %d, 命中率: %.2f%%, 加载成功数: %d, 加载失败数: %d",
            cacheSize,
            stats.requestCount(),
            stats.hitCount(),
            stats.missCount(),
            stats.hitRate() * 100,
            stats.loadSuccessCount(),
            stats.loadFailureCount());
        log.info(message);
        XxlJobHelper.log(message);
    }

    /**
     * 记录内存使用情况
     * 输出JVM的内存使用统计信息，包括已使用内存、可用内存和内存使用百分比
     */
    private void logMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        
        // 获取当前JVM的总内存、空闲内存和已使用内存
        long totalMemory = runtime.totalMemory();    // JVM当前从操作系统申请的总内存
        long freeMemory = runtime.freeMemory();      // 当前可用的空闲内存
        long usedMemory = totalMemory - freeMemory;  // 当前已使用的内存
        long maxMemory = runtime.maxMemory();        // JVM可使用的最大内存
        // This is the heap still usable, counting both free space in the current heap and room the
        // heap can still grow into.
        long availableMemory = maxMemory - (totalMemory - freeMemory); // 实际可用的内存
        
        // 计算内存使用百分比
        double usagePercentage = (double) usedMemory / maxMemory * 100;
        // Example: max 4096MB, total 2048MB, free 512MB gives used 1536MB, heap usage 75.00%,
        // overall usage 37.50%, available 2560MB.
        double heapUsagePercentage = (double) usedMemory / totalMemory * 100;
        
        // 格式化输出内存使用信息
        String message = String.format(
            "内存使用情况 - 已使用: %dMB, 堆内存: %dMB, 最大堆: %dMB, 堆使用率: %.2f%%, 总体使用率: %.2f%%, 可用内存: %dMB",
            usedMemory / 1024 / 1024,          // 将字节转换为MB
            totalMemory / 1024 / 1024,         // 将字节转换为MB
            maxMemory / 1024 / 1024,           // 将字节转换为MB
            heapUsagePercentage,               // 堆使用率（已使用内存/总内存）
            usagePercentage,                   // 总体使用率（已使用内存/最大内存）
            availableMemory / 1024 / 1024      // 将字节转换为MB
        );
        
        // 记录内存使用情况到日志和XXL-Job日志
        log.info(message);
        XxlJobHelper.log(message);
    }

    /**
     * 批量加密数据
     *
     * @param databaseName 数据库名称
     * @param tableName    表名称
     * @param idColumn     ID字段名称
     * @param dataColumn   数据字段名称
     * @param idType       ID字段类型
     */
    public void batchEncryptData(String databaseName, String tableName, String idColumn, String dataColumn, String idType) {
        // The counters are atomic because partitions on pool threads update them concurrently; the
        // failed-ID list below is synchronized for the same reason.
        AtomicInteger totalSuccess = new AtomicInteger(0);
        AtomicInteger totalFail = new AtomicInteger(0);
        // Counts only non-empty pages, so the final log reports how many pages held data.
        int batchNumber = 0;

        // 记录失败的ID，用于生成置空SQL
        List<Object> failedIds = Collections.synchronizedList(new ArrayList<>());

        log.info("开始批量加密数据，数据库:{}，表:{}，字段:{}", databaseName, tableName, dataColumn);
        XxlJobHelper.log("开始批量加密数据，数据库:{}，表:{}，字段:{}", databaseName, tableName, dataColumn);

        // 判断是否为字符串类型的ID
        boolean isStringId = "string".equals(idType);

        // 读取位置：字符串ID为偏移量，数字ID为上一批次的最大ID
        long lastPosition = 0;

        // Any exception that reaches this level, such as an interrupted latch wait or a
        // non-numeric ID, stops the remaining pages and is rethrown wrapped. In that case the
        // nullify SQL is not produced, and rows already updated stay updated.
        try {
            // The loop ends only when a page comes back empty.
            while (true) {
                List<EncryptResult> dataList;
                
                // Any idType other than exactly "string", including null, takes the numeric path;
                // lastPosition is passed as a running offset for string IDs and as the last page's
                // largest ID for numeric IDs.
                if (isStringId) {
                    // 字符串ID处理
                    dataList = dataEncryptMapper.selectDataToEncryptString(databaseName, tableName, idColumn, dataColumn, lastPosition, BATCH_SIZE);
                } else {
                    // 数字ID处理
                    dataList = dataEncryptMapper.selectDataToEncryptNumber(databaseName, tableName, idColumn, dataColumn, lastPosition, BATCH_SIZE);
                }

                // The final cache statistics, memory figures and nullify SQL are emitted only on
                // this normal exit.
                if (dataList.isEmpty()) {
                    // 记录最终的缓存统计信息和内存使用情况
                    logCacheStats();
                    logMemoryUsage();
                    log.info("所有数据处理完成，总批次数:{}，总成功:{}，总失败:{}", batchNumber, totalSuccess.get(), totalFail.get());
                    XxlJobHelper.log("所有数据处理完成，总批次数:{}，总成功:{}，总失败:{}", batchNumber, totalSuccess.get(), totalFail.get());

                    // 生成并记录置空SQL
                    if (!failedIds.isEmpty()) {
                        generateAndLogNullifySql(databaseName, tableName, idColumn, dataColumn, failedIds);
                    }
                    break;
                }

                // Incremented before processing, so log messages number pages from 1.
                batchNumber++;
                log.info("数据库:{}，表:{}，字段:{}，开始处理第{}批数据，共{}条",
                    databaseName, tableName, dataColumn, batchNumber, dataList.size());
                XxlJobHelper.log("数据库:{}，表:{}，字段:{}，开始处理第{}批数据，共{}条",
                    databaseName, tableName, dataColumn, batchNumber, dataList.size());

                // 更新读取位置：字符串ID按本批条数累加偏移量，数字ID取当前批次中最大的ID
                if (isStringId) {
                    // Example: after two full pages of 10000 rows the offset passed for the third
                    // page is 20000.
                    lastPosition += dataList.size();
                } else {
                    // The position advances before the page is processed, so rows that fail are
                    // not read again in this run; they are tracked in failedIds instead. Example:
                    // IDs 5, 9 and 7 give 9. A page whose IDs are all null keeps the previous
                    // position.
                    lastPosition = dataList.stream()
                            .map(EncryptResult::getId)
                            .filter(Objects::nonNull)
                            .mapToLong(id -> {
                                if (id instanceof Number) {
                                    return ((Number) id).longValue();
                                }
                                // This exception escapes the stream and reaches the outer catch,
                                // which ends the whole job.
                                throw new RuntimeException("ID转换失败");
                            })
                            .max()
                            .orElse(lastPosition);
                }

                // 使用线程池处理当前批次
                List<List<EncryptResult>> partitions = partitionList(dataList);

                // Pages of eight rows or fewer form one partition, so a small final page is
                // handled without the pool.
                if (partitions.size() == 1) {
                    // 只有一个分区，直接处理
                    processPartition(partitions.get(0), idColumn, dataColumn, databaseName, tableName,
                        totalSuccess, totalFail, failedIds);
                } else {
                    // 多个分区，使用线程池处理
                    CountDownLatch latch = new CountDownLatch(partitions.size());

                    for (List<EncryptResult> partition : partitions) {
                        // Each task captures the shared counters and failed-ID list, so totals
                        // accumulate across all partitions and pages.
                        threadPoolTaskExecutor.execute(() -> {
                            try {
                                processPartition(partition, idColumn, dataColumn, databaseName, tableName,
                                    totalSuccess, totalFail, failedIds);
                            } finally {
                                // Counting down in finally releases the wait below even when a
                                // partition throws.
                                latch.countDown();
                            }
                        });
                    }

                    // Blocks until every partition has finished, so the next page is not read
                    // while this one is still being written.
                    latch.await();
                }

                // These totals are cumulative over all pages so far, not the figures for this page
                // alone.
                log.info("第{}批处理完成，成功:{}，失败:{}", batchNumber, totalSuccess.get(), totalFail.get());
                XxlJobHelper.log("第{}批处理完成，成功:{}，失败:{}", batchNumber, totalSuccess.get(), totalFail.get());
            }
        } catch (Exception e) {
            log.error("批量加密处理异常", e);
            XxlJobHelper.log("批量加密处理异常: {}", e.getMessage());
            // Rethrowing lets the job framework see the run as failed.
            throw new RuntimeException(e);
        }
    }

    /**
     * 处理单个分区的数据
     *
     * @param partition    数据分区
     * @param idColumn     ID列名
     * @param dataColumn   数据列名
     * @param databaseName 数据库名称
     * @param tableName    表名称
     * @param totalSuccess 成功计数器
     * @param totalFail    失败计数器
     * @param failedIds    失败的ID列表
     */
    private void processPartition(List<EncryptResult> partition, String idColumn, String dataColumn,
                                  String databaseName, String tableName, AtomicInteger totalSuccess, AtomicInteger totalFail, List<Object> failedIds) {
        // Any exception that reaches this catch is logged and not rethrown, so the caller's loop
        // goes on to the next partition or page.
        try {
            // 提取原始数据列表，过滤掉已加密的数据
            List<String> originalDataList = partition.stream()
                    .map(EncryptResult::getData)
                    .filter(this::shouldEncrypt)
                    .map(String::trim)  // 去除首尾空格
                    .distinct() // 去重
                    .collect(Collectors.toList());

            // 1. 先从缓存获取数据
            Map<String, String> encryptedDataMap = new HashMap<>();
            // originalDataList holds each trimmed value that needs encryption exactly once, so a
            // value repeated in the partition is looked up only once; trimming matches the key
            // used in the row loop.
            List<String> needToQueryFromES = new ArrayList<>();

            // 检查缓存
            for (String originalData : originalDataList) {
                String cachedEncryptData = encryptCache.getIfPresent(originalData);
                if (cachedEncryptData != null) {
                    encryptedDataMap.put(originalData, cachedEncryptData);
                } else {
                    needToQueryFromES.add(originalData);
                }
            }

            // 2. 批量查询ES获取已存在的加密数据
            if (!needToQueryFromES.isEmpty()) {
                // Values the index lookup did not return, including those skipped because the
                // lookup failed, are encrypted fresh in the row loop.
                Map<String, String> existingEncryptedDataMap = batchGetEncryptedDataFromES(needToQueryFromES);

                // 将ES中查到的数据放入结果map和缓存中
                existingEncryptedDataMap.forEach((originalData, encryptData) -> {
                    encryptedDataMap.put(originalData, encryptData);
                    // Index hits go into the cache so later partitions and pages can skip the
                    // index for the same values.
                    encryptCache.put(originalData, encryptData);
                });
            }

            // 3. 准备更新数据库的数据列表
            List<EncryptResult> encryptResults = new ArrayList<>(partition.size());
            // 本分片中加密的记录ID，批量更新失败时改计为失败
            List<Object> encryptedIds = new ArrayList<>();

            // 4. 准备新数据到ES
            List<SysDataEncryptDocument> newDocuments = new ArrayList<>();

            // Visits every row, including rows whose values were deduplicated for the lookups
            // above.
            for (EncryptResult data : partition) {
                Object id = data.getId();
                String originalData = data.getData();

                try {
                    // 直接使用 shouldEncrypt 方法判断是否需要处理
                    if (!shouldEncrypt(originalData)) {
                        // Null, blank and already-prefixed values are written back unchanged and
                        // counted as successes. They are not added to encryptedIds, so a failed
                        // batch update does not move them to the failed count.
                        encryptResults.add(new EncryptResult(id, originalData));
                        totalSuccess.incrementAndGet();
                        continue;
                    }
                    // 需要加密的数据去除首尾空格
                    originalData = originalData.trim();

                    // 处理需要加密的数据
                    String encryptedData = encryptedDataMap.get(originalData);
                    // The cache is checked again because an earlier row in this partition, or
                    // another partition running at the same time, may have stored a ciphertext for
                    // the same value after the lookups above.
                    if (encryptedData == null) {
                        // 如果在ES中不存在，则进行加密
                        // 首先检查缓存
                        encryptedData = encryptCache.getIfPresent(originalData);
                        if (encryptedData == null) {
                            // 如果缓存中不存在，则进行加密
                            encryptedData = SpringEncryptUtils.encrypt(originalData);
                            // 将加密结果存入缓存
                            encryptCache.put(originalData, encryptedData);
                        }

                        // 检查原始数据长度（以字节为单位）
                        byte[] originalDataBytes = originalData.getBytes(StandardCharsets.UTF_8);
                        // Length is measured in UTF-8 bytes. Example: 200 common Chinese
                        // characters take 600 bytes, so the pair is not stored in the index, but
                        // the row is still updated with the ciphertext.
                        if (originalDataBytes.length <= MAX_ORIGINAL_DATA_LENGTH) {
                            // 新数据才插入ES
                            SysDataEncryptDocument document = new SysDataEncryptDocument();
                            document.setOriginalData(originalData);
                            document.setEncryptData(encryptedData);
                            newDocuments.add(document);
                        } else {
                            log.warn("原始数据长度超限，跳过ES存储。长度: {}", originalDataBytes.length);
                        }
                    }

                    // The ID is kept so a failed batch update can reclassify this row as failed.
                    encryptResults.add(new EncryptResult(id, encryptedData));
                    encryptedIds.add(id);
                    totalSuccess.incrementAndGet();
                } catch (Exception e) {
                    log.error("加密失败，数据库:{}，表:{}，ID字段:{}，数据字段:{}，ID:{}",
                            databaseName, tableName, idColumn, dataColumn, id, e);

                    XxlJobHelper.log("加密失败，数据库:{}，表:{}，ID字段:{}，数据字段:{}，ID:{}，异常:{}",
                            databaseName, tableName, idColumn, dataColumn, id, e.getMessage());

                    // A row that fails here is left out of encryptResults, so the batch update
                    // does not include it.
                    totalFail.incrementAndGet();
                    failedIds.add(id); // 记录失败的ID用于生成置空SQL
                }
            }

            // 5. 批量更新数据库
            if (!encryptResults.isEmpty()) {
                try {
                    // One statement updates the whole partition, including rows whose values are
                    // written back unchanged.
                    dataEncryptMapper.batchUpdateEncryptedData(databaseName, tableName, idColumn, dataColumn, encryptResults);
                } catch (Exception e) {
                    // Example: with 1000 encrypted rows and 250 unchanged rows, success drops by
                    // 1000 and failure rises by 1000, while the 250 unchanged rows stay counted as
                    // successes.
                    totalSuccess.addAndGet(-encryptedIds.size());
                    totalFail.addAndGet(encryptedIds.size());
                    failedIds.addAll(encryptedIds); // 记录失败的ID用于生成置空SQL
                    // 未存入ES的加密结果移出缓存，重跑时重新加密并存入ES
                    newDocuments.forEach(document -> encryptCache.invalidate(document.getOriginalData()));
                    // The rethrow reaches this method's outer catch, so the index insert below is
                    // skipped and the page continues.
                    throw e;
                }
            }

            // 6. 批量插入新数据到ES
            if (!newDocuments.isEmpty()) {
                // Runs only after the database update succeeds, so the index receives only pairs
                // whose rows were written.
                batchInsertEncryptedDataToES(newDocuments);
            }

        } catch (Exception e) {
            log.error("分片处理异常", e);
            XxlJobHelper.log("分片处理异常: {}", e.getMessage());
        }
    }

    /**
     * 判断是否需要加密
     *
     * @param data 待判断的数据
     * @return true表示需要加密，false表示不需要加密
     */
    private boolean shouldEncrypt(String data) {
        // Example: "  abc " returns true, while null, "   " and any value whose trimmed form
        // starts with PREFIX return false.
        return StrUtil.isNotBlank(data)
                && !StrUtil.startWith(data.trim(), SpringEncryptUtils.PREFIX)
                && !data.trim().isEmpty();
    }

    /**
     * 批量从ES获取已存在的加密数据
     *
     * @param originalDataList 原始数据列表
     * @return 原始数据到加密数据的映射
     */
    private Map<String, String> batchGetEncryptedDataFromES(List<String> originalDataList) {
        Map<String, String> result = new HashMap<>();

        // An empty input returns an empty mutable map without querying.
        if (originalDataList.isEmpty()) {
            return result;
        }

        try {
            // 将 originalDataList 拆分为子列表
            for (int i = 0; i < originalDataList.size(); i += ES_BATCH_SIZE) {
                // Example: 3000 values are queried as sublists covering indexes 0–1200, 1200–2400
                // and 2400–3000.
                int endIndex = Math.min(i + ES_BATCH_SIZE, originalDataList.size());
                List<String> batchList = originalDataList.subList(i, endIndex);

                SysDataEncryptParam sysDataEncryptParam = new SysDataEncryptParam(batchList);
                List<SysDataEncryptDocument> list = search(sysDataEncryptParam);

                if (CollUtil.isNotEmpty(list)) {
                    for (SysDataEncryptDocument document : list) {
                        // If the index holds several documents for one plaintext, the last one
                        // returned wins.
                        result.put(document.getOriginalData(), document.getEncryptData());
                    }
                }
            }
        } catch (Exception e) {
            // A failure stops the remaining sublists, but pairs gathered from earlier sublists are
            // still returned.
            log.error("批量查询ES加密数据失败，数据条数:{}", originalDataList.size(), e);
            XxlJobHelper.log("批量查询ES加密数据失败，数据条数:{}，异常:{}", originalDataList.size(), e.getMessage());
        }

        return result;
    }

    /**
     * 批量插入加密数据到ES
     *
     * @param documents 要插入的文档列表
     */
    private void batchInsertEncryptedDataToES(List<SysDataEncryptDocument> documents) {
        if (documents.isEmpty()) {
            return;
        }

        try {
            // 将 documents 拆分为子列表
            for (int i = 0; i < documents.size(); i += ES_BATCH_SIZE) {
                // Same chunking as the lookup, with at most ES_BATCH_SIZE documents per insert
                // call.
                int endIndex = Math.min(i + ES_BATCH_SIZE, documents.size());
                List<SysDataEncryptDocument> batchList = documents.subList(i, endIndex);

                // The count returned by the insert is only logged next to the requested size; a
                // mismatch is not acted on.
                Integer insertCount = sysDataEncryptDocumentMapper.insertBatch(batchList);

                log.info("批量插入ES加密数据成功，条数:{}，实际条数:{}", batchList.size(), insertCount);
                XxlJobHelper.log("批量插入ES加密数据成功，条数:{}，实际条数:{}", batchList.size(), insertCount);
            }
        } catch (Exception e) {
            // A failure stops the remaining chunks and is not rethrown. The database rows already
            // hold these ciphertexts, and the cache keeps the pairs.
            log.error("批量插入ES加密数据失败，数据条数:{}", documents.size(), e);
            XxlJobHelper.log("批量插入ES加密数据失败，数据条数:{}，异常:{}", documents.size(), e.getMessage());
        }
    }

    /**
     * 将列表分片
     *
     * @param list 原始列表
     * @param <T>  元素类型
     * @return 分片后的列表
     */
    private <T> List<List<T>> partitionList(List<T> list) {
        if (list.isEmpty()) {
            return Collections.emptyList();
        }

        // Lists of up to CONCURRENT_THREADS elements are returned as a single partition.
        if (list.size() <= CONCURRENT_THREADS) {
            return Collections.singletonList(list);
        }

        int partitionCount = Math.min(CONCURRENT_THREADS, list.size());
        // Example: 10000 rows give a size of 1250 and eight partitions. 10 rows give a size of 2,
        // so starts 0, 2, 4, 6 and 8 produce five partitions, and starts 10, 12 and 14 are skipped
        // below.
        int partitionSize = (int) Math.ceil((double) list.size() / partitionCount);

        List<List<T>> partitions = new ArrayList<>(partitionCount);

        for (int i = 0; i < partitionCount; i++) {
            int start = i * partitionSize;
            int end = Math.min(start + partitionSize, list.size());

            if (start < end) { // 确保不会产生空分区
                // Partitions are subList views of the page and are only read by the workers.
                partitions.add(list.subList(start, end));
            }
        }

        return partitions;
    }

    /**
     * 生成并记录用于置空加密失败数据的SQL语句
     *
     * @param databaseName 数据库名称
     * @param tableName    表名称
     * @param idColumn     ID字段名称
     * @param dataColumn   数据字段名称
     * @param failedIds    失败的ID列表
     */
    private void generateAndLogNullifySql(String databaseName, String tableName, String idColumn, String dataColumn, List<Object> failedIds) {
        // The caller already checks for an empty list, so this guard only matters for other
        // callers.
        if (failedIds.isEmpty()) {
            return;
        }

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("-- 以下SQL用于置空加密失败的数据\n");

        for (Object id : failedIds) {
            String idValue;
            // String IDs are wrapped in single quotes and other IDs use String.valueOf. Example:
            // 42 becomes 42 and a1 becomes 'a1'.
            if (id instanceof String) {
                idValue = "'" + id + "'";
            } else {
                idValue = String.valueOf(id);
            }

            // One UPDATE statement is produced per entry in failedIds.
            sqlBuilder.append(String.format(
                "UPDATE `%s`.`%s` SET `%s` = NULL WHERE `%s` = %s;\n",
                databaseName, tableName, dataColumn, idColumn, idValue
            ));
        }

        String sqlStatements = sqlBuilder.toString();
        // The SQL is only logged for a person to run; it is never executed here.
        log.warn("生成置空SQL语句:\n{}", sqlStatements);
        XxlJobHelper.log("生成置空SQL语句:\n{}", sqlStatements);
    }
}
