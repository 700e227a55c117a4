package com.dalteria.myreader.utils;

/**
 * commons-io's FilenameUtils (getExtension, getBaseName, ...).
 */
public class FilenameUtils extends org.apache.commons.io.FilenameUtils {
}
