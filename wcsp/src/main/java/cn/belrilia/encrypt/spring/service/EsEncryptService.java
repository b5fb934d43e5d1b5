/*
 * Contract for storing a plaintext/ciphertext pair and looking it up from either side.
 */
package cn.belrilia.encrypt.spring.service;

/**
 * 明文/密文对照服务
 */
public interface EsEncryptService {

    void addCiphertext(String plaintext, String ciphertext);

    String getCiphertext(String plaintext);

    String getPlaintext(String ciphertext);
}
