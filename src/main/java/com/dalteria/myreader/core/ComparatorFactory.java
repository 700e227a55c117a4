package com.dalteria.myreader.core;

import java.io.File;
import java.util.Comparator;

/**
 * Comparators used to sort files.
 */
public class ComparatorFactory {

    /**
     * Newest first: a later lastModified sorts before an earlier one.
     */
    public static class CompratorByFileTime implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            return Long.compare(f2.lastModified(), f1.lastModified());
        }
    }
}
