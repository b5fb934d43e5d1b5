/*
 * Copies pairs from the sysdataencrypt index into the index mapped by SysDataEncryptDocument3, as
 * an XXL-JOB task that writes progress to both SLF4J and the job log. migrateDataWithPagination
 * walks the source with search_after pages of 10000, sorted by originalData descending. It puts
 * the SM4 output of originalData (using the password from getMaxVersionGroupConfig) into
 * plaintext, copies encryptData unchanged into ciphertext, and passes each page to insertBatch.
 * insertBatch drops blank pairs and pairs whose plaintext or ciphertext already exists in the
 * target, then bulk-inserts the rest. A failed query or bulk insert aborts the whole run, while a
 * failed per-row encryption only skips that row.
 */
package cn.belrilia.extend.wcsp.esservice;

import cn.hutool.core.collection.CollUtil;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.extend.wcsp.document.SysDataEncryptDocument;
import cn.belrilia.extend.wcsp.document.SysDataEncryptDocument3;
import cn.belrilia.extend.wcsp.esmapper.SysDataEncryptDocument3Mapper;
import cn.belrilia.extend.wcsp.esmapper.SysDataEncryptDocumentMapper;
import cn.belrilia.framework.core.utils.StringUtils;

import co.elastic.clients.elasticsearch._types.FieldValue;

