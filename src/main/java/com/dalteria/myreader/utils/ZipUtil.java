package com.dalteria.myreader.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Plain zip archives (java.util.zip).
 */
public class ZipUtil {

    /**
     * Zips a file or a folder into zipPath. A folder is stored as one top entry holding its
     * contents, so unzipping gives back the folder itself. A failure is thrown unchecked, as
     * some callers run in handlers that declare no exception.
     */
    public static void zip(String srcPath, String zipPath) {
        try {
            zipTo(srcPath, zipPath);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static void zipTo(String srcPath, String zipPath) throws IOException {
        File src = new File(srcPath);
        if (!src.exists()) {
            throw new IOException("Not found: " + srcPath);
        }
        File zipFile = new File(zipPath);
        File parent = zipFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            addEntry(zos, src, src.getName(), zipFile.getCanonicalFile());
        } finally {
            zos.close();
        }
    }

    private static void addEntry(ZipOutputStream zos, File file, String entryName, File zipFile) throws IOException {
        if (file.getCanonicalFile().equals(zipFile)) {
            return; // the archive being written may sit inside the folder
        }
        if (file.isDirectory()) {
            ZipEntry dirEntry = new ZipEntry(entryName + "/");
            dirEntry.setTime(file.lastModified());
            zos.putNextEntry(dirEntry);
            zos.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(zos, child, entryName + "/" + child.getName(), zipFile);
                }
            }
            return;
        }
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(file.lastModified());
        zos.putNextEntry(entry);
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            copy(in, zos);
        } finally {
            in.close();
        }
        zos.closeEntry();
    }

    /**
     * Unzips zipPath into destDir. Returns false when the archive cannot be read or an entry
     * would land outside destDir.
     */
    public static boolean unZip(String zipPath, String destDir) {
        ZipFile zipFile = null;
        try {
            File dest = new File(destDir);
            if (!dest.exists()) {
                dest.mkdirs();
            }
            String destCanonical = dest.getCanonicalPath();
            zipFile = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dest, entry.getName());
                String targetCanonical = target.getCanonicalPath();
                if (!targetCanonical.equals(destCanonical)
                        && !targetCanonical.startsWith(destCanonical + File.separator)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
                if (entry.getTime() > 0) {
                    target.setLastModified(entry.getTime());
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
