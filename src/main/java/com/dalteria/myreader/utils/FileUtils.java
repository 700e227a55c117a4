package com.dalteria.myreader.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File helpers: everything of commons-io's FileUtils plus sizes, names and sharing.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /** Authority of the app's FileProvider; "external_files" maps to the external storage root. */
    public static final String PROVIDER_AUTHORITY = "com.dalteria.myreader.provider";
    private static final String PROVIDER_PREFIX = "content://" + PROVIDER_AUTHORITY + "/external_files";

    private static final long KB = 1024L;
    private static final long MB = KB * 1024L;
    private static final long GB = MB * 1024L;

    private static final Pattern HUMAN_SIZE = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*([KMGT]?)I?B?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Human readable size: 512B, 1.50KB, 2.25MB, 1.02GB.
     */
    public static String getFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < KB) {
            return size + "B";
        } else if (size < MB) {
            return df.format(size / (double) KB) + "KB";
        } else if (size < GB) {
            return df.format(size / (double) MB) + "MB";
        }
        return df.format(size / (double) GB) + "GB";
    }

    /**
     * Human readable size of a file, or of everything inside a folder.
     */
    public static String getFileSize(File file) {
        return getFileSize(getDirSize(file));
    }

    public static String formatFileSize(long size) {
        return getFileSize(size);
    }

    /**
     * Bytes for a size written by getFileSize ("1.50KB", "3 M", "120"); 0 when unreadable.
     */
    public static long longFileSize(String humanSize) {
        if (humanSize == null) {
            return 0;
        }
        Matcher m = HUMAN_SIZE.matcher(humanSize.trim());
        if (!m.matches()) {
            return 0;
        }
        double value = Double.parseDouble(m.group(1));
        switch (m.group(2).toUpperCase(Locale.US)) {
            case "K":
                value *= KB;
                break;
            case "M":
                value *= MB;
                break;
            case "G":
                value *= GB;
                break;
            case "T":
                value *= GB * 1024L;
                break;
            default:
                break;
        }
        return (long) value;
    }

    /**
     * Bytes of a file, or of all files below a folder; 0 when it does not exist.
     */
    public static long getDirSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    public static long getFileDirSize(File file) {
        return getDirSize(file);
    }

    /**
     * Number of files directly inside a folder.
     */
    public static long getFileList(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return 0;
        }
        long count = 0;
        for (File child : children) {
            if (child.isFile()) {
                count++;
            }
        }
        return count;
    }

    public static void deleteDirectory(String path) throws IOException {
        deleteDirectory(new File(path));
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readInStream(InputStream in) throws IOException {
        return AssetsUtils.convertStreamToString(in);
    }

    /**
     * Last part of a url or path, without query or fragment: ".../a/b.jpg?x=1" gives "b.jpg".
     */
    public static String getFileName(String urlOrPath) {
        if (urlOrPath == null) {
            return "";
        }
        String name = urlOrPath;
        int cut = indexOfAny(name, '?', '#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    /**
     * File name without its extension: "a.b.png" gives "a.b".
     */
    public static String getFileNameNoFormat(String name) {
        if (name == null) {
            return "";
        }
        name = getFileName(name);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Lower-case extension of a file name, "" when it has none.
     */
    public static String getFileFormat(String name) {
        if (name == null) {
            return "";
        }
        name = getFileName(name);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    /**
     * Turns a content url of the app's FileProvider back into the file path it stands for.
     */
    public static String replaceRealPath(String url) {
        if (url == null || !url.startsWith(PROVIDER_PREFIX)) {
            return url;
        }
        String rest = Uri.decode(url.substring(PROVIDER_PREFIX.length()));
        return Environment.getExternalStorageDirectory().getPath() + rest;
    }

    /**
     * File path behind a file:// or content:// uri; "" when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (PROVIDER_AUTHORITY.equals(uri.getAuthority())) {
            return replaceRealPath(uri.toString());
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0 && cursor.getString(index) != null) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Offers an image file to other apps (ACTION_SEND).
     */
    public static void sysShareImage(File file, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, getUri(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享图片"));
    }

    /**
     * Opens a file with an app that views its type (ACTION_VIEW).
     */
    public static void openFile(File file, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(activity, file), getMimeType(file.getName()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(activity, "没有可以打开此文件的应用：" + file.getName());
        }
    }

    private static Uri getUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, PROVIDER_AUTHORITY, file);
        }
        return Uri.fromFile(file);
    }

    private static String getMimeType(String name) {
        String ext = getFileFormat(name);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            mime = FileType.getMimeType(ext);
        }
        return mime == null ? "*/*" : mime;
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        if (i < 0) {
            return j;
        }
        return j < 0 ? i : Math.min(i, j);
    }
}
