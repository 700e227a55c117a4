package com.dalteria.myreader.utils;

import android.content.Context;

import com.dalteria.myreader.core.RefererMapping;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain HTTP GET of a page's text (OkHttp 3).
 */
public class HttpClientUtils {

    /**
     * Body text of url, sent with the app's User-Agent and Referer plus the given headers (may be
     * null). An answer other than 2xx throws IOException.
     */
    public static String get(Context context, String url, Map<String, String> headers) throws IOException, Exception {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        Request.Builder builder = new Request.Builder().url(url)
                .header("User-Agent", RefererMapping.getUserAgent(context))
                .header("Referer", RefererMapping.getReferer(url));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }

        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return response.body().string();
        }
    }
}
