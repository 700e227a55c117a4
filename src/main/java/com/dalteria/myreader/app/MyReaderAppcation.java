/*
 * Runs the app's startup and shutdown housekeeping and offers helpers for persisting objects and
 * stopping the app. onCreate installs the crash handler, turns off the platform's hidden-API
 * warning on API 28 and up, enlarges the ArrayMap cache sizes by reflection, clears temporary
 * folders and starts a logcat process that writes to a daily file; onTerminate clears the folders
 * again and destroys that process. saveObject and readObject serialize objects into app-private
 * files under the same file name. forceStopPackage stops the app's services and kills its process.
 * getJson reads an asset as text.
 */
package com.dalteria.myreader.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.core.ComparatorFactory;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.func.adskip.AccessService;
import com.dalteria.myreader.func.adskip.AutoClickADSkipService;
import com.dalteria.myreader.func.adskip.ExecuteIntentService;
import com.dalteria.myreader.services.FeedNewsService;
import com.dalteria.myreader.services.OfflineService;
import com.dalteria.myreader.services.RssFeedService;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MyReaderAppcation extends Application implements IProtectedClass {
    public final static String KEY_USER = "Users";
    public final static String KEY_USER_TEMP = "UsersTemp";
    public final static String KEY_All = "All";
    /**
     * Preference key under which cleanTmpFiles records the last APP_VERSION_CODE it ran with.
     */
    public final static String KEY_APP_VERSION = "App_Version";
    /**
     * Compared with the stored KEY_APP_VERSION value; while the stored value is lower, the cache
     * folder is cleared once and the stored value is raised to this number.
     */
    public final static int APP_VERSION_CODE = 20170726;
    /**
     * Set by catchLogcat and destroyed in onTerminate; stays null if starting logcat failed.
     */
    private Process mLogProcess;

    @Override
    public void onCreate() {
        super.onCreate();
        // 异常崩溃记录
        CrashHandler.getInstance().init(this);
		LogHandler.debug("欢迎使用读乐乐App!");
        closeAndroidPDialog();
        changeArrayMapCacheSize();
        // Clears the temporary folders before logcat starts writing into the logs folder.
        cleanTmpFiles();
        catchLogcat();

        DirectoryHelper.createRootNomediaFile();
        // 设置文件编码为UTF-8
        System.setProperty("sun.jnu.encoding", "utf-8");
        // 使用旧的arraysort合并排序，防止TimSort排序提供的Comparator.compare违反其一般的合同异常
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
    }

    private void catchLogcat() {
        try {
            // Starts a separate logcat process that writes time-stamped lines to today's file; any
            // failure is only printed, so the app still starts, without a log process.
            mLogProcess = Runtime.getRuntime().exec(String.format("logcat -v time -f %s", getLogFile()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file for today's logcat output and prunes old log files as a side effect; every
     * call on the same day gives the same name, MyReader.logcat.<yyyyMMdd>.log, in the logs
     * folder.
     */
    private static File  getLogFile(){
        File dir=new File(DirectoryHelper.getLogsFolder());

        SimpleDateFormat format=new SimpleDateFormat("yyyyMMdd");
        String fileName=String.format("MyReader.logcat.%s.log",format.format(new Date()));
        File logFileName= new File(dir, fileName);

        try {
            // A failure to create the file is only printed; the File object is returned either
            // way.
            if(!logFileName.exists()){
                logFileName.createNewFile();
            }

        }catch (Exception e){
            e.printStackTrace();
        }


        // CrashHandler's console logs and these logcat files are pruned each by its own prefix.
        for (final String prefix : new String[]{"MyReader.console.", "MyReader.logcat."}) {
            File[] oldFiles = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith(prefix);
                }
            });

            // Pruning starts only when one prefix has more than 7 files; the files are then sorted
            // by CompratorByFileTime and every entry from index 3 on is deleted, so 8 files come
            // down to 3. Which three survive depends on that comparator's order.
            if (oldFiles.length > 7) {
                Arrays.sort(oldFiles,new ComparatorFactory.CompratorByFileTime());
                for (int n = 3; n < oldFiles.length; n++) {
                    oldFiles[n].delete();
                }
            }
        }

        return logFileName;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        cleanTmpFiles();

        // The null check covers the case where catchLogcat could not start logcat.
        if (mLogProcess != null) mLogProcess.destroy();
    }

    /**
     * On API 19 and up, overwrites the static ArrayMap fields mBaseCacheSize and
     * mTwiceBaseCacheSize with 100000000 by reflection; any failure to find or set them is caught
     * and printed, leaving the platform values.
     */
    public static void changeArrayMapCacheSize() {
        //程序启动时改变默认ArrayMap大小
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class<?> arrayMapClass = Class.forName("android.util.ArrayMap");
                if (arrayMapClass != null) {
                    Field baseCacheSizeField = arrayMapClass.getDeclaredField("mBaseCacheSize");
                    baseCacheSizeField.setAccessible(true);
                    baseCacheSizeField.setInt(null, 100000000);
                    Field twiceBaseCacheSizeField = arrayMapClass.getDeclaredField("mTwiceBaseCacheSize");
                    twiceBaseCacheSizeField.setAccessible(true);
                    twiceBaseCacheSizeField.setInt(null, 100000000);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * android P 的非官方 API 导致的弹窗
     * 关闭对非官方 API 调用的弹窗检查
     */
    @SuppressLint("PrivateApi")
    private void closeAndroidPDialog() {
        if (Build.VERSION.SDK_INT < 28) return;
        try {
            Class clz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor ct = clz.getDeclaredConstructor(String.class);
            ct.setAccessible(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A separate try block, so a failure in the constructor lookup above does not skip setting
        // the warning flag.
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // Gets the process's ActivityThread through its static currentActivityThread method,
            // then marks mHiddenApiWarningShown as true on it, so the platform treats the
            // hidden-API warning as already shown.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The three download services are first started with USER_CANCELLED set to "true" and then
     * stopped; the three ad-skip services are only stopped. Every exception is swallowed without
     * logging.
     */
    public static void forceStopPackage(Context context) {
        try {
            Intent msgIntent = new Intent(context,
                    OfflineService.class);
            msgIntent.putExtra("USER_CANCELLED", "true");
            context.startService(msgIntent);
            context.stopService(msgIntent); // 停止下载离线网页服务

            msgIntent = new Intent(context, FeedNewsService.class);
            msgIntent.putExtra("USER_CANCELLED", "true");
            context.startService(msgIntent);
            context.stopService(msgIntent); // 停止下载苦闷列表内的新闻服务

            msgIntent = new Intent(context, RssFeedService.class);
            msgIntent.putExtra("USER_CANCELLED", "true");
            context.startService(msgIntent);
            context.stopService(msgIntent); // 停止下载RSS新闻 服务

            // 自动跳过广告服务
            msgIntent = new Intent(context, AutoClickADSkipService.class);
            context.stopService(msgIntent);

            msgIntent = new Intent(context, AccessService.class);
            context.stopService(msgIntent);

            msgIntent = new Intent(context, ExecuteIntentService.class);
            context.stopService(msgIntent);

            //杀死整个进程之前 最好先杀死开启了的子进程  否则 会出现等于没杀的后果
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses("com.dalteria.myreader");// 需要权限<uses-permission android:name="android.permission.KILL_BACKGROUND_PROCESSES"/>
            // Kills the app's own process by its pid, after asking the system to kill the
            // package's background processes.
            android.os.Process.killProcess(android.os.Process.myPid());

            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT_APP", true);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Called from both onCreate and onTerminate. All steps share one try block, so a failure in
     * one step skips the rest.
     */
    public void cleanTmpFiles() {
        try {
            // With no stored value the default 1 is used. On a first run, 1 < 20170726, so
            // 20170726 is stored and the cache folder is cleared; on later runs 20170726 is not
            // lower, so only the folders below are cleared.
            int appVersion = PreferencesUtils.getInt(this, KEY_APP_VERSION, 1);
            if (appVersion < APP_VERSION_CODE) {
                PreferencesUtils.putInt(this, KEY_APP_VERSION, APP_VERSION_CODE);
                File tmpDir= new File(DirectoryHelper.getCacheFolder());
                FileUtils.cleanDirectory(tmpDir);//清理缓存
            }
            File tmpDir = new File(DirectoryHelper.getFilesTmpFolder());
            FileUtils.cleanDirectory(tmpDir);
            File rssTmpDir = new File(DirectoryHelper.getBackupTmpFolder());
            FileUtils.cleanDirectory(rssTmpDir);

            // 清理离线暂存文件
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The offline temp folder's location is derived from the default shared preferences,
            // so it is looked up on each call.
            File pagerTmpDir = new File(DirectoryHelper.getOfflineDestTmpFolder(preferences));
            FileUtils.cleanDirectory(pagerTmpDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将数据写到全局文件中
     */
    public boolean saveObject(Serializable obj, String fileName) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = openFileOutput(fileName, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                oos.close();
            } catch (Exception e) {
            }
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 从全局文件中读取数据
     */
    public Serializable readObject(String fileName) {
        if (!isExistDataCache(fileName))
            return null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            return (Serializable) ois.readObject();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
            //反序列化失败 - 删除文件
            if (e instanceof InvalidClassException) {
                File data = getFileStreamPath(fileName);
                data.delete();
            }
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
            }
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 判断缓存是否存在
     */
    private boolean isExistDataCache(String cachefile) {
        boolean exist = false;
        // getFileStreamPath points into the same private directory that openFileOutput and
        // openFileInput use, so this checks exactly the file that saveObject writes.
        File data = getFileStreamPath(cachefile);
        if (data.exists())
            exist = true;
        return exist;
    }

    /**
     * Concatenates the asset's lines without line separators, decoded with the platform default
     * charset. On IOException it returns whatever was read so far, which is an empty string when
     * the asset cannot be opened.
     */
    public static String getJson(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open(fileName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}
