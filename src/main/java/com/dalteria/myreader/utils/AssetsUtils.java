package com.dalteria.myreader.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text of files shipped in assets/, line breaks kept.
 */
public class AssetsUtils {

    /**
     * UTF-8 text of an asset; "" when it cannot be read.
     */
    public static String loadText(Context context, String assetPath) {
        try {
            return convertStreamToString(context.getAssets().open(assetPath));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
