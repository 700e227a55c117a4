package com.dalteria.common.widgets.filechooser;

import com.dalteria.common.csv.CsvUtil;

import java.util.HashMap;
import java.util.Map;

// Settings of a FileChooserFragment, kept as a string map so they travel as CSV in its arguments.
public class FileChooserConfigCsv {

    private Map<String, String> attributeMap = new HashMap<String, String>();

    static final String KEY_INITIALDIRECTORY = "initialDirectory";
    static final String KEY_ALLOWREADONLYDIRECTORY = "allowReadOnlyDirectory";
    static final String KEY_ALLOWNEWDIRECTORYNAMEMODIFICATION = "allowNewDirectoryNameModification";
    static final String KEY_ALLOW_DISPLAY_SYSDIR = "allowDisplaySystemDir";

    public FileChooserConfigCsv() {
    }

    public FileChooserConfigCsv(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
    }

    public void initialDirectory(String value) {
        attributeMap.put(KEY_INITIALDIRECTORY, value);
    }

    public String initialDirectory() {
        return attributeMap.get(KEY_INITIALDIRECTORY);
    }

    public void allowReadOnlyDirectory(boolean value) {
        attributeMap.put(KEY_ALLOWREADONLYDIRECTORY, String.valueOf(value));
    }

    public boolean allowReadOnlyDirectory() {
        return "true".equals(attributeMap.get(KEY_ALLOWREADONLYDIRECTORY));
    }

    public void allowNewDirectoryNameModification(boolean value) {
        attributeMap.put(KEY_ALLOWNEWDIRECTORYNAMEMODIFICATION, String.valueOf(value));
    }

    public void allowDisplaySystemFile(boolean flag) {
        attributeMap.put(KEY_ALLOW_DISPLAY_SYSDIR, String.valueOf(flag));
    }

    public boolean allowDisplaySystemFile() {
        return "true".equals(attributeMap.get(KEY_ALLOW_DISPLAY_SYSDIR));
    }

    public String toCsv() {
        return CsvUtil.mapToCsv(attributeMap);
    }
}
