/*
 * Produces a Base64 ciphertext string for callers; any failure becomes a logged error and a null
 * result.
 */
package com.garralin.cloudquery.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES/ECB/PKCS5Padding加密,密钥为key的UTF-8字节截取或补零至16字节
 */
public class AESECB {
    private static final Logger logger = LoggerFactory.getLogger(AESECB.class);

    /**
     * 返回密文的Base64,失败时返回null
     */
    public static String encrypt(String key, String text) {
        try {
            // Example: the key "abc" gives 3 key bytes followed by 13 zero bytes, so the key
            // length is always 16 and AES-128 is used.
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            logger.error("加密失败", ex);
            // A null key or null text also ends here, because the NullPointerException is caught.
            return null;
        }
    }
}
