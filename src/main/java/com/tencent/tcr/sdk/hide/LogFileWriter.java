/*
 * Manages the rolling log files behind one shared instance. getLogDir resolves the directory under
 * the app's external files dir. deleteOldFiles prunes the oldest .log names, and createWriter
 * opens the newest file for appending or starts a timestamped one. LogWriteTask, posted on
 * handler, reads and replaces the writer and currentFile fields. context, handler, suffix, tag and
 * logDirName must be set before the first task runs; a null context makes getLogDir return null,
 * and then no file is opened.
 */
package com.tencent.tcr.sdk.hide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LogFileWriter {

    /**
     * Lazy holder: instance is built on the first access of LogWriterHolder, and TcrLogPrinter
     * reaches the writer through this field.
     */
    public static class LogWriterHolder {
        @SuppressLint("StaticFieldLeak")
        public static final LogFileWriter instance = new LogFileWriter();
    }

    public Context context;
    public File currentFile;
    /**
     * Volatile because LogWriteTask swaps it to null and rebuilds it. Null means no file is open,
     * and lines are dropped.
     */
    public volatile PrintWriter writer;
    public Handler handler;

    public String suffix;
    public String tag;
    public String logDirName;

    /**
     * Line timestamp format shared by every LogWriteTask; it carries milliseconds, unlike the
     * file-name format in createWriter.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public final void createWriter() throws IOException {
        File parentDir = getLogDir();
        if (parentDir == null) {
            Log.e("LogFileWriter", "parent dir is not exists.");
            return;
        }

        // 先删除旧文件。
        deleteOldFiles(parentDir, Log.isLoggable(tag, Log.DEBUG) ? 10 - 1 : 2 - 1);

        String fileName = null;
        // 获取所有文件
        String[] names = parentDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, @NonNull String name) {
                return name.endsWith(".log");
            }
        });

        // Names start with yyyyMMdd_HHmmss, so a plain string sort orders them by creation time,
        // and the last entry is the newest file, which is reused.
        if (null != names && names.length >= 1) {
            Arrays.sort(names);
            fileName = names[names.length - 1];
            // 获取最后一个文件
            currentFile = new File(parentDir, fileName);
        }
        // A new file named timestamp_suffix.log starts when none exist or the newest has reached
        // 20 MiB (20 << 20 = 20971520 bytes). If creation fails, the method returns with writer
        // unchanged.
        if (null == names || names.length < 1 || currentFile.length() >= (20 << 20)) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
            Date d = new Date();
            fileName = fmt.format(d) + "_" + suffix + ".log";
            currentFile = new File(parentDir, fileName);
            if (!currentFile.createNewFile()) {
                Log.e("LogFileWriter", "create log file failed， cannot create writer.");
                return;
            }
        }
        // Opened in append mode, so a reused file keeps its earlier lines.
        writer = new PrintWriter(new BufferedWriter(new FileWriter(currentFile, true)));
        StringBuilder sysInfo = new StringBuilder();
        // Writes each non-null static field of Build as a name, tab, value line at the top of
        // every opened file, a reused one included. Fields whose read throws are logged and
        // skipped.
        for (Field field : Build.class.getDeclaredFields()) {
            field.setAccessible(true);
            Object value = null;
            try {
                value = Modifier.isStatic(field.getModifiers()) ? field.get(null) : null;
            } catch (IllegalAccessException e) {
                LogUtils.e("SystemUtil", "sysInfo() e:" + e.getMessage());
            }
            if (null != value) {
                sysInfo.append(field.getName()).append("\t").append(value).append("\n");
            }
        }
        writer.write(sysInfo.toString());
    }

    /**
     * Sorts the .log names ascending and deletes the first files.length - retain of them, the
     * oldest; for example, 12 files with retain 9 deletes 3. With retain at or above the count
     * nothing happens, and a failed delete is only logged.
     */
    public final void deleteOldFiles(File parentDir, int retain) {
        if (null == parentDir) {
            Log.e("LogFileWriter", "failed to remote log files, parent dir is not exists.");
            return;
        }

        String[] files = parentDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, @NonNull String name) {
                return name.endsWith(".log");
            }
        });

        if (null != files && files.length > retain) {
            Arrays.sort(files);
            for (int i = 0; i < files.length - retain; i++) {
                File file = new File(parentDir.getAbsolutePath() + File.separator + files[i]);
                if (!file.delete()) {
                    Log.d("LogFileWriter", "delete file:" + file + " failed!");
                } else {
                    Log.d("LogFileWriter", "delete file:" + file + "success!");
                }
            }
        }
    }

    /**
     * Get the default path of the log files
     * WARNING: This method will NOT create log files
     * <p>Default path is {EXTERNAL_STORAGE}/Android/data/{PACKAGE_NAME}/files/{logDirName}</p>
     *
     * @return 外部存储器地址，记得判断是否为null
     */
    public final File getLogDir() {
        if (context == null) {
            Log.e("LogFileWriter", "Context is null!!");
            return null;
        }
        // Only mounted external storage yields a directory; the path is getExternalFilesDir(null)
        // plus logDirName.
        if (Environment.MEDIA_MOUNTED.equals((Environment.getExternalStorageState()))) {
            String parentDir = context.getExternalFilesDir(null).getAbsolutePath()
                    + File.separator + logDirName;
            Log.d("LogFileWriter", "parentDir is " + parentDir);
            final File file = new File(parentDir);
            // mkdir creates just the last level, so the files dir itself must already exist. Any
            // failure gives null, which createWriter and deleteOldFiles treat as no directory.
            if ((file.exists() || file.mkdir())) {
                return file;
            } else {
                return null;
            }
        } else {
            Log.e("LogFileWriter", "SDCard unavailable!!");
            return null;
        }
    }
}