import com.xxl.job.core.context.XxlJobHelper;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.dromara.easyes.core.biz.SAPageInfo;
import org.dromara.easyes.core.conditions.select.LambdaEsQueryWrapper;
import org.dromara.easyes.core.kernel.EsWrappers;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class SysDataEncryptDocument3Manager {

    /**
     * 加密配置属性
     */
    private final FieldEncryptorProperties fieldEncryptorProperties;

    /**
     * Source index, read only through searchAfterPage.
     */
    private final SysDataEncryptDocumentMapper sysDataEncryptDocumentMapper;

    /**
     * Target index, used by insertBatch both for the per-row existence lookups and for the bulk
     * insert.
     */
    private final SysDataEncryptDocument3Mapper sysDataEncryptDocument3Mapper;

    public void migrateDataWithPagination() {
        // Also the stop threshold: a page returning fewer rows than this ends the loop.
        int pageSize = 10000; // 默认分页大小
        int pageNum = 1;
        // Sums the sizes of the lists handed to insertBatch, not the counts it returns, so rows it
        // skips as blank, duplicate or conflicting are still included here.
        long totalMigrated = 0L;

        log.info("开始数据迁移，分页大小: {}", pageSize);
        XxlJobHelper.log("开始数据迁移，分页大小: {}", pageSize);
        XxlJobHelper.log("开始查询第{}页数据，每页{}条", pageNum, pageSize);

        // 查询条件在所有分页中共用
        LambdaEsQueryWrapper<SysDataEncryptDocument> lambdaEsQueryWrapper = EsWrappers.lambdaQuery(SysDataEncryptDocument.class);
        // search_after needs a sort; the last sort value of each page becomes the cursor for the
        // next request.
        lambdaEsQueryWrapper.size(pageSize);
        lambdaEsQueryWrapper.orderByDesc(SysDataEncryptDocument::getOriginalData);

        // 首次查询，searchAfter为null
        List<FieldValue> searchAfter = null;
        // Set to false only by a short page; an empty page leaves through the break below instead.
        boolean hasMoreData = true;

        while (hasMoreData) {
            // 查询旧索引数据
            SAPageInfo<SysDataEncryptDocument> oldDocuments;
            try {
                // The wrapper size and the pageSize argument are equal, so each call fetches up to
                // 10000 hits after the current cursor.
                oldDocuments = sysDataEncryptDocumentMapper.searchAfterPage(lambdaEsQueryWrapper, searchAfter, pageSize);
                XxlJobHelper.log("查询第{}页完成，获取到{}条记录", pageNum,
                        oldDocuments.getList() != null ? oldDocuments.getList().size() : 0);

                // 更新searchAfter游标为下一页的起始位置
                searchAfter = oldDocuments.getNextSearchAfter();

            } catch (Exception e) {
                log.error("查询第{}页数据失败", pageNum, e);
                XxlJobHelper.log("查询第{}页数据失败: {}", pageNum, e.getMessage());
                // Wrapping and rethrowing ends the job with the failing page number; pages
                // inserted before this point stay in the target index.
                throw new RuntimeException("查询数据失败，页码: " + pageNum, e);
            }

            // 检查是否没有更多数据
            if (oldDocuments.getList() == null || oldDocuments.getList().isEmpty()) {
                XxlJobHelper.log("查询结果为空，结束数据迁移");
                break;
            }

            // 转换并准备插入新索引
            List<SysDataEncryptDocument3> newDocuments = new ArrayList<>(oldDocuments.getList().size());
            XxlJobHelper.log("开始处理第{}页的{}条数据", pageNum, oldDocuments.getList().size());

            // Read once per page rather than once per row, so every row of a page uses the same
            // password.
            String password = fieldEncryptorProperties.getMaxVersionGroupConfig().getPassword();
            int processedCount = 0;

            for (SysDataEncryptDocument oldDoc : oldDocuments.getList()) {
                try {
                    SysDataEncryptDocument3 newDoc = new SysDataEncryptDocument3();
                    // Any exception thrown while encrypting this value is caught below, and the
                    // row is left out of the page.
                    newDoc.setPlaintext(EncryptUtils.encryptBySm4(oldDoc.getOriginalData(), password));
                    newDoc.setCiphertext(oldDoc.getEncryptData());
                    newDocuments.add(newDoc);
                    processedCount++;

                    // 记录进度
                    if (processedCount % 2000 == 0) { // 每2000条记录一次日志
                        XxlJobHelper.log("已处理第{}页中的{}条数据", pageNum, processedCount);
                    }
                } catch (Exception e) {
                    // The failed row is identified by its encryptData, and processing continues
                    // with the next row of the page.
                    log.error("处理数据失败，encryptData: {}", oldDoc.getEncryptData(), e);
                    XxlJobHelper.log("处理数据失败，encryptData: {}, 错误: {}", oldDoc.getEncryptData(), e.getMessage());
                    // 跳过这条数据
                }
            }

            XxlJobHelper.log("第{}页数据处理完成，成功处理{}条数据", pageNum, processedCount);

            // 批量插入新索引
            if (!newDocuments.isEmpty()) {
                try {
                    XxlJobHelper.log("开始插入第{}页的{}条数据到新索引", pageNum, newDocuments.size());
                    // inserted can be lower than newDocuments.size() because insertBatch skips
                    // some rows; here it is only logged.
                    Integer inserted = insertBatch(newDocuments);
                    totalMigrated += newDocuments.size();

                    log.info("第{}页数据迁移完成，本页迁移: {} 条, 累计迁移: {} 条", pageNum, newDocuments.size(), totalMigrated);
                    XxlJobHelper.log("第{}页数据迁移完成，本页迁移: {} 条, 累计迁移: {} 条，实际插入: {} 条",
                            pageNum, newDocuments.size(), totalMigrated, inserted);
                } catch (Exception e) {
                    log.error("插入第{}页数据失败", pageNum, e);
                    XxlJobHelper.log("插入第{}页数据失败: {}", pageNum, e.getMessage());
                    // Aborts the whole migration; the loop does not go on to later pages.
                    throw new RuntimeException("数据插入失败，页码: " + pageNum, e);
                }
            } else {
                XxlJobHelper.log("第{}页没有需要插入的数据", pageNum);
            }

            // 判断是否还有更多数据
            if (oldDocuments.getList().size() < pageSize) {
                // 当前页数据少于页面大小，说明没有更多数据了
                XxlJobHelper.log("当前页数据少于页面大小({})，结束数据迁移", pageSize);
                // Example: a page of 10000 rows continues, a page of 9999 stops here. A total that
                // is an exact multiple of 10000 needs one more round and ends through the
                // empty-page break.
                hasMoreData = false;
            } else {
                // 当前页数据等于页面大小，继续查询下一页
                XxlJobHelper.log("当前页数据等于页面大小，继续查询下一页");
                hasMoreData =true;
            }

            // pageNum is used only in log text; paging itself is driven by the searchAfter cursor.
            pageNum++;
        }

        log.info("数据迁移完成，总共迁移 {} 条记录", totalMigrated);
        XxlJobHelper.log("数据迁移完成，总共迁移 {} 条记录", totalMigrated);
    }


    /**
     * Returns the mapper's insert count, or 0 when nothing is left to insert. Each non-blank row
     * costs one or two selectOne queries, so a 10000-row page can take up to 20000 lookups before
     * the single bulk write. Rows are checked only against the index and not against each other,
     * so two equal pairs in the same list both pass and are both inserted.
     */
    public Integer insertBatch(List<SysDataEncryptDocument3> documentList) {
        // 0. 参数校验
        if (CollUtil.isEmpty(documentList)) {
            XxlJobHelper.log("待插入的文档列表为空");
            return 0;
        }

        // 1. 数据去重和重复检查
        List<SysDataEncryptDocument3> documentsToInsert = new ArrayList<>();
        int duplicateCount = 0;
        int conflictCount = 0;

        XxlJobHelper.log("开始处理 {} 条待插入记录", documentList.size());

        for (int i = 0; i < documentList.size(); i++) {
            SysDataEncryptDocument3 document = documentList.get(i);

            // 基础数据校验
            String plaintext = document.getPlaintext();
            String ciphertext = document.getCiphertext();

            // A blank pair is dropped without counting as a duplicate or a conflict, so the skip
            // totals logged later leave it out.
            if (StringUtils.isBlank(plaintext) || StringUtils.isBlank(ciphertext)) {
                log.warn("跳过空的明文或密文记录: plaintext={}, ciphertext={}", plaintext, ciphertext);
                XxlJobHelper.log("跳过空的明文或密文记录: plaintext={}, ciphertext={}", plaintext, ciphertext);
                continue;
            }

            boolean shouldInsert = true; // 标记是否需要插入

            // 检查是否存在相同明文但不同密文的情况（数据冲突）
            SysDataEncryptDocument3 existingByPlaintext = sysDataEncryptDocument3Mapper.selectOne(
                    EsWrappers.lambdaQuery(SysDataEncryptDocument3.class)
                            .eq(SysDataEncryptDocument3::getPlaintext, plaintext)
            );

            // Any existing row with this plaintext skips the new row: an equal ciphertext counts
            // as a duplicate, a different one as a conflict. Existing documents are never updated.
            if (existingByPlaintext != null) {
                if (!ciphertext.equals(existingByPlaintext.getCiphertext())) {
                    // 明文相同但密文不同，这是数据冲突
                    log.error("明文冲突: 明文 '{}' 已存在但对应不同的密文。现有密文: '{}', 新密文: '{}'",
                            plaintext, existingByPlaintext.getCiphertext(), ciphertext);
                    XxlJobHelper.log("明文冲突: 明文 '{}' 已存在但对应不同的密文。现有密文: '{}', 新密文: '{}'",
                            plaintext, existingByPlaintext.getCiphertext(), ciphertext);
                    conflictCount++;
                } else {
                    // 明文和密文都相同，这是重复数据
                    log.debug("跳过重复的明文记录: plaintext={}", plaintext);
                    XxlJobHelper.log("跳过重复的明文记录: plaintext={}", plaintext);
                    duplicateCount++;
                }
                shouldInsert = false; // 已有明文记录，无论哪种情况都不需要插入
            }

            // 如果还没决定跳过，继续检查密文
            if (shouldInsert) {
                // Reached only when the plaintext was absent; this catches a ciphertext that is
                // already paired with a different plaintext.
                SysDataEncryptDocument3 existingByCiphertext = sysDataEncryptDocument3Mapper.selectOne(
                        EsWrappers.lambdaQuery(SysDataEncryptDocument3.class)
                                .eq(SysDataEncryptDocument3::getCiphertext, ciphertext)
                );

                if (existingByCiphertext != null) {
                    if (!plaintext.equals(existingByCiphertext.getPlaintext())) {
                        // 密文相同但明文不同，这是数据冲突
                        log.error("密文冲突: 密文 '{}' 已存在但对应不同的明文。现有明文: '{}', 新明文: '{}'",
                                ciphertext, existingByCiphertext.getPlaintext(), plaintext);
                        XxlJobHelper.log("密文冲突: 密文 '{}' 已存在但对应不同的明文。现有明文: '{}', 新明文: '{}'",
                                ciphertext, existingByCiphertext.getPlaintext(), plaintext);
                        conflictCount++;
                    } else {
                        // 明文和密文都相同，这是重复数据
                        log.debug("跳过重复的密文记录: ciphertext={}", ciphertext);
                        XxlJobHelper.log("跳过重复的密文记录: ciphertext={}", ciphertext);
                        duplicateCount++;
                    }
                    shouldInsert = false; // 已有密文记录，跳过
                }
            }

            // 最终决定：只有既不存在相同明文，也不存在相同密文时才插入
            if (shouldInsert) {
                documentsToInsert.add(document);
            }

            // 每处理1000条记录输出一次进度
            if ((i + 1) % 1000 == 0 || i + 1 == documentList.size()) {
                // Logs at every 1000th row and at the last row, e.g. 2500 rows log at 1000, 2000
                // and 2500.
                XxlJobHelper.log("已处理 {}/{} 条记录，当前待插入: {} 条，重复: {} 条，冲突: {} 条",
                        i + 1, documentList.size(), documentsToInsert.size(), duplicateCount, conflictCount);
            }
        }

        // 2. 没有需要插入的记录，直接返回
        if (documentsToInsert.isEmpty()) {
            log.info("没有需要插入的新记录。重复记录: {} 条, 冲突记录: {} 条", duplicateCount, conflictCount);
            XxlJobHelper.log("没有需要插入的新记录。重复记录: {} 条, 冲突记录: {} 条", duplicateCount, conflictCount);
            // The early return avoids calling the bulk insert with an empty list.
            return 0;
        }

        // 3. 记录去重统计信息
        log.info("准备插入 {} 条新记录，跳过 {} 条记录 (重复: {} 条, 冲突: {} 条)",
                documentsToInsert.size(), duplicateCount + conflictCount, duplicateCount, conflictCount);
        XxlJobHelper.log("准备插入 {} 条新记录，跳过 {} 条记录 (重复: {} 条, 冲突: {} 条)",
                documentsToInsert.size(), duplicateCount + conflictCount, duplicateCount, conflictCount);

        // 4. 批量插入文档
        try {
            XxlJobHelper.log("开始批量插入 {} 条记录到数据库", documentsToInsert.size());
            // A null result is logged as 0 but returned to the caller as null.
            Integer result = sysDataEncryptDocument3Mapper.insertBatch(documentsToInsert);

            log.info("成功插入 {} 条记录", result != null ? result : 0);
            XxlJobHelper.log("成功插入 {} 条记录", result != null ? result : 0);

            return result;
        } catch (Exception e) {
            log.error("批量插入失败，准备插入 {} 条记录", documentsToInsert.size(), e);
            XxlJobHelper.log("批量插入失败，准备插入 {} 条记录，错误: {}", documentsToInsert.size(), e.getMessage());
            // Rethrown unchanged; migrateDataWithPagination wraps it with the page number.
            throw e;
        }
    }

}
