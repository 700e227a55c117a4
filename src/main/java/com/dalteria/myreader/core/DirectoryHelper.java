package com.dalteria.myreader.core;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.dalteria.myreader.utils.MD5Utils;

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
			// Always a "tmp" child of the custom folder: the caller empties this folder, and
			// OfflineService moves a finished page into the parent of its task folder's parent.
			fileLocation = new File(sharedPref.getString("custom_storage_dir", getOfflineFolder()), "tmp").getPath() + File.separator;
		}
		File dirFile = new File(fileLocation);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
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
		return inMarkerList(getBlacklistFolder(), url, state);
	}

	/**
	 * Green list (longer timeouts when saving), same protocol as inBlacklist
	 */
	public static boolean inGreenlist(String url, int state) {
		return inMarkerList(getListFolder("Greenlist"), url, state);
	}

	/**
	 * Urls read in the optimized (reformatted) layout, same protocol as inBlacklist
	 */
	public static boolean isOptimizedRead(String url, int state) {
		return inMarkerList(getListFolder("OptimizedRead"), url, state);
	}

	/**
	 * Urls whose resources are fetched with the system DownloadManager, same protocol as inBlacklist
	 */
	public static boolean isUseDownloadManger(String url, int state) {
		return inMarkerList(getListFolder("DownloadManager"), url, state);
	}

	/**
	 * Browser compatibility white list (MyReaderHelper.inWhitelist), same protocol as inBlacklist
	 */
	static boolean inWhitelist(String url, int state) {
		return inMarkerList(getListFolder("Whitelist"), url, state);
	}

	private static String getListFolder(String name) {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/files/" + name + "/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * A list is a folder of empty marker files
	 *
	 * @param folder the list folder
	 * @param url
	 * @param state 0-check, 1-add, 2-remove
	 * @return whether the url was in the list before the call
	 */
	private static boolean inMarkerList(String folder, String url, int state) {
		boolean isExist = false;
		try {
			// Everything from the last '?' on is dropped before hashing. For example, "a/b?x=1"
			// and "a/b?y=2" map to the same marker file. A null url throws here; it is caught
			// below and the method returns false.
			String urlmd5 = MD5Utils.encrypt( url.contains("?") ? url.substring(0, url.lastIndexOf("?")) : url); // MD5 of the URL without its query
			File marker = new File(folder, urlmd5); // list marker file
			isExist = marker.exists();
			// A state other than 1 or 2 only checks membership. The return value always reflects
			// membership before any change.
			if (state == 1 && !isExist) { // add to list
				if (!marker.getParentFile().exists()) {
					marker.getParentFile().mkdirs();
				}
				marker.createNewFile();
			} else if (state == 2 && isExist) { // remove from list
				marker.delete();
			}
		} catch (Exception e) {
			Log.e("DirectoryHelper.inMarkerList", String.valueOf(e.getMessage()));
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

	/**
	 * Writes the .nomedia file into the application root folder so that galleries skip it
	 */
	public static void createRootNomediaFile() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		File root = new File(sdpath + "/Android/data/com.dalteria.myreader/");
		if (!root.exists() && !root.mkdirs()) {
			Log.e("DirectoryHelper", "\u65e0\u6cd5\u521b\u5efa\u6587\u4ef6\u5939 " + root.getPath());
			return;
		}
		File nomedia = new File(root, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				Log.e("DirectoryHelper", "\u521b\u5efa .nomedia \u6587\u4ef6\u5931\u8d25! " + root.getPath());
			}
		}
	}

	/**
	 * Temporary files folder, emptied at every application start
	 *
	 * @return
	 */
	public static String getFilesTmpFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/files/tmp/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Temporary exchange folder (html handed from activities to services, zips to send)
	 *
	 * @return
	 */
	public static String getTempFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/temp/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * WebView application cache folder
	 *
	 * @return
	 */
	public static String getCacheWebViewFolder() {
		String path = getCacheFolder() + "webview/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Screen shots folder
	 *
	 * @return
	 */
	public static String getScreenShotsFolder() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Pictures/dulele/screenshots/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Application data folder, where imported and received files are looked for
	 *
	 * @param create whether to create the folder when missing
	 * @return
	 */
	public static File getAppDataDir(boolean create) {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		File dirFile = new File(sdpath + "/Android/data/com.dalteria.myreader/files/AppData/");
		if (create && !dirFile.exists()) {
			dirFile.mkdirs();
		}
		return dirFile;
	}

	/**
	 * Folder of exported offline pages and task lists (*.dll, *.dlls, *.tls, *.fls)
	 *
	 * @param create whether to create the folder when missing
	 * @return
	 */
	public static File getAppDataDllDir(boolean create) {
		File dirFile = new File(getAppDataDir(create), "dll");
		if (create && !dirFile.exists()) {
			dirFile.mkdirs();
		}
		return dirFile;
	}

	/**
	 * Download folder (DownloadManager destinations, zips served by the web server)
	 *
	 * @return
	 */
	public static String getDownloadDir() {
		String sdpath = Environment.getExternalStorageDirectory().toString();
		String path = sdpath + "/Android/data/com.dalteria.myreader/files/Download/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Sub folder of the download folder
	 *
	 * @param name sub folder name
	 * @return
	 */
	public static String getDownloadDir(String name) {
		String path = getDownloadDir() + name + "/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Path shown to the user: relative to the external storage root when under it
	 *
	 * @param path
	 * @return
	 */
	public static String getShortPath(String path) {
		if (path == null) {
			return "";
		}
		String sdpath = Environment.getExternalStorageDirectory().getPath();
		if (path.startsWith(sdpath)) {
			String shortPath = path.substring(sdpath.length());
			return shortPath.length() == 0 ? File.separator : shortPath;
		}
		return path;
	}
}
