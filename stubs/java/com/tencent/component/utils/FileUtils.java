/*
 * Stand-in for the Tencent component utils library (com.tencent.component.utils): file helpers.
 */
package com.tencent.component.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes a file, or a directory with all it holds. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean ensureDir(File dir) {
        return mkdirs(dir);
    }

    public static boolean ensureFile(File file) {
        try {
            return file.isFile() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the stream into the file (replacing it), closing the stream when closeStream is set. */
    public static boolean copyStreamToFile(InputStream in, File file, boolean closeStream) {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (closeStream) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
