/*
 * Wraps one shared Jasypt password-based encryptor, so the same key encrypts and decrypts stored
 * text.
 */
package com.prinemex.common.util;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * 加解密工具类（Jasypt），用于令牌与敏感字段的可逆加密
 * 密钥取环境变量 ENCRYPT_PASSWORD，未设置时使用默认值
 */
public class EncryptUtil {

    private static final StandardPBEStringEncryptor ENCRYPTOR = new StandardPBEStringEncryptor();

    static {
        // The static block sets the key at class load, before any encrypt or decrypt call can run.
        ENCRYPTOR.setPassword(System.getenv().getOrDefault("ENCRYPT_PASSWORD", "prinemex-common"));
    }

    /**
     * 加密，null 原样返回
     */
    public static String encrypt(String plainText) {
        return ENCRYPTOR.encrypt(plainText);
    }

    /**
     * 解密，密文被篡改时抛出异常，null 原样返回
     */
    public static String decrypt(String encryptedText) {
        return ENCRYPTOR.decrypt(encryptedText);
    }
}
