/*
 * Keeps a two-way mapping between plaintext and ciphertext strings that are stored as documents in
 * Elasticsearch, with two static Caffeine caches in front of it, one for each direction. loadCache
 * and loadRocksDB page through every document with search_after, sorted by plaintext and then id,
 * both descending. They copy each pair whose two sides are non-blank into the caches or into
 * RocksDB under prefixed keys. addCiphertext holds a Redis lock per plaintext while it updates or
 * inserts the Elasticsearch document, then fills both caches. getCiphertext and getPlaintext check
 * their own cache first and query Elasticsearch on a miss. logCacheStats reports both caches on a
 * fixed schedule.
 */
package cn.belrilia.extend.wcsp.provider;

import cn.belrilia.encrypt.spring.properties.RocksDBConfig;
import cn.belrilia.encrypt.spring.service.EsEncryptService;
import cn.belrilia.extend.wcsp.document.SysDataEncryptDocument3;
import cn.belrilia.extend.wcsp.esmapper.SysDataEncryptDocument3Mapper;
import cn.belrilia.framework.core.utils.StringUtils;
import cn.belrilia.framework.redis.utils.RedisUtils;

import co.elastic.clients.elasticsearch._types.FieldValue;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.xxl.job.core.context.XxlJobHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.dubbo.config.annotation.DubboService;
import org.dromara.easyes.core.biz.SAPageInfo;
import org.dromara.easyes.core.conditions.select.LambdaEsQueryWrapper;
import org.dromara.easyes.core.kernel.EsWrappers;
import org.redisson.api.RLock;
import org.rocksdb.RocksDBException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@DubboService
@RequiredArgsConstructor
public class HZEsEncryptServiceProviderImpl implements EsEncryptService {
    private final SysDataEncryptDocument3Mapper sysDataEncryptDocument3Mapper;
    /**
     * Supplies the RocksDB handle and the stringToBytes conversion that loadRocksDB uses; no other
     * method here reads it.
     */
    private final RocksDBConfig rocksDBConfig;

    // 使用读写锁来分离读写操作
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    // RocksDB key前缀常量
    private static final String PLAINTEXT_PREFIX = "plaintext:";
    /**
     * With the prefixes, both directions share one RocksDB keyspace without clashing: a string
     * that is a plaintext in one pair and a ciphertext in another gets two distinct keys.
     */
    private static final String CIPHERTEXT_PREFIX = "ciphertext:";

    /**
     * Static, so every instance of this class in the JVM shares the same entries. Each cache holds
     * at most 2,000,000 entries, and Caffeine evicts entries beyond that bound.
     */
    private static final Cache<String, String> keyForPlaintextCache;
    private static final Cache<String, String> keyForCiphertextCache;

    static {
        // recordStats is required: without it stats() in logCacheStats would return only zeros.
        keyForPlaintextCache = Caffeine.newBuilder()
                .maximumSize(2000000)
                .recordStats()  // 启用统计功能
                .build();
        keyForCiphertextCache = Caffeine.newBuilder()
                .maximumSize(2000000)
                .recordStats()  // 启用统计功能
                .build();
    }

    /**
     * 定时打印缓存统计信息
     */
    @Scheduled(fixedRate = 300000) // 每5分钟执行一次
    public void logCacheStats() {
        // These stats are cumulative since the caches were built, and invalidateAll in loadCache
        // does not reset them.
        CacheStats keyForPlaintextCacheStats = keyForPlaintextCache.stats();
        CacheStats keyForCiphertextCacheStats = keyForCiphertextCache.stats();

        // 处理无请求时的百分比计算
        long keyForPlaintextCacheRequests = keyForPlaintextCacheStats.requestCount();
        long keyForCiphertextCacheRequests = keyForCiphertextCacheStats.requestCount();

        // Caffeine reports a hit rate of 1.0 when there have been no requests, so the zero check
        // prints N/A instead of a false 100%. Example: 750 hits out of 1000 requests gives 0.75 *
        // 100, shown as "75.00".
        String plaintextHitRate = (keyForPlaintextCacheRequests == 0) ? "N/A" :
                String.format("%.2f", keyForPlaintextCacheStats.hitRate() * 100);
        String ciphertextHitRate = (keyForCiphertextCacheRequests == 0) ? "N/A" :
                String.format("%.2f", keyForCiphertextCacheStats.hitRate() * 100);

        // estimatedSize is approximate, which is enough for a periodic log line.
        long keyForPlaintextCacheSize = keyForPlaintextCache.estimatedSize();
        long keyForCiphertextCacheSize = keyForCiphertextCache.estimatedSize();

        log.info("Cache Statistics Report - keyForPlaintextCache: Size：{}, HitRate：{}%, Hits：{}, Misses：{}, Requests：{}, Evictions：{}",
                keyForPlaintextCacheSize,
                plaintextHitRate,
                keyForPlaintextCacheStats.hitCount(),
                keyForPlaintextCacheStats.missCount(),
                keyForPlaintextCacheRequests,
                keyForPlaintextCacheStats.evictionCount());

        log.info("Cache Statistics Report - keyForCiphertextCache: Size：{}, HitRate：{}%, Hits：{}, Misses：{}, Requests：{}, Evictions：{}",
                keyForCiphertextCacheSize,
                ciphertextHitRate,
                keyForCiphertextCacheStats.hitCount(),
                keyForCiphertextCacheStats.missCount(),
                keyForCiphertextCacheRequests,
                keyForCiphertextCacheStats.evictionCount());
    }

