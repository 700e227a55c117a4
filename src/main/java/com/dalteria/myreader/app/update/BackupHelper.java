/*
 * Packs an offline page folder into an encrypted archive and restores such archives into the
 * offline library. exportFile zips the folder that holds a task's file_location using the fixed
 * PASSWORD. importFile unpacks a .dlls (with password) or .dll (plain) archive into a timestamped
 * temp folder, copies its first top-level entry into the offline folder, and inserts an Mr_Offline
 * row built from that folder's .metadata file when present. write_metadata and read_metadata share
 * the file's two-level layout: an outer CSV map from record name to an inner CSV of that record's
 * attributes.
 */
package com.dalteria.myreader.app.update;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.rxtool.RxZipTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupHelper {
    /**
     * Shared by exportFile and the .dlls branch of importFile, so both must use the same value for
     * an exported archive to import again.
     */
    public final static String PASSWORD = "myreader";

    /**
     * 导出函数
     */
    public static String exportFile(final Activity activity, File parent, Map<String, String> task) throws IOException {
        // The archive covers the whole folder holding file_location, not just that file; for
        // .../offline/site1/index.html the folder is site1 and the archive is site1.dlls.
        File offlineFolder = new File(task.get("file_location")).getParentFile();

        // When a file is given as the destination, the archive is written beside it in its folder.
        if (parent.isFile()) {
            parent = parent.getParentFile();
        }

        File destinationZip = new File(parent, offlineFolder.getName() + ".dlls");

        String zipPath = destinationZip.getCanonicalPath();

        String srcPath = offlineFolder.getCanonicalPath();

        return RxZipTool.zipEncrypt(srcPath, zipPath, true, PASSWORD);
    }

    /**
     * 导入函数
     */
    public static String importFile(final Activity activity, File parent_file) throws IOException {

        // The extension decides both acceptance and mode; any name other than .dlls or .dll
        // returns an empty string before anything is written.
        if (!parent_file.getName().endsWith(".dlls") && !parent_file.getName().endsWith(".dll")) {
            return "";
        }

        SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(activity);
        File offlineDestTmpFolder = new File(DirectoryHelper.getOfflineDestTmpFolder(pres));

        // The millisecond timestamp gives each import its own temp folder under the configured
        // temp root.
        File tmpFolder = new File(offlineDestTmpFolder, String.valueOf(System.currentTimeMillis()));
        if (!tmpFolder.exists()) {
            tmpFolder.mkdir();
        }
        // deleteOnExit removes the folder only if it is empty when the VM exits; the
        // deleteDirectory call after the copy does the real cleanup.
        tmpFolder.deleteOnExit();

        List<File> fileList = null;
        if (parent_file.getName().endsWith(".dlls")) {
            fileList = RxZipTool.unzipFileByKeyword(parent_file, tmpFolder, PASSWORD);
        } else if (parent_file.getName().endsWith(".dll")) {
            if (RxZipTool.unzipFile(parent_file, tmpFolder)) {
                fileList = new ArrayList<>();
                // The plain unzip only reports success, so the first top-level entry of the temp
                // folder is listed to pass the emptiness check below.
                fileList.add(tmpFolder.listFiles()[0]);
            }
        }

        if (fileList == null || fileList.size() == 0) {
            return "";
        }

        // Only the first top-level entry is imported, so an archive is expected to hold a single
        // site folder at its root.
        File parent = tmpFolder.listFiles()[0];
        File dest = new File(DirectoryHelper.getOfflineFolder());

        // 转移到离线目录
        File mrDir = new File(dest, parent.getName());
        // The site folder keeps its own name under the offline root, which is why mrDir is built
        // from parent.getName() before the copy.
        FileUtils.copyDirectoryToDirectory(tmpFolder.listFiles()[0]
                , dest);
        FileUtils.deleteDirectory(tmpFolder);

        File location = new File(mrDir, "index.html");
        // A missing or empty index.html ends the import with an empty string and no database row,
        // though the copied folder is left in place.
        if (!location.exists() || location.length() == 0) {
            return "";
        }

        // 读取网站的元信息
        Map<String, Map<String, String>> copyObj = read_metadata(mrDir.getCanonicalPath());

        Mr_Offline offline = new Mr_Offline();
        // offline.getName() is the record key write_metadata used, so a matching entry copies
        // every saved attribute into the new record's attribute map.
        if (copyObj.containsKey(offline.getName()) && copyObj.get(offline.getName()).size() > 0) {
            Map<String, String> map = copyObj.get(offline.getName());
            Map<String, String> target = offline.getAttributeMap();
            target.putAll(map);

        } else {
            // Without metadata the record is built from the folder itself: its name as title,
            // fixed author and source text, a thumbnail path inside the folder, state DONE and the
            // measured folder size.
            String baseDir = mrDir.getPath();
            offline.setTitle(mrDir.getName());
            offline.setAuthor("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            offline.setWebSrc("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            offline.setThumbnail(baseDir + "/MyReaderOffline_thumbnail.png");
            offline.setUrl("https://m.weibo.cn/u/1234567890");
            offline.setState(EnumState.DONE);
            offline.setFolderSize(FileUtils.getDirSize(new File(baseDir)));
        }

        // 清空自增ID
        offline.setId(null);
        // Id and update time are cleared after either branch so values restored from metadata are
        // not inserted as they were; base dir and location are then pointed at the copied files.
        offline.setUpdateTime(null);
        offline.setBaseDir(mrDir.getPath());
        offline.setLocation(location.getPath());

        DataBaseProxy dbProxy = new DataBaseProxy(activity);
        Long rtn = dbProxy.dbAdd(offline);
        // Returns "true" or "false" as text depending on whether dbAdd gave an id other than null
        // or -1, while the early exits return an empty string, so callers see three outcomes.
        return String.valueOf(rtn != null && rtn != -1);
    }

    /**
     * 写元信息到本地文件
     */
    public static void write_metadata(String srcDir, Mr_Offline offline, Mr_TaskList hosturl) {
        try {
            Map<String, String> pairs = new HashMap<>();
            // Each record's attributes become one CSV string keyed by its getName(); read_metadata
            // undoes these two levels in reverse order.
            pairs.put(offline.getName(), CsvUtil.mapToCsv(offline.getAttributeMap()));
            pairs.put(hosturl.getName(), CsvUtil.mapToCsv(hosturl.getAttributeMap()));
            String csv = CsvUtil.mapToCsv(pairs);
            FileUtils.writeStringToFile(new File(srcDir, ".metadata"), csv, "utf-8");
        } catch (Exception ex) {

        }
    }

    /**
     * 读元信息到内存，按记录名分组返回各自的属性表
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> read_metadata(String srcDir) throws IOException {
        // A folder without .metadata yields an empty map, which importFile treats as having no
        // saved attributes.
        if (!new File(srcDir, ".metadata").exists()) {
            return new HashMap<String, Map<String, String>>();
        }
        String content = FileUtils.readFileToString(new File(srcDir, ".metadata"), "utf-8");
        Map<String, String> pairs = CsvUtil.csvToMap(content);
        Map<String, Object> jsos = new HashMap<String, Object>();
        for (Map.Entry<String, String> entry : pairs.entrySet()) {
            Map<String, String> obj = (Map<String, String>) CsvUtil.csvToMap(entry.getValue());
            jsos.put(entry.getKey(), obj);
        }
        // The double cast through Object only retypes the map; each value was produced by csvToMap
        // in the loop above.
        return (Map<String, Map<String, String>>) (Object) jsos;
    }
}
