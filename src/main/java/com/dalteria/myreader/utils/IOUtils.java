package com.dalteria.myreader.utils;

/**
 * commons-io's IOUtils (closeQuietly, toByteArray, copy, ...).
 */
public class IOUtils extends org.apache.commons.io.IOUtils {
}
