/*
 * Hashes text as UTF-8 with MD5 and writes the 16-byte digest as 32 lowercase hex characters.
 */
package com.dratazo.shanwoxing.common.system;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码摘要
 */
public class EncryptUtils {

    //文本(UTF-8)的 MD5, 32位小写十六进制
    public static String encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0 to 255, so -1 becomes "ff" rather
                // than a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
