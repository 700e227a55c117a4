package com.dalteria.myreader.utils.rxtool;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Zip archives with an optional password (zip4j).
 */
public class RxZipTool {

    /**
     * Zips src (a file or a folder) into destZip, encrypted with password unless it is empty.
     * With isCreateDir a folder is stored as the top entry, else only its contents are.
     *
     * @return destZip, or null when zipping failed
     */
    public static String zipEncrypt(String src, String destZip, boolean isCreateDir, String password) {
        File srcFile = new File(src);
        if (!srcFile.exists()) {
            return null;
        }
        File destFile = new File(destZip);
        File parent = destFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (destFile.exists()) {
            destFile.delete();
        }
        boolean encrypt = password != null && password.length() > 0;
        ZipParameters parameters = new ZipParameters();
        if (encrypt) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        try (ZipFile zipFile = encrypt ? new ZipFile(destFile, password.toCharArray()) : new ZipFile(destFile)) {
            if (srcFile.isDirectory()) {
                parameters.setIncludeRootFolder(isCreateDir);
                zipFile.addFolder(srcFile, parameters);
            } else {
                zipFile.addFile(srcFile, parameters);
            }
            return destZip;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unzips zip into destDir, with password when the archive is encrypted (null for none).
     *
     * @return the files and folders written, or null when unzipping failed
     */
    public static List<File> unzipFileByKeyword(File zip, File destDir, String password) {
        if (zip == null || destDir == null || !zip.isFile()) {
            return null;
        }
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        char[] pwd = password == null || password.length() == 0 ? null : password.toCharArray();
        try (ZipFile zipFile = new ZipFile(zip, pwd)) {
            if (!zipFile.isValidZipFile()) {
                return null;
            }
            zipFile.extractAll(destDir.getPath());
            List<File> files = new ArrayList<>();
            for (FileHeader header : zipFile.getFileHeaders()) {
                files.add(new File(destDir, header.getFileName()));
            }
            return files;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unzips an archive without password into destDir.
     */
    public static boolean unzipFile(File zip, File destDir) {
        return unzipFileByKeyword(zip, destDir, null) != null;
    }
}
