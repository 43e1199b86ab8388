/*
 * Encrypts and decrypts UTF-8 text with a fixed AES key and IV in CBC mode, carrying the
 * ciphertext as Base64. makeToken encrypts the current epoch milliseconds through the shared
 * instance.
 */
package com.belmedor.busassistant.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding + Base64: 请求头 token 和郑州候车接口报文解密
 */
public class AESOperator {
    private static final String KEY = "BusXingAndroid16";
    private static final String IV = "0102030405060708";
    private static AESOperator instance;

    public static synchronized AESOperator getInstance() {
        if (instance == null) {
            instance = new AESOperator();
        }
        return instance;
    }

    /**
     * A new Cipher is built on each call, so encrypt and decrypt share no cipher state between
     * callers.
     */
    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV.getBytes("UTF-8")));
        return cipher;
    }

    public String encrypt(String text) throws Exception {
        // NO_WRAP keeps the Base64 output on one line, with no newline inside it.
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String decrypt(String text) throws Exception {
        // The input is trimmed before Base64 decoding, and the decrypted bytes are read back as
        // UTF-8.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text.trim(), Base64.DEFAULT)), "UTF-8");
    }

    /** 加密的当前时间戳 */
    public static String makeToken() throws Exception {
        return getInstance().encrypt(String.valueOf(System.currentTimeMillis()));
    }
}
