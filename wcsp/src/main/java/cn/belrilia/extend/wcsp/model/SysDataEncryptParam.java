/*
 * Wraps a list of original data strings; the no-argument constructor leaves that list null until a
 * setter fills it.
 */
package cn.belrilia.extend.wcsp.model;

import java.util.List;

import lombok.Data;

@Data
public class SysDataEncryptParam {

    private List<String> originalDataList;

    public SysDataEncryptParam() {
    }

    public SysDataEncryptParam(List<String> originalDataList) {
        this.originalDataList = originalDataList;
    }
}
