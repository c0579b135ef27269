/*
 * Loads WebRTC native libraries from a fixed directory instead of the default library path.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tencent.component.utils.LogUtils;

import org.twebrtc.NativeLibraryLoader;

/**
 * 动态加载so库
 *
 */
public class LibraryLoader implements NativeLibraryLoader {
    public final String libPath;

    /**
     * 创建一个so库加载器
     *
     * @param libPath 库路径
     */
    public LibraryLoader(String libPath) {
        this.libPath = libPath;
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    @Override
    public boolean load(String libraryName) {
        String message;
        // Both a null and an empty name are rejected with a logged error.
        if (!TextUtils.isEmpty(libraryName)) {
            // With libPath "/data/app/lib" and name "foo", the path is "/data/app/lib/libfoo.so".
            String path = libPath + "/lib" + libraryName + ".so";
            try {
                LogUtils.info("LibLoader", "Loading lib: " + path);
                // System.load needs an absolute path. Only UnsatisfiedLinkError is caught; any
                // other error still propagates.
                System.load(path);
                return true;
            } catch (UnsatisfiedLinkError e) {
                message = "Failed to load native library: " + libraryName
                        + " " + e;
            }
        } else {
            message = "load() lib=null";
        }
        LogUtils.error("LibLoader", message);
        return false;
    }
}