    /**
     * 核心数据加载方法，使用search_after分页加载全部数据到本地缓存
     */
    public void loadCache() {
        // The page size is also the end-of-data test further down: any page shorter than 10000 is
        // treated as the last one.
        final int pageSize = 10000;
        int pageNum = 1;
        long totalLoaded = 0;
        long totalAttempted = 0;
        log.info("开始从Elasticsearch加载缓存数据...");
        XxlJobHelper.log("开始从Elasticsearch加载缓存数据，分页大小: {}", pageSize);
        // 清空现有缓存

        keyForPlaintextCache.invalidateAll();
        // Both caches are emptied before loading, so entries that no longer exist in Elasticsearch
        // do not survive a reload. Until their pages are reloaded, getCiphertext and getPlaintext
        // miss and fall through to Elasticsearch.
        keyForCiphertextCache.invalidateAll();

        XxlJobHelper.log("查询第{}页数据，每页{}条", pageNum, pageSize);

        // 使用EasyEs的LambdaQuery构建查询，添加按索引字段的排序确保分页唯一
        LambdaEsQueryWrapper<SysDataEncryptDocument3> lambdaEsQueryWrapper = EsWrappers.lambdaQuery(SysDataEncryptDocument3.class);
                // The plaintext-then-id sort gives every document a unique sort position, which
                // search_after needs so that no record is skipped or repeated between pages.
                lambdaEsQueryWrapper.size(pageSize); // 设置每页大小

        // 添加排序
        lambdaEsQueryWrapper
                .orderByDesc(SysDataEncryptDocument3::getPlaintext)
                .orderByDesc(SysDataEncryptDocument3::getId);

        // search_after分页相关变量
        List<FieldValue> searchAfter = null;
        // The loop runs at least once. searchAfter starts as null, so the first query reads from
        // the start of the sort order.
        boolean hasMoreData = true;
        long totalSkippedRecords = 0;

        // 分页查询所有数据
        while (hasMoreData) {
            SAPageInfo<SysDataEncryptDocument3> documents;
            try {
                // 使用 searchAfterPage 方法进行分页查询
                documents = sysDataEncryptDocument3Mapper.searchAfterPage(lambdaEsQueryWrapper, searchAfter, pageSize);
                // 记录查询结果信息用于调试
                if (documents.getNextSearchAfter() != null) {
                    // This line is logged only when a next cursor came back; the cursor itself is
                    // still taken as-is on the next line.
                    XxlJobHelper.log("第{}页查询完成，获取{}条记录，searchAfter值长度: {}",
                            pageNum,
                            documents.getList() != null ? documents.getList().size() : 0,
                            documents.getNextSearchAfter().size());
                }
                // 更新 searchAfter 值为当前页最后一条记录的排序值，用于下一页查询
                searchAfter = documents.getNextSearchAfter();
            } catch (Exception e) {
                log.error("查询第{}页数据失败", pageNum, e);
                XxlJobHelper.log("查询第{}页数据失败: {}", pageNum, e.getMessage());
                // A failed page stops the whole load. The caches keep whatever earlier pages put
                // in, which can be only part of the data.
                throw new RuntimeException("查询数据失败，页码: " + pageNum, e);
            }

            // An empty page ends the loop, which happens when the total is an exact multiple of
            // the page size. For example, 20000 documents give pages of 10000 and 10000, and then
            // an empty third query.
            if (documents.getList() == null || documents.getList().isEmpty()) {
                XxlJobHelper.log("查询结果为空，结束缓存加载");
                break;
            }

            XxlJobHelper.log("处理第{}页的{}条数据", pageNum, documents.getList().size());

            int pageLoaded = 0;
            int pageSkipped = 0;
            for (SysDataEncryptDocument3 record : documents.getList()) {
                totalAttempted++;
                String plaintext = record.getPlaintext();
                String ciphertext = record.getCiphertext();
                String id = record.getId();

                // The counter runs across all pages, so progress is logged every 10000 attempted
                // records, whether or not they were skipped.
                if (totalAttempted % 10000 == 0) {
                    XxlJobHelper.log("处理进度: 已尝试{}条记录，当前ID: {}", totalAttempted, id);
                }

                // A record counts as skipped when either side is blank. Such records are never
                // cached, and they appear in the difference reported after the loop.
                if (StringUtils.isBlank(plaintext) || StringUtils.isBlank(ciphertext)) {
                    pageSkipped++;
                    totalSkippedRecords++;
                    continue; // 跳过空值
                }

                try {
                    // put overwrites. If two records share a plaintext, the one processed later in
                    // the descending sort order wins. The same holds in the reverse cache for
                    // records that share a ciphertext.
                    keyForPlaintextCache.put(plaintext, ciphertext);
                    keyForCiphertextCache.put(ciphertext, plaintext);
                    pageLoaded++;
                    totalLoaded++;
                } catch (Exception e) {
                    pageSkipped++;
                    totalSkippedRecords++;
                    log.error("缓存数据失败 - ID: {}", id, e);
                    continue;
                }
            }

            XxlJobHelper.log("第{}页处理完成，成功{}条，跳过{}条，累计加载{}条", pageNum, pageLoaded, pageSkipped, totalLoaded);

            // 检查是否还有更多数据
            // 如果返回的数据少于页面大小，说明这是最后一页
            if (documents.getList().size() < pageSize) {
                XxlJobHelper.log("当前页数据少于页面大小({})，实际获取{}条，结束缓存加载", pageSize, documents.getList().size());
                hasMoreData = false;
            } else {
                hasMoreData = true;
            }

            pageNum++;
        }

        log.info("缓存加载完成，总共尝试加载{}条记录，实际加载{}条记录，跳过{}条记录",
                totalAttempted, totalLoaded, totalSkippedRecords);
        XxlJobHelper.log("缓存加载完成，总共尝试加载{}条记录，实际加载{}条记录，跳过{}条记录",
                totalAttempted, totalLoaded, totalSkippedRecords);

        // 验证加载结果
        try {
            // The count query has no condition, so it covers all documents, blank ones included.
            // The difference from totalLoaded therefore includes every skipped record.
            long dbCount = sysDataEncryptDocument3Mapper.selectCount(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class));
            XxlJobHelper.log("数据库总记录数: {}, 缓存加载记录数: {}, 差异: {}",
                    dbCount, totalLoaded, dbCount - totalLoaded);
        } catch (Exception e) {
            XxlJobHelper.log("无法获取数据库总记录数: {}", e.getMessage());
        }

