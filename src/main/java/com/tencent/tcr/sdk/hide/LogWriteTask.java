/*
 * Appends one formatted log line to the shared log file on whatever thread runs it. Before
 * writing, it prunes files when storage is low and rotates to a new file once the current one
 * reaches 20 MiB.
 */
package com.tencent.tcr.sdk.hide;

import android.os.Process;
import android.util.Log;

import com.tencent.component.utils.StorageUtils;

import java.io.IOException;

public class LogWriteTask implements Runnable {

    public final LogFileWriter writer;
    public final int level;
    public final String tag;
    public final String message;

    public LogWriteTask(LogFileWriter writer, int level, String tag, String message) {
        this.writer = writer;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public void run() {
        char levelChar;
        switch (level) {
            case Log.VERBOSE:
                levelChar = 'V';
                break;
            case Log.DEBUG:
                levelChar = 'D';
                break;
            case Log.INFO:
                levelChar = 'I';
                break;
            case Log.WARN:
                levelChar = 'W';
                break;
            case Log.ERROR:
                levelChar = 'E';
                break;
            default:
                levelChar = 0;
                break;
        }
        // Each line holds the timestamp, level char, pid, tid, tag and the trimmed message.
        String line = LogFileWriter.dateFormat.format(System.currentTimeMillis()) + " " + levelChar + " "
                + Process.myPid() + " " + Process.myTid() + " " + tag + " " + message.trim() + '\n';

        // 存储空间不足时只保留一个日志文件
        if (StorageUtils.getFreeSpace() < 314572800L) {
            writer.deleteOldFiles(writer.getLogDir(), 1);
        }
        // 当前文件写满后关闭，重新创建
        if (writer.writer != null && writer.currentFile.length() >= (20 << 20)) {
            writer.writer.flush();
            writer.writer.close();
            writer.writer = null;
        }
        try {
            if (writer.writer == null) {
                writer.createWriter();
            }
        } catch (IOException e) {
            Log.e("LogFileWriter", "createWriter failed： " + e);
        }
        // If the writer could not be opened, the line is dropped. PrintWriter is buffered, so the
        // text reaches disk on flush or close.
        if (writer.writer != null) {
            writer.writer.write(line);
        }
    }
}
