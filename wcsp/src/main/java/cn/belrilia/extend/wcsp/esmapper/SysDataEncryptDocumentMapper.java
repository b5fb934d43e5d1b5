package cn.belrilia.extend.wcsp.esmapper;

import cn.belrilia.extend.wcsp.document.SysDataEncryptDocument;

import org.dromara.easyes.core.kernel.BaseEsMapper;

/**
 *  数据加密表
 *
 */
public interface SysDataEncryptDocumentMapper extends BaseEsMapper<SysDataEncryptDocument> {

}
