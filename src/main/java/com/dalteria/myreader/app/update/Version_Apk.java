package com.dalteria.myreader.app.update;

/**
 * The released version described by Version.json: version is a yyyyMMddHHmm stamp, vcode the
 * APK's versionCode, url where fileName is downloaded from.
 */
public class Version_Apk {
    private long version;
    private int vcode;
    private String fileName;
    private String url;
    private String title;
    private String changeLog;

    public long getVersion() {
        return version;
    }

    public int getVcode() {
        return vcode;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getChangeLog() {
        return changeLog;
    }
}
