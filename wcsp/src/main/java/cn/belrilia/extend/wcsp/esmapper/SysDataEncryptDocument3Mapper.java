package cn.belrilia.extend.wcsp.esmapper;

import cn.belrilia.extend.wcsp.document.SysDataEncryptDocument3;

import org.dromara.easyes.core.kernel.BaseEsMapper;

/**
 *  数据加密表
 *
 */
public interface SysDataEncryptDocument3Mapper extends BaseEsMapper<SysDataEncryptDocument3> {

}
