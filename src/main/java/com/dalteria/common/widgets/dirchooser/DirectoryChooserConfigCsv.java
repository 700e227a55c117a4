/*
 * Holds directory chooser settings as string key-value pairs in one map, which the accessors read
 * and write and toCsv turns into CSV text through CsvUtil.mapToCsv. Boolean settings are stored as
 * "true" or "false" text and read back by comparing with "true". Each getter and setter pair
 * shares a name and differs only by parameter.
 */
package com.dalteria.common.widgets.dirchooser;

import com.dalteria.common.csv.CsvUtil;

import java.util.HashMap;
import java.util.Map;

public class DirectoryChooserConfigCsv {

  // container and key
  private Map<String, String> attributeMap = new HashMap<String, String>();
  static final String KEY_DIRECTORYNAME = "directoryName";
  static final String KEY_INITIALDIRECTORY = "initialDirectory";
  static final String KEY_ALLOWREADONLYDIRECTORY = "allowReadOnlyDirectory";
  static final String KEY_ALLOWNEWDIRECTORYNAMEMODIFICATION = "allowNewDirectoryNameModification";
  static final String KEY_ALLOW_DISPLAY_SYSDIR = "allowDisplaySystemDir";
  static final String KEY_ORDERBY = "orderBy";
  static final String KEY_ORDERDIR = "orderDir";

  public DirectoryChooserConfigCsv() {
  }

  /**
   * Keeps a reference to the caller's map rather than a copy, so later setter calls also change
   * the caller's map; a null map makes every accessor throw NullPointerException.
   */
  public DirectoryChooserConfigCsv(Map<String, String> attributeMap) {
    this.attributeMap = attributeMap;
  }

  // setter and getter
  public void newDirectoryName(String value) {
    attributeMap.put(KEY_DIRECTORYNAME, value);
  }
  public String newDirectoryName() {
    return attributeMap.get(KEY_DIRECTORYNAME);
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
    // Any stored text other than exactly "true", including a missing key or "TRUE", reads as
    // false.
    return "true".equals(attributeMap.get(KEY_ALLOWREADONLYDIRECTORY));
  }
  public boolean allowNewDirectoryNameModification() {
    return "true".equals(attributeMap.get(KEY_ALLOWNEWDIRECTORYNAMEMODIFICATION));
  }
  public void allowNewDirectoryNameModification(boolean value) {
    attributeMap.put(KEY_ALLOWNEWDIRECTORYNAMEMODIFICATION, String.valueOf(value));
  }
  /**
   * Reads the flag kept under the allowDisplaySystemDir key.
   */
  public boolean allowDisplaySystemFile() {
    return "true".equals(attributeMap.get(KEY_ALLOW_DISPLAY_SYSDIR));
  }
  public void allowDisplaySystemFile(boolean flag) {
    attributeMap.put(KEY_ALLOW_DISPLAY_SYSDIR, String.valueOf(flag));
  }

  /**
   * Sort field of the folder list ("lastModified", otherwise by name) and direction ("ASC" or "DESC").
   */
  public void setOrderBy(String field, String dir) {
    // Both keys are written together; HashMap accepts null, so a null field or dir is stored as a
    // null value.
    attributeMap.put(KEY_ORDERBY, field);
    attributeMap.put(KEY_ORDERDIR, dir);
  }
  public String getOrderBy() {
    return attributeMap.get(KEY_ORDERBY);
  }
  public String getOrderDir() {
    return attributeMap.get(KEY_ORDERDIR);
  }

  /**
   * Includes any extra keys that were already in a map passed to the constructor.
   */
  public String toCsv() {
    return CsvUtil.mapToCsv(attributeMap);
  }
}
