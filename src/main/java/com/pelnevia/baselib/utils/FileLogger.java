/*
 * Appends timestamped lines to one file per day, named by yyyyMMdd plus _log.log, in a log folder
 * under logDir. The synchronized log method stamps each entry on the calling thread and hands the
 * write to a single background thread, so entries land in call order. The first write to a new
 * day's file starts with a header of device and app versions. Nothing is written or deleted until
 * setLogDir supplies a non-empty directory, which CloudConfig.init does.
 */
package com.pelnevia.baselib.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelnevia.baselib.CloudConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLogger {
    private static Boolean enabled = true;
    /**
     * Age in days of the one file that deleteExpiredLogs removes.
     */
    private static int keepDays = 2;
    private static String logDir = "";
    private static String logFileName = "log.log";
    private static String sdkVersion = "";
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * One worker thread, so file writes run one at a time in submission order.
     */
    private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    public FileLogger() {
    }

    /**
     * Only the file dated exactly keepDays before today is checked: with keepDays 2, a call on the
     * 15th deletes the 13th's file if it is present.
     */
    public static void deleteExpiredLogs() {
        try {
            if (!TextUtils.isEmpty(logDir)) {
                String expiredDate = dateFormat.format(getDateDaysAgo());
                File dir = new File(logDir, "/log");
                File expiredFile = new File(dir.toString(), expiredDate + "_" + logFileName);
                if (expiredFile.exists()) {
                    expiredFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static Date getDateDaysAgo() {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // A lenient Calendar rolls day 1 minus 2 back into the previous month.
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - keepDays);
        return cal.getTime();
    }

    private static void writeLog(String day, Date date, String priority, String info) {
        try {
            // File with a child of "/log" resolves to logDir/log; mkdirs runs on the first write
            // and whenever the folder has been removed.
            File dir = new File(logDir, "/log");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir.toString(), day + "_" + logFileName);
            String logHead = "";

            try {
                // Only a file this call just created gets a header; if buildLogHeader throws, for
                // instance because CloudConfig was never initialised, the catch below takes over.
                if (!file.exists()) {
                    file.createNewFile();
                    logHead = buildLogHeader();
                }
            } catch (Exception e) {
                // the entry is written without a header
            }

            if (!TextUtils.isEmpty(logHead)) {
                logHead = logHead + "\n" + timeFormat.format(date) + "    " + priority;
            } else {
                logHead = timeFormat.format(date) + "    " + priority;
            }

            // Resulting line: timestamp, four spaces, priority, four spaces, message; LogUtils
            // passes the priority as a number, such as 6 for an error.
            logHead = logHead + "    " + info;
            FileWriter fw = null;
            BufferedWriter bw = null;

            try {
                // true opens the file in append mode, so the day's earlier lines are kept.
                fw = new FileWriter(file, true);
                bw = new BufferedWriter(fw);
                bw.write(logHead);
                bw.newLine();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                if (bw != null) {
                    bw.close();
                }

                if (fw != null) {
                    fw.close();
                }

            }
        } catch (Exception e) {
            // logging failures are ignored
        }
    }

    /**
     * Reads versionName and versionCode of the host app; if the package lookup fails they stay
     * empty and 0, and sdkVersion is whatever setSdkVersion last stored.
     */
    public static String buildLogHeader() {
        String appVersionName = "";
        int appVersionCode = 0;

        try {
            PackageInfo packageInfo = CloudConfig.getAppContext().getPackageManager().getPackageInfo(CloudConfig.getAppContext().getPackageName(), 0);
            if (packageInfo != null) {
                appVersionName = packageInfo.versionName;
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "************* Log Head ****************\n" +
                "Device Manufacturer: " + Build.MANUFACTURER +
                "\nDevice Model       : " + Build.MODEL +
                "\nAndroid Version    : " + Build.VERSION.RELEASE +
                "\nAndroid SDK        : " + Build.VERSION.SDK_INT +
                "\nsdkVersion        : " + sdkVersion +
                "\nApp VersionName    : " + appVersionName +
                "\nApp VersionCode    : " + appVersionCode +
                "\n************* Log Head ****************\n\n";
    }

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    /**
     * day and date are taken here, before queuing, so the entry's file and timestamp match the
     * call time even if the worker runs it after midnight.
     */
    public static synchronized void log(String priority, String info) {
        if (enabled) {
            if (!TextUtils.isEmpty(logDir)) {
                Date date = new Date();
                final String day = dateFormat.format(date);
                writeExecutor.execute(() -> {
                    writeLog(day, date, priority, info);
                });
            }
        }
    }
}
