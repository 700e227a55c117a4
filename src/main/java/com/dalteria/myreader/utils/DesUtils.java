package com.dalteria.myreader.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) on text: the cipher text is written as lower-case hex. The key is the
 * first 8 UTF-8 bytes of the key text, zero-padded when shorter.
 */
public class DesUtils {

    /** Key of new DesUtils(). */
    private static final String DEFAULT_KEY = "dalteria";

    private final SecretKey secretKey;

    public DesUtils() {
        this(DEFAULT_KEY);
    }

    public DesUtils(String key) {
        try {
            byte[] keyBytes = new byte[8];
            byte[] src = key.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, keyBytes.length));
            secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DesUtils getInstance(String key) {
        return new DesUtils(key);
    }

    /**
     * Encrypts the text's UTF-8 bytes; returns hex.
     */
    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return toHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts hex written by encrypt; returns the UTF-8 text.
     */
    public String decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return new String(cipher.doFinal(fromHex(hex.trim())), StandardCharsets.UTF_8);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not hex: " + hex);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }
}
