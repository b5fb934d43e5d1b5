/*
 * Lombok-generated holder for one encryption configuration row; batch encryption reads its table
 * and column settings.
 */
package cn.belrilia.extend.wcsp.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class EncryptionConfig implements Serializable {

    private Long id;
    private String databaseName;
    private String tableName;
    private String idColumn;
    private String dataColumn;
    private String idType;
    /**
     * Only Boolean.TRUE enables the config; null counts as disabled.
     */
    private Boolean enabled;
}
