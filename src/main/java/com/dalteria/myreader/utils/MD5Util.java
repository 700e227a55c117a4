package com.dalteria.myreader.utils;

public class MD5Util {

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes, the same as MD5Utils.encrypt.
     */
    public static String encrypt(String text) {
        return MD5Utils.encrypt(text);
    }
}