        // The cache sizes can be lower than totalLoaded: two records with the same plaintext each
        // count as loaded but leave one entry.
        log.info("当前缓存大小 - 明文缓存: {}，密文缓存: {}",
                keyForPlaintextCache.estimatedSize(),
                keyForCiphertextCache.estimatedSize());
        XxlJobHelper.log("当前缓存大小 - 明文缓存: {}，密文缓存: {}",
                keyForPlaintextCache.estimatedSize(),
                keyForCiphertextCache.estimatedSize());
    }

    /**
     * 使用search_after分页将数据加载到RocksDB
     */
    public void loadRocksDB() {
        // Paging, sorting and stopping rules are the same as in loadCache, including the empty
        // page that follows an exact multiple of 10000.
        final int pageSize = 10000;
        int pageNum = 1;
        long totalLoaded = 0;
        long totalAttempted = 0;

        log.info("开始从Elasticsearch加载数据到RocksDB...");
        // Unlike loadCache, nothing is cleared first. Existing RocksDB keys stay, and keys that
        // occur again are overwritten.
        XxlJobHelper.log("开始从Elasticsearch加载数据到RocksDB，分页大小: {}", pageSize);

        XxlJobHelper.log("查询第{}页数据，每页{}条", pageNum, pageSize);

        // 使用EasyEs的LambdaQuery构建查询
        LambdaEsQueryWrapper<SysDataEncryptDocument3> lambdaEsQueryWrapper = EsWrappers.lambdaQuery(SysDataEncryptDocument3.class);
        lambdaEsQueryWrapper.size(pageSize);

        // 添加排序
        lambdaEsQueryWrapper
                .orderByDesc(SysDataEncryptDocument3::getPlaintext)
                .orderByDesc(SysDataEncryptDocument3::getId);

        // search_after分页相关变量
        List<FieldValue> searchAfter = null;
        boolean hasMoreData = true;
        long totalSkippedRecords = 0;

        // 分页查询所有数据
        while (hasMoreData) {
            SAPageInfo<SysDataEncryptDocument3> documents;
            try {
                // 使用 searchAfterPage 方法进行分页查询
                documents = sysDataEncryptDocument3Mapper.searchAfterPage(lambdaEsQueryWrapper, searchAfter, pageSize);
                // 记录查询结果信息用于调试
                if (documents.getNextSearchAfter() != null) {
                    XxlJobHelper.log("第{}页查询完成，获取{}条记录，searchAfter值长度: {}",
                            pageNum,
                            documents.getList() != null ? documents.getList().size() : 0,
                            documents.getNextSearchAfter().size());
                }
                // 更新 searchAfter 值为当前页最后一条记录的排序值，用于下一页查询
                searchAfter = documents.getNextSearchAfter();
            } catch (Exception e) {
                log.error("查询第{}页数据失败", pageNum, e);
                XxlJobHelper.log("查询第{}页数据失败: {}", pageNum, e.getMessage());
                throw new RuntimeException("查询数据失败，页码: " + pageNum, e);
            }

            if (documents.getList() == null || documents.getList().isEmpty()) {
                XxlJobHelper.log("查询结果为空，结束RocksDB加载");
                break;
            }

            XxlJobHelper.log("处理第{}页的{}条数据", pageNum, documents.getList().size());

            int pageLoaded = 0;
            int pageSkipped = 0;

            try {
                // The write lock is held for one page at a time and is released in finally, even
                // when a put throws something other than RocksDBException.
                readWriteLock.writeLock().lock(); // 获取写锁

                for (SysDataEncryptDocument3 record : documents.getList()) {
                    totalAttempted++;
                    String plaintext = record.getPlaintext();
                    String ciphertext = record.getCiphertext();
                    String id = record.getId();

                    if (totalAttempted % 10000 == 0) {
                        XxlJobHelper.log("处理进度: 已尝试{}条记录，当前ID: {}", totalAttempted, id);
                    }

                    if (StringUtils.isBlank(plaintext) || StringUtils.isBlank(ciphertext)) {
                        pageSkipped++;
                        totalSkippedRecords++;
                        continue; // 跳过空值
                    }

                    try {
                        // 存储明文到密文的映射
                        String plaintextKey = PLAINTEXT_PREFIX + plaintext;
                        // The plaintext key is written first. If the second put then fails, this
                        // key stays written, yet the record is still counted as skipped.
                        rocksDBConfig.getRocksDB().put(
                                RocksDBConfig.stringToBytes(plaintextKey),
                                RocksDBConfig.stringToBytes(ciphertext)
                        );

                        // 存储密文到明文的映射
                        String ciphertextKey = CIPHERTEXT_PREFIX + ciphertext;
                        rocksDBConfig.getRocksDB().put(
                                RocksDBConfig.stringToBytes(ciphertextKey),
                                RocksDBConfig.stringToBytes(plaintext)
                        );

                        pageLoaded++;
                        totalLoaded++;
                    } catch (RocksDBException e) {
                        // A RocksDBException from either put skips only that record; the rest of
                        // the page goes on.
                        pageSkipped++;
                        totalSkippedRecords++;
                        log.error("加载数据到RocksDB失败 - ID: {}", id, e);
                        continue;
                    }
                }

                XxlJobHelper.log("第{}页处理完成，成功{}条，跳过{}条，累计加载{}条", pageNum, pageLoaded, pageSkipped, totalLoaded);

            } finally {
                readWriteLock.writeLock().unlock(); // 释放写锁
            }

            // 检查是否还有更多数据
            if (documents.getList().size() < pageSize) {
                // Same end-of-data rule as loadCache: a page shorter than pageSize means no
                // further query is made.
                XxlJobHelper.log("当前页数据少于页面大小({})，实际获取{}条，结束RocksDB加载", pageSize, documents.getList().size());
                hasMoreData = false;
            } else {
                hasMoreData = true;
            }

            pageNum++;
        }

        log.info("RocksDB数据加载完成，总共尝试加载{}条记录，实际加载{}条记录，跳过{}条记录",
                totalAttempted, totalLoaded, totalSkippedRecords);
        XxlJobHelper.log("RocksDB数据加载完成，总共尝试加载{}条记录，实际加载{}条记录，跳过{}条记录",
                totalAttempted, totalLoaded, totalSkippedRecords);

        // 验证加载结果
        try {
            // As in loadCache, the difference from the unfiltered count includes records skipped
            // for blank fields or failed writes.
            long dbCount = sysDataEncryptDocument3Mapper.selectCount(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class));
            XxlJobHelper.log("数据库总记录数: {}, RocksDB加载记录数: {}, 差异: {}",
                    dbCount, totalLoaded, dbCount - totalLoaded);
        } catch (Exception e) {
            XxlJobHelper.log("无法获取数据库总记录数: {}", e.getMessage());
        }

        log.info("RocksDB数据加载完成");
        XxlJobHelper.log("RocksDB数据加载完成");
    }

    @Override
    public void addCiphertext(String plaintext, String ciphertext) {
        // A blank plaintext or ciphertext makes the call return silently, writing nothing.
        if (StringUtils.isBlank(plaintext) || StringUtils.isBlank(ciphertext)) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("addCiphertext plaintext: {} ciphertext: {}", plaintext, ciphertext);
        }

        // The lock is named after the plaintext, so concurrent calls for the same plaintext run
        // one at a time across processes that share Redis, while calls for different plaintexts do
        // not block each other.
        String key = "addCiphertext:" + plaintext;
        RLock lock = RedisUtils.getClient().getLock(key);
        try {
            // The call waits up to 3 seconds for the lock. If it does not get it, the call returns
            // with no write and only a debug log. An interrupt while waiting is rethrown as a
            // RuntimeException.
            if (lock.tryLock(3, TimeUnit.SECONDS)) {
                try {
                    // 检查是否已存在相同的明文记录
                    SysDataEncryptDocument3 existingDocument = null;
                    try {
                        // Any exception from selectOne leads to the fallback. The fallback lists
                        // every document with this plaintext and takes the first one.
                        existingDocument = sysDataEncryptDocument3Mapper.selectOne(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class)
                                .eq(SysDataEncryptDocument3::getPlaintext, plaintext));
                    } catch (Exception e) {
                        log.warn("查询现有明文和密文记录失败，将只取其中一条记录: ciphertext：{}. error：{}", ciphertext, e.getMessage());
                        // 当存在多条相同 plaintext 记录时，直接取第一条记录
                        List<SysDataEncryptDocument3> existingDocuments = sysDataEncryptDocument3Mapper.selectList(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class)
                                .eq(SysDataEncryptDocument3::getPlaintext, plaintext));
                        existingDocument = existingDocuments.get(0);
                    }

                    // Only the found document gets the new ciphertext. Other documents with the
                    // same plaintext keep their old values.
                    if (existingDocument != null) {
                        // 更新现有记录
                        existingDocument.setCiphertext(ciphertext);
                        sysDataEncryptDocument3Mapper.updateById(existingDocument);
                        if (log.isDebugEnabled()) {
                            log.debug("ES 更新现有的加密记录: plaintext {} ciphertext {}", plaintext, ciphertext);
                        }
                    } else {
                        // 插入新记录
                        SysDataEncryptDocument3 document = new SysDataEncryptDocument3();
                        document.setPlaintext(plaintext);
                        document.setCiphertext(ciphertext);
                        // A new document is created only when no document with this plaintext was
                        // found.
                        sysDataEncryptDocument3Mapper.insert(document);
                        if (log.isDebugEnabled()) {
                            log.debug("ES 插入新的加密记录: plaintext {} ciphertext {}", plaintext, ciphertext);
                        }
                    }

                    // 添加到本地缓存
                    keyForPlaintextCache.put(plaintext, ciphertext);
                    // The caches are written only after the Elasticsearch write succeeds. The
                    // reverse entry for any previous ciphertext is not removed from
                    // keyForCiphertextCache.
                    keyForCiphertextCache.put(ciphertext, plaintext);

                } catch (Exception e) {
                    log.error("addCiphertext 失败，ciphertext: {}", ciphertext, e);
                    // The exception is rethrown to the caller after logging, and the finally block
                    // still releases the lock.
                    throw e;
                } finally {
                    lock.unlock();
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("addCiphertext 锁被其他线程占用，plaintext: {}, ciphertext: {}", plaintext, ciphertext);
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getCiphertext(String plaintext) {
        // A blank input returns null without touching the cache or Elasticsearch.
        if (StringUtils.isBlank(plaintext)) {
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("getCiphertext plaintext: {}", plaintext);
        }

        // 先查本地缓存
        String ciphertext = keyForPlaintextCache.getIfPresent(plaintext);
        // A cache hit returns at once. Entries come from loadCache, addCiphertext or an earlier
        // miss in this method.
        if (ciphertext != null) {
            if (log.isDebugEnabled()) {
                log.debug("getCiphertext 本地缓存命中 ciphertext: {} plaintext: {}", ciphertext, plaintext);
            }
            return ciphertext;
        }

        // 本地缓存未命中再查ES
        SysDataEncryptDocument3 document = null;
        try {
            // On any exception, the fallback lists every matching document and uses the first one.
            document = sysDataEncryptDocument3Mapper.selectOne(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class)
                    .eq(SysDataEncryptDocument3::getPlaintext, plaintext));
        } catch (Exception e) {
            log.warn("查询现有密文记录失败，将只取其中一条记录: error：{}", e.getMessage());
            // 当存在多条相同 plaintext 记录时，直接取第一条记录
            List<SysDataEncryptDocument3> existingDocuments = sysDataEncryptDocument3Mapper.selectList(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class)
                    .eq(SysDataEncryptDocument3::getPlaintext, plaintext));
            document = existingDocuments.get(0);
        }
        // When no document is found, the result is null.
        ciphertext = document == null ? null : document.getCiphertext();

        if (ciphertext != null) {
            if (log.isDebugEnabled()) {
                log.debug("getCiphertext es命中 ciphertext: {} plaintext: {}", ciphertext, plaintext);
            }
            // Only the plaintext-to-ciphertext cache is filled here. Null results are not cached,
            // so each later miss for an unknown plaintext queries Elasticsearch again.
            keyForPlaintextCache.put(plaintext, ciphertext);
        }

        return ciphertext;
    }

    @Override
    public String getPlaintext(String ciphertext) {
        // Mirrors getCiphertext in the other direction, using keyForCiphertextCache and the
        // ciphertext field.
        if (StringUtils.isBlank(ciphertext)) {
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("getPlaintext ciphertext: {}", ciphertext);
        }

        // 先查本地缓存
        String plaintext = keyForCiphertextCache.getIfPresent(ciphertext);
        // A cache hit returns at once, without querying Elasticsearch.
        if (plaintext != null) {
            if (log.isDebugEnabled()) {
                log.debug("getPlaintext 本地缓存命中 ciphertext: {} plaintext: {}", ciphertext, plaintext);
            }
            return plaintext;
        }

        // 本地缓存未命中再查ES
        SysDataEncryptDocument3 document = null;
        try {
            // If selectOne throws, the fallback lists every document with this ciphertext and
            // takes the first one.
            document = sysDataEncryptDocument3Mapper.selectOne(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class)
                    .eq(SysDataEncryptDocument3::getCiphertext, ciphertext));
        } catch (Exception e) {
            log.warn("查询现有明文记录失败，将只取其中一条记录: ciphertext：{}, error：{}", ciphertext, e.getMessage());
            // 当存在多条相同 ciphertext 记录时，直接取第一条记录
            List<SysDataEncryptDocument3> existingDocuments = sysDataEncryptDocument3Mapper.selectList(EsWrappers.lambdaQuery(SysDataEncryptDocument3.class)
                    .eq(SysDataEncryptDocument3::getCiphertext, ciphertext));
            document = existingDocuments.get(0);
        }
        // When no document is found, the result is null.
        plaintext = document == null ? null : document.getPlaintext();

        if (plaintext != null) {
            if (log.isDebugEnabled()) {
                log.debug("getPlaintext es命中 ciphertext: {} plaintext: {}", ciphertext, plaintext);
            }
            // Only the reverse cache is filled, and a null result is never cached.
            keyForCiphertextCache.put(ciphertext, plaintext);
        }

        return plaintext;
    }
}
