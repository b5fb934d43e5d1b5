/*
 * Elasticsearch document for the sysdataencrypt index, keyed by originalData as its id, holding a
 * paired encryptData.
 */
package cn.belrilia.extend.wcsp.document;

import lombok.Data;

import org.dromara.easyes.annotation.IndexId;
import org.dromara.easyes.annotation.IndexName;

/**
 * 数据加密表
 */
@Data
@IndexName(value = "sysdataencrypt")
public class SysDataEncryptDocument {

    @IndexId
    private String originalData;

    private String encryptData;

}
