package cn.belrilia.extend.wcsp.dao;

import cn.belrilia.extend.wcsp.model.EncryptResult;
import cn.belrilia.extend.wcsp.model.EncryptionConfig;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DataEncryptMapper {

    /**
     * 查询需要加密的数据
     *
     * @param databaseName 数据库名称
     * @param tableName    表名
     * @param idColumn     主键字段
     * @param dataColumn   需要加密的字段
     * @param limit        查询限制数量
     * @return 需要加密的数据列表
     */
    List<EncryptResult> selectDataToEncryptNumber(
            @Param("databaseName") String databaseName,
            @Param("tableName") String tableName,
            @Param("idColumn") String idColumn,
            @Param("dataColumn") String dataColumn,
            @Param("lastId") Long lastId,
            @Param("limit") Integer limit
    );

    /**
     * 查询需要加密的数据
     *
     * @param databaseName 数据库名称
     * @param tableName    表名
     * @param idColumn     主键字段
     * @param dataColumn   需要加密的字段
     * @param limit        查询限制数量
     * @return 需要加密的数据列表
     */
    List<EncryptResult> selectDataToEncryptString(
            @Param("databaseName") String databaseName,
            @Param("tableName") String tableName,
            @Param("idColumn") String idColumn,
            @Param("dataColumn") String dataColumn,
            @Param("offset") Long offset,
            @Param("limit") Integer limit
    );

    /**
     * 批量更新加密后的数据
     *
     * @param databaseName   数据库名称
     * @param tableName      表名
     * @param idColumn       主键字段
     * @param dataColumn     需要更新的字段
     * @param encryptResults 批量更新的数据
     */
    Integer batchUpdateEncryptedData(
            @Param("databaseName") String databaseName,
            @Param("tableName") String tableName,
            @Param("idColumn") String idColumn,
            @Param("dataColumn") String dataColumn,
            @Param("list") List<EncryptResult> encryptResults
    );

    /**
     * 查询所有加密配置信息
     *
     * @return 加密配置信息列表
     */
    List<EncryptionConfig> selectAllEncryptionConfigs();

}
