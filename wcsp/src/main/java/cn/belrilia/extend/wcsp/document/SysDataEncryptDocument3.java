/*
 * Maps one plaintext/ciphertext pair to a document of the sysdataencrypt3 Elasticsearch index
 * through Easy-ES annotations.
 */
package cn.belrilia.extend.wcsp.document;

import lombok.Data;

import org.dromara.easyes.annotation.IndexField;
import org.dromara.easyes.annotation.IndexId;
import org.dromara.easyes.annotation.IndexName;
import org.dromara.easyes.annotation.rely.FieldType;
import org.dromara.easyes.annotation.rely.IdType;

/**
 * 明文/密文对照表
 */
@Data
@IndexName(value = "sysdataencrypt3")
public class SysDataEncryptDocument3 {

    /**
     * Easy-ES fills in a UUID when a document is inserted without an id.
     */
    @IndexId(type = IdType.UUID)
    private String id;

    /**
     * The keyword type stores the whole string unanalysed, so a lookup matches only the exact
     * value.
     */
    @IndexField(fieldType = FieldType.KEYWORD)
    private String plaintext;

    @IndexField(fieldType = FieldType.KEYWORD)
    private String ciphertext;

}
