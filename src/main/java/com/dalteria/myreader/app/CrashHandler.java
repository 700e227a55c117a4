package com.dalteria.myreader.app;

import android.content.Context;
import android.util.Log;

import com.dalteria.myreader.core.DirectoryHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records exceptions: to logcat and to the day's MyReader.console.yyyyMMdd.log in the logs
 * folder. Installed as the default handler, it records a crash before the system handles it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init (a new Application in the same process) keeps the first chain.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        handleException("Uncaught exception in thread " + thread.getName(), ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    public void handleException(Throwable ex) {
        handleException(null, ex);
    }

    /**
     * Logs message and ex; never throws.
     */
    public void handleException(String message, Throwable ex) {
        if (message == null && ex == null) {
            return;
        }
        try {
            Log.e(TAG, message == null ? String.valueOf(ex) : message, ex);
            writeLog(message, ex);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private synchronized void writeLog(String message, Throwable ex) {
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now);
        File logFile = new File(DirectoryHelper.getLogsFolder(), "MyReader.console." + day + ".log");
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
            writer.print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(now));
            writer.print(" [" + Thread.currentThread().getName() + "]");
            if (mContext != null) {
                writer.print(" " + mContext.getPackageName());
            }
            writer.println();
            if (message != null) {
                writer.println(message);
            }
            if (ex != null) {
                ex.printStackTrace(writer);
            }
            writer.println();
        } catch (Exception e) {
            Log.e(TAG, "Cannot write " + logFile, e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
