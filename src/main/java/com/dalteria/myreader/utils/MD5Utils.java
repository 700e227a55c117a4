package com.dalteria.myreader.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * MD5 digests as 32 lower-case hex characters.
 */
public class MD5Utils {

    /** Bytes read from the head and from the tail of a file by encryptFileFast. */
    private static final int SAMPLE_SIZE = 64 * 1024;

    /**
     * MD5 of the text's UTF-8 bytes (null counts as "").
     */
    public static String encrypt(String text) {
        MessageDigest md = newDigest();
        md.update((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        return toHex(md.digest());
    }

    /**
     * MD5 of everything the stream holds; the stream is left open.
     */
    public static String encryptFile(InputStream in) throws IOException {
        MessageDigest md = newDigest();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            md.update(buffer, 0, n);
        }
        return toHex(md.digest());
    }

    /**
     * A quick fingerprint: for a file, MD5 of its length with its first and last 64 KB (the whole
     * file when smaller); for a folder, MD5 of the names, lengths and fingerprints inside it.
     */
    public static String encryptFileFast(File file) throws IOException {
        MessageDigest md = newDigest();
        update(md, file);
        return toHex(md.digest());
    }

    private static void update(MessageDigest md, File file) throws IOException {
        if (file.isDirectory()) {
            md.update(("dir:" + file.getName()).getBytes(StandardCharsets.UTF_8));
            File[] children = file.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    update(md, child);
                }
            }
            return;
        }
        long length = file.length();
        md.update(("file:" + length).getBytes(StandardCharsets.UTF_8));
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            if (length <= 2L * SAMPLE_SIZE) {
                byte[] all = new byte[(int) length];
                raf.readFully(all);
                md.update(all);
            } else {
                byte[] sample = new byte[SAMPLE_SIZE];
                raf.readFully(sample);
                md.update(sample);
                raf.seek(length - SAMPLE_SIZE);
                raf.readFully(sample);
                md.update(sample);
            }
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
