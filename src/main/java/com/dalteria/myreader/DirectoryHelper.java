package com.dalteria.myreader;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.dalteria.myreader.utils.MD5Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper for the application's storage directories
 */
public class DirectoryHelper {
	/**
	 * Creates a time based name string
	 * 
	 * @return
	 */
	public static String createUniqueFileName() {
		// The default pattern has one-second resolution, so two calls within the same second
		// return the same name.
		return createUniqueFileName("yyyy-MM-dd-HH-mm-ss");
	}

	/**
	 * Creates a time based name string
	 * 
	 * @param fmtStr  : yyyy-MM-dd-HH-mm-ss / yyyy-MM-dd
	 * @return
	 */
	public static String createUniqueFileName(final String fmtStr) {
		String strRand = null;
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
		// fixed locale keeps the output independent of the device's default locale.
		SimpleDateFormat sdf = new SimpleDateFormat(fmtStr, Locale.CHINA);
		Date curDate = new Date();
		strRand = sdf.format(curDate);
		return strRand;
	}

	/**
	 * Log file folder
	 * 
	 * @return
	 */
	public static String getLogsFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		// Every folder path returned here ends with "/", so callers can append a file name
		// directly.
		String path = sdpath + "/Android/data/com.dalteria.myreader/logs/";
		File dirFile = new File(path);
		if (!dirFile.exists()){
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Offline files folder
	 * 
	 * @return
	 */
	public static String getOfflineFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/files/Offlines/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Icon folder
	 * 
	 * @return
	 */
	public static File getIconFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/icons/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return dirFile;
	}

	/**
	 * Web site folder
	 * 
	 * @return
	 */
	public static String getWebSiteFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/files/WebSite/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * File cache folder
	 * 
	 * @return
	 */
	public static String getCacheFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/caches/";
		File dirFile = new File(path);
		if (!dirFile.exists()){
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Favorites folder
	 * 
	 * @return
	 */
	public static String getFavoriteFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/files/Favorites/";
		File dirFile = new File(path);
		if (!dirFile.exists()){
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Feeds folder (not created here)
	 * 
	 * @return
	 */
	public static String getFeedFolder() {
		// Unlike the other getters, this one does not create the folder, so callers must create it
		// before writing.
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/files/Feeds/";
		return path;
	}

	/**
	 * Returns the offline save folder
	 * 
	 * @param sharedPref
	 * @return folder name
	 */
	public static String getOfflineDestFolder(SharedPreferences sharedPref) {
		String fileLocation = getOfflineFolder();
		boolean isCustom = sharedPref.getBoolean("is_custom_storage_dir", false);
		if (isCustom) {
			// If the custom flag is set but no directory is stored, this falls back to the default
			// offline folder. A separator is appended in both cases.
			fileLocation = sharedPref.getString("custom_storage_dir", fileLocation) + File.separator;
			createNomediaFile(fileLocation);
		} else {
			// In the default folder the .nomedia file goes inside the folder itself. For a custom
			// folder it goes into the parent, via createNomediaFile.
			final File nomedia = new File(fileLocation, ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					Log.e("SaveService / DirectoryHelper", "\u521b\u5efa .nomedia \u6587\u4ef6\u5931\u8d25! ");
				}
			}
		}
		return fileLocation;
	}

	/**
	 * Returns the temporary offline save folder
	 * 
	 * @param sharedPref
	 * @return folder name
	 */
	public static String getOfflineDestTmpFolder(SharedPreferences sharedPref) {
		String fileLocation = getOfflineFolder() + "tmp/";
		boolean isCustom = sharedPref.getBoolean("is_custom_storage_dir", false);
		if (isCustom) {
			// With a custom directory the custom folder itself is returned, without "tmp/", so the
			// temporary and final folders are the same.
			return sharedPref.getString("custom_storage_dir", fileLocation) + File.separator;
		}
		return fileLocation;
	}

	/**
	 * Returns the blacklist folder
	 * 
	 * @return
	 */
	public static String getBlacklistFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/files/Blacklist/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Returns the blacklist MD5 folder
	 * 
	 * @return
	 */
	public static String getBlacklistMD5Folder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/files/Blacklist/md5/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Returns the backup folder path
	 * 
	 * @return
	 */
	public static String getBackupFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/backup/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Returns the temporary backup folder path
	 * 
	 * @return
	 */
	public static String getBackupTmpFolder() {
		// This result has no trailing separator, unlike the other folder getters.
		String path = getBackupFolder() + "tmp";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Creates the folder and a .nomedia file in its parent
	 * 
	 * @param directoryLocation
	 */
	private static void createNomediaFile(String directoryLocation) {
		File directory = new File(directoryLocation);
		// The .nomedia file is written only when the directory did not exist yet. It is placed in
		// the parent, not in the directory.
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				Log.e("SaveService / DirectoryHelper", "\u65e0\u6cd5\u521b\u5efa\u6587\u4ef6\u5939 " + directoryLocation);
			}
			try {
				new File(directory.getParent(), ".nomedia").createNewFile();
			} catch (IOException e) {
				Log.e("SaveService / DirectoryHelper", "\u63d2\u4ef6 .nomedia \u6587\u4ef6\u5931\u8d25! " + directory.getParent());
			}
		}
	}

	/**
	 * Checks whether the given URL is in the blacklist
	 * 
	 * @param url
	 * @param state 1-add to blacklist, 2-remove from blacklist
	 * @return whether it was in the blacklist before the call
	 */
	public static boolean inBlacklist(String url, int state) {
		boolean isExist = false;
		try {
			// Everything from the last '?' on is dropped before hashing. For example, "a/b?x=1"
			// and "a/b?y=2" map to the same marker file. A null url throws here; it is caught
			// below and the method returns false.
			String urlmd5 = MD5Util.encrypt( url.contains("?") ? url.substring(0, url.lastIndexOf("?")) : url); // MD5 of the URL without its query
			File blacklist = new File(DirectoryHelper.getBlacklistFolder(), urlmd5); // blacklist marker file
			isExist = blacklist.exists();
			// A state other than 1 or 2 only checks membership. The return value always reflects
			// membership before any change.
			if (state == 1 && !isExist) { // add to blacklist
				if (!blacklist.getParentFile().exists()) {
					blacklist.getParentFile().mkdirs();
				}
				blacklist.createNewFile();
			} else if (state == 2 && isExist) { // remove from blacklist
				blacklist.delete();
			}
		} catch (Exception e) {
			Log.e("DirectoryHelper.inBlacklist", e.getMessage());
		}
		return isExist;
	}

	/**
	 * Returns all file names in the blacklist
	 * 
	 * @return
	 */
	public static String[] getBlacklistNames() {
		File blacklistFolder = new File(getBlacklistFolder());
		// File.list returns null when the folder cannot be read, so callers must handle null as
		// well as an empty array.
		return blacklistFolder.list();
	}

	/**
	 * Deletes a folder recursively
	 * 
	 * @param folder
	 */
	public static void deleteFolder(File folder) {
		if (folder.exists()) {
			if (folder.isDirectory()) {
				// Children are deleted first because File.delete fails on a non-empty directory.
				for (File file : folder.listFiles()) {
					deleteFolder(file);
				}
			}
			folder.delete();
		}
	}
}
