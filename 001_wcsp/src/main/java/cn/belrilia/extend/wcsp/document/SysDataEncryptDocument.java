package cn.belrilia.extend.wcsp.document;

import lombok.Data;

import org.dromara.easyes.annotation.IndexId;
import org.dromara.easyes.annotation.IndexName;

@Data
@IndexName("sysdataencrypt")
public class SysDataEncryptDocument {
    /**
     * id(原文)
     */
    @IndexId
    private String originalData;

    /**
     * 密文
     */
    private String encryptData;
}
