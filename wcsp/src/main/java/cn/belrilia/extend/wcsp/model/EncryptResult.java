/*
 * Pairs a record id of any type with a data string.
 */
package cn.belrilia.extend.wcsp.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EncryptResult {

    private Object id;
    private String data;
}
