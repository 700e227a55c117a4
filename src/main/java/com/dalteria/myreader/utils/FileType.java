package com.dalteria.myreader.utils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File extensions for MIME types, and the extension a url's file name carries.
 */
public class FileType {

    /** MIME type to extension; the first extension listed for a type wins. */
    private static final Map<String, String> MIME_TO_EXT = new LinkedHashMap<>();
    /** Extension to MIME type. */
    private static final Map<String, String> EXT_TO_MIME = new LinkedHashMap<>();

    static {
        add("text/css", "css");
        add("text/javascript", "js");
        add("application/javascript", "js");
        add("application/x-javascript", "js");
        add("application/ecmascript", "js");
        add("text/html", "html");
        add("text/html", "htm");
        add("application/xhtml+xml", "xhtml");
        add("text/plain", "txt");
        add("text/xml", "xml");
        add("application/xml", "xml");
        add("application/json", "json");
        add("image/jpeg", "jpg");
        add("image/jpeg", "jpeg");
        add("image/jpg", "jpg");
        add("image/pjpeg", "jpg");
        add("image/png", "png");
        add("image/gif", "gif");
        add("image/bmp", "bmp");
        add("image/x-ms-bmp", "bmp");
        add("image/webp", "webp");
        add("image/svg+xml", "svg");
        add("image/x-icon", "ico");
        add("image/vnd.microsoft.icon", "ico");
        add("font/ttf", "ttf");
        add("application/x-font-ttf", "ttf");
        add("application/font-sfnt", "ttf");
        add("font/otf", "otf");
        add("font/woff", "woff");
        add("application/font-woff", "woff");
        add("application/x-font-woff", "woff");
        add("font/woff2", "woff2");
        add("application/font-woff2", "woff2");
        add("application/vnd.ms-fontobject", "eot");
        add("audio/mpeg", "mp3");
        add("audio/wav", "wav");
        add("audio/x-wav", "wav");
        add("video/mp4", "mp4");
        add("video/mp2t", "ts");
        add("application/pdf", "pdf");
        add("application/zip", "zip");
        add("application/x-rar-compressed", "rar");
        add("application/msword", "doc");
        add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        add("application/vnd.android.package-archive", "apk");
    }

    private static void add(String mime, String ext) {
        if (!MIME_TO_EXT.containsKey(mime)) {
            MIME_TO_EXT.put(mime, ext);
        }
        if (!EXT_TO_MIME.containsKey(ext)) {
            EXT_TO_MIME.put(ext, mime);
        }
    }

    /**
     * Extension for a MIME type such as "text/css; charset=utf-8"; null when it is not known.
     */
    public static String getContentType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String type = mimeType;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        return MIME_TO_EXT.get(type.trim().toLowerCase(Locale.US));
    }

    /**
     * MIME type for an extension; null when it is not known.
     */
    public static String getMimeType(String ext) {
        return ext == null ? null : EXT_TO_MIME.get(ext.toLowerCase(Locale.US));
    }

    /**
     * Extension a url names: the wx_fmt / tp query value when present, else the lower-case
     * extension of its file name; "" when it names none.
     */
    public static String getFileType(String url) {
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            for (String param : url.substring(query + 1).split("[&#]")) {
                if (param.startsWith("wx_fmt=") || param.startsWith("tp=")) {
                    String value = param.substring(param.indexOf('=') + 1).toLowerCase(Locale.US);
                    if (value.matches("[a-z0-9]{1,5}")) {
                        return "jpeg".equals(value) ? "jpg" : value;
                    }
                }
            }
        }
        String name = FileUtils.getFileName(url);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        return ext.matches("[a-z0-9]{1,5}") ? ext : "";
    }
}
