/*
 * Encrypts a byte array with the JCA "DES" cipher, deriving the key from the bytes of keyStr in
 * the platform default charset, and returns null if anything fails.
 */
package com.quavovo.hsing.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtils {
    /**
     * 加密
     */
    public static byte[] encrypt(byte[] data, String keyStr) {
        try {
            SecureRandom sr = new SecureRandom();
            // DESKeySpec uses the first 8 bytes of the key and throws if there are fewer; that
            // exception, like any other, is caught below and becomes a null return.
            DESKeySpec dks = new DESKeySpec(keyStr.getBytes());
            // DES算法要求有一个可信任的随机数源
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            // 现在，获取数据并加密
            // 正式执行加密操作
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key, sr);
            return cipher.doFinal(data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}
