/*
 * Resolves the layout of an unpacked plugin directory: its classes.dex, the native library folder
 * matching the device ABI, and an odx folder it creates.
 */
package com.tencent.tcr.sdk.hide;

import android.os.Build;

import com.tencent.component.utils.LogUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * Description: 插件文件信息
 */
public class PluginFiles {

    public final File pluginDir;
    public final File dexFile;
    public final String abiDir;
    public final File odxDir;

    public PluginFiles(File pluginDir) {
        this.pluginDir = pluginDir;
        this.dexFile = new File(pluginDir, "classes.dex");
        this.abiDir = findAbiDir(this.pluginDir);

        this.odxDir = new File(pluginDir, "odx");
        // mkdir also returns false when odx already exists, so this message appears on every reuse
        // and does not by itself mean a failure.
        if (!this.odxDir.mkdir()) {
            LogUtils.i("Plugin", "create dir failed:" + this.odxDir.getAbsolutePath());
        }
    }

    /**
     * Returns the first directory under lib whose name contains Build.CPU_ABI, or null. With
     * armeabi, a folder named armeabi-v7a also matches, and listFiles gives no order among several
     * matches.
     */
    public static String findAbiDir(File pluginDir) {
        String msg = null;
        String abi = Build.CPU_ABI;
        LogUtils.i("Plugin", "current abi:" + abi);
        if (null != pluginDir && pluginDir.exists()) {
            File[] files = new File(pluginDir, "lib").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory() && file.getName().contains(Build.CPU_ABI);
                }
            });
            if (null != files && files.length >= 1) {
                return files[0].getAbsolutePath();
            }
            msg = "not arch dir for current abi:" + abi;
        } else {
            msg = "pluginDir not exists:" + pluginDir;
        }
        LogUtils.i("Plugin", msg);
        return null;
    }
}
