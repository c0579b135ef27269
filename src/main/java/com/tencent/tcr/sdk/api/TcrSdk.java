/*
 * Boots the cloud-rendering SDK as a process-wide singleton. init routes logging to a file writer
 * on its own thread, then either finds the plugin class already on the app's class path or hands a
 * given plugin file path to a background executor. That executor verifies, extracts and loads the
 * file through a DexClassLoader. Both paths end in initSuccess or initFailure, which move mState
 * and call the callback. The create methods work only once mState is INITED and reach the plugin
 * by reflection through mPluginClassLoader, so init must finish before any session or view is
 * created.
 */
package com.tencent.tcr.sdk.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.component.utils.FileUtils;
import com.tencent.component.utils.HashUtil;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.SystemPropertiesUtil;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.AppContextHolder;
import com.tencent.tcr.sdk.hide.LogFileWriter;
import com.tencent.tcr.sdk.hide.LogLevelParser;
import com.tencent.tcr.sdk.hide.PluginFiles;
import com.tencent.tcr.sdk.hide.TaskExecutor;
import com.tencent.tcr.sdk.hide.TcrLogPrinter;
import com.tencent.tcr.sdk.hide.utils.ReflectUtils;
import com.tencent.tcr.sdk.hide.utils.SystemUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * TcrSdk是云端连接器SDK的入口类，在应用初始化时，需要通过{@link TcrSdk#init(Context, String, AsyncCallback)}接口
 * 来初始化SDK。之后，可以创建{@link TcrSession}会话对象等。
 */
public class TcrSdk {
    private static final String TAG = "TcrSdk";
    /**
     * Fully qualified name looked up by reflection on every plugin call; init, createTcrSession
     * and createTcrRenderView all invoke methods on it by name, so it must match the class inside
     * the plugin dex or on the app class path.
     */
    private static final String CLS_TCR_SDK_PLUGIN = "com.tencent.tcr.sdk.plugin.impl.TcrSdkPlugin";

    /**
     * Lazy holder: INSTANCE is created only when this class is first touched, and Java class
     * initialization makes that creation happen once even across threads.
     */
    public final static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        public final static TcrSdk INSTANCE = new TcrSdk();
    }

    public static TcrSdk getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public enum InitState {
        INIT,
        INITING,
        INITED
    }

    /**
     * Volatile because the create methods read it without the monitor, and the plugin path sets
     * INITED from the executor thread. It moves INIT -> INITING -> INITED; a failure puts it back
     * to INIT before the callback hears of it, so a later init runs again.
     */
    private volatile InitState mState = InitState.INIT;
    /**
     * Printer that init installs into LogUtils; its forceWrite, minLevel and logger fields are
     * filled separately, so a logger set before init still takes effect once init installs the
     * printer.
     */
    private final TcrLogPrinter mLogProxyImpl = new TcrLogPrinter();

    private TcrSdk() {
    }

    /**
     * sdk初始化，插件需要加载时该接口异步返回
     *
     * @param context  业务的Context
     * @param pluginUrl 插件文件路径。
     *                   如果业务采用aar的方式引入SDK，pluginUrl传null即可
     * @param callback 初始化结果回调
     */
    public synchronized void init(@NonNull Context context, String pluginUrl, @NonNull final AsyncCallback<Void> callback) {
        // A repeat call after success reports success again without touching logging or the
        // plugin.
        if (mState == InitState.INITED) {
            LogUtils.warn(TAG, "TcrSdk already init");
            callback.onSuccess(null);
            return;
        }

        // While the plugin is still loading on the executor, a second caller gets an error code
        // instead of starting a second load.
        if (mState == InitState.INITING) {
            LogUtils.warn(TAG, "sdk is initializing");
            callback.onFailure(TcrCode.ERR_SDK_STATE_INITIALIZING, "sdk is initializing");
            return;
        }

        // Set before any work so the INITING check above rejects overlapping calls, including
        // those made after this method returns while the executor path is still running.
        mState = InitState.INITING;

        // Only the first context is kept, and only as its application context, so an Activity
        // passed here is not held by the static holder.
        if (AppContextHolder.context == null && context != null) {
            AppContextHolder.context = context.getApplicationContext();
        }

        mLogProxyImpl.forceWrite = "true".equals(SystemPropertiesUtil.get("log.tag.tcr.enable-log", null));
        mLogProxyImpl.minLevel = LogLevelParser.getLogLevel();
        final String processTag = "3.8.0_" + android.os.Process.myPid();
        LogFileWriter logFileWriter = LogFileWriter.LogWriterHolder.instance;
        // Reads the holder rather than the argument, so a context stored by an earlier call wins
        // over the one passed now.
        logFileWriter.context = AppContextHolder.context.getApplicationContext();
        logFileWriter.logDirName = "tcrlogs";
        logFileWriter.suffix = processTag;
        logFileWriter.tag = "tcr.log-level";
        // 日志文件在单独的线程中写入
        HandlerThread logThread = new HandlerThread("LogWriter-Thread");
        logThread.start();
        logFileWriter.handler = new Handler(logThread.getLooper());
        LogUtils.setLogProxy(mLogProxyImpl);
        LogUtils.info(TAG, "version=3.8.0, plugin=, time=20230809_1021, git=869815be2, level=4, pkg="
                + context.getApplicationContext().getApplicationInfo().packageName
                + ", deviceId=" + SystemUtil.getDeviceId(context) + ", board=" + SystemPropertiesUtil.get("ro.board.platform", Build.BOARD)
                + ", brand=" + Build.BRAND + ", model=" + Build.MODEL + ", memInGb=" + SystemUtil.getTotalMemoryGb(context));

        // An empty path means the plugin is linked into the app: the class is looked up with the
        // caller's class loader, and the callback fires synchronously on the calling thread.
        if (TextUtils.isEmpty(pluginUrl)) {
            Class<?> clz = null;
            try {
                clz = Class.forName(CLS_TCR_SDK_PLUGIN);
            } catch (ClassNotFoundException e) {
                LogUtils.error(TAG, "init() TcrSdkPlugin ClassNotFound");
            }

            if (clz != null) {
                // The SDK's own loader can see the linked plugin class, so later reflective calls
                // go through it.
                mPluginClassLoader = this.getClass().getClassLoader();
                initSuccess(callback);
            } else {
                initFailure(callback, TcrCode.ERR_PLUGIN_DO_NOT_EXIST, null);
            }
            return;
        }

        // A file path is handled off the calling thread; init returns with mState still INITING,
        // and the callback later fires on the executor's thread.
        TaskExecutor.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                loadPlugin(pluginUrl, callback);
            }
        });
    }

    /**
     * Calls the plugin's init before publishing INITED, so a create call that sees INITED finds
     * the plugin already initialised; the null check lets callers pass no callback.
     */
    private void initSuccess(AsyncCallback<Void> callback) {
        LogUtils.debug(TAG, "init success.");
        ReflectUtils.invokeMethod(CLS_TCR_SDK_PLUGIN, "init", null, null, null, 1, mPluginClassLoader);
        mState = InitState.INITED;
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * A failure puts the state back to INIT before the callback hears of it, so a later init runs
     * again.
     */
    private void initFailure(AsyncCallback<Void> callback, int code, String msg) {
        mState = InitState.INIT;
        callback.onFailure(code, msg);
    }

    /**
     * plugin入口对象
     */
    private PluginFiles mPlugin;
    /**
     * Loader for every reflective plugin call: the SDK's own loader in the linked case, or a
     * DexClassLoader over the extracted dex; it stays null until one of those is assigned.
     */
    private ClassLoader mPluginClassLoader;

    /**
     * Runs on the executor, and each failed step ends in initFailure with its own code. It checks
     * that the source file exists, checks its hash, and ensures the tcr_plugins root under the app
     * files dir. It then reuses the folder named after the hash if that folder loads, and
     * otherwise extracts the archive into it and loads again.
     */
    private void loadPlugin(@NonNull String pluginFilePath, @NonNull final AsyncCallback<Void> callback){
        final File pluginFile = new File(pluginFilePath);
        if (!pluginFile.exists()) {
            LogUtils.warn(TAG, "pluginFile not exists:" + pluginFilePath);
            initFailure(callback, TcrCode.ERR_PLUGIN_DO_NOT_EXIST, "pluginFile not exists：" + pluginFilePath);
            return;
        }

        // The hash also names the extraction folder below, so each distinct plugin file gets its
        // own directory and a cached folder is reused only for matching contents.
        String pluginHash = HashUtil.getFileHash(pluginFile);
        if (!"".equals(pluginHash)) {
            LogUtils.warn(TAG, "plugin hash no correct:" + pluginFile.getAbsolutePath());
            initFailure(callback, TcrCode.ERR_PLUGIN_MD5_VERIFY_FAILED, "plugin hash no correct:" + pluginFile.getAbsolutePath());
            return;
        }

        File localPluginRootDir = new File(AppContextHolder.context.getFilesDir(), "tcr_plugins");
        // mkdir creates only the last level, which is enough because Android's getFilesDir creates
        // the files directory itself when needed.
        if (!localPluginRootDir.exists() && !localPluginRootDir.mkdir()) {
            LogUtils.error(TAG, "mkdir failed:" + localPluginRootDir.getAbsolutePath());
            initFailure(callback, TcrCode.ERR_CREATE_DIRECTORY_FAILED, "mkdir failed: " + localPluginRootDir.getAbsolutePath());
            return;
        }

        boolean loadPlugin;
        File localPluginDir = new File(localPluginRootDir, pluginHash);
        // A folder left by an earlier run is tried first; if it fails the checks, loadPlugin(File)
        // deletes it, so the unzip below writes into a fresh folder.
        if (localPluginDir.exists()) {
            loadPlugin = loadPlugin(localPluginDir);
            if (loadPlugin) {
                LogUtils.info(TAG, "loadPlugin() exist");
                initSuccess(callback);
                return;
            }
        }

        if (!unzip(pluginFilePath, localPluginDir)) {
            LogUtils.warn(TAG, "cannot unzip plugin" + pluginFile.getAbsolutePath());
            initFailure(callback, TcrCode.ERR_EXTRACT_PLUGIN_FAILED, "cannot unzip plugin");
            return;
        }

        // A freshly extracted folder that still fails the checks is also deleted by
        // loadPlugin(File), and the result is reported as an install failure.
        loadPlugin = loadPlugin(localPluginDir);
        if (!loadPlugin) {
            LogUtils.error(TAG, "install plugin failed.");
            initFailure(callback, TcrCode.ERR_INSTALL_PLUGIN_FAILED, "install plugin failed.");
            return;
        }

        LogUtils.info(TAG, "loadPlugin() unzip");
        initSuccess(callback);
    }

    /**
     * 创建sdk会话
     *
     * @param config 会话配置信息
     */
    public TcrSession createTcrSession(TcrSessionConfig config) {
        // Volatile read without the lock; callers get null rather than an exception while init has
        // not finished or has failed.
        if (mState != InitState.INITED) {
            LogUtils.warn(TAG, "createTcrSession() failed, TcrSdk is not initialized, mState= " + mState);
            return null;
        }

        // In the linked case mPlugin is null, so an empty string takes the place of abiDir as the
        // second argument.
        Object[] params = new Object[]{config, mPlugin == null ? "" : mPlugin.abiDir};
        Class<?>[] paramTypes = new Class<?>[params.length];
        // Parameter types come from the runtime classes of the arguments, so a null config is
        // rejected here and the plugin method must be declared with exactly those types.
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                throw new IllegalArgumentException("Null argument is not permitted for automatic argument class type assumption.");
            }
            paramTypes[i] = params[i].getClass();
        }
        return (TcrSession) ReflectUtils.invokeMethod(CLS_TCR_SDK_PLUGIN, "createTcrSession", paramTypes, null, params, 1, mPluginClassLoader);
    }

    /**
     * 创建显示画面的视图
     *
     * @param context               业务上下文
     * @param session               会话对象
     * @param tcrRenderViewType     显示视图类型
     */
    public TcrRenderView createTcrRenderView(@NonNull Context context, @NonNull TcrSession session, @NonNull TcrRenderView.TcrRenderViewType tcrRenderViewType) {
        // Same state gate as createTcrSession: null until init has succeeded.
        if (mState != InitState.INITED) {
            LogUtils.warn(TAG, "createTcrRenderView() failed, TcrSdk is not initialized,mState=+ " + mState);
            return null;
        }

        Object[] params = new Object[]{
                context,
                session,
                tcrRenderViewType
        };

        // Declared types are given explicitly here, so a Context subclass such as an Activity
        // still matches the plugin method's signature.
        return (TcrRenderView) ReflectUtils.invokeMethod(CLS_TCR_SDK_PLUGIN, "createTcrRenderView",
                new Class[]{Context.class, TcrSession.class, TcrRenderView.TcrRenderViewType.class}, null, params, 1, mPluginClassLoader);
    }

    /**
     * 设置日志输出的回调，在初始化前后都可以调用
     *
     * @param logger 日志输出回调
     */
    public void setLogger(@NonNull TcrLogger logger) {
        // Only swaps the printer's target with no state check, which is why it may be called
        // before or after init.
        mLogProxyImpl.logger = logger;
    }

    /**
     * Builds the file layout for the folder and checks the dex and the native library. Only when
     * every check passes does it create a DexClassLoader with odxDir for optimized output and the
     * app's loader as parent. Any failed check deletes the whole plugin folder and returns false
     * without changing mPluginClassLoader.
     */
    private synchronized boolean loadPlugin(File pluginRootDir) {
        boolean ret = false;
        LogUtils.debug(TAG, "load plugin:" + pluginRootDir.getAbsolutePath());
        mPlugin = new PluginFiles(pluginRootDir);

        if (!mPlugin.dexFile.exists() || !"".equals(HashUtil.getFileHash(mPlugin.dexFile))) {
            LogUtils.debug("Plugin", mPlugin.dexFile + " not complete");
        } else {
            // ABI的检查结果不影响加载
            String abi = Build.CPU_ABI;
            if (!"arm64-v8a".equals(abi) && !"armeabi-v7a".equals(abi)) {
                "armeabi".equals(abi);
            }

            if (TextUtils.isEmpty("")) {
                LogUtils.debug("Plugin", "webrtcHash is empty.");
            } else {
                // The native library is expected inside abiDir under this fixed file name.
                File soFile = new File(mPlugin.abiDir + "/libtwebrtc_so.so");
                if (!soFile.exists()) {
                    LogUtils.debug("Plugin", "file not exists:" + soFile.getAbsolutePath());
                } else {
                    String soHash = HashUtil.getFileHash(soFile);
                    // An empty hash is logged apart from a mismatch, so a file that could not be
                    // hashed is told apart from one with different contents.
                    if (TextUtils.isEmpty(soHash)) {
                        LogUtils.debug("Plugin", "soHash is empty.");
                    } else if (!"".equals(soHash)) {
                        LogUtils.debug("Plugin", soFile + " not complete.");
                    } else {
                        ret = true;
                    }
                }
            }
        }

        if (ret) {
            LogUtils.debug(TAG, "dex path:" + mPlugin.dexFile.getAbsolutePath());
            mPluginClassLoader = new DexClassLoader(mPlugin.dexFile.getAbsolutePath(),
                    mPlugin.odxDir.getAbsolutePath(), null,
                    AppContextHolder.context.getClassLoader());
            LogUtils.debug(TAG, "load plugin success.");
            return true;
        }

        FileUtils.delete(mPlugin.pluginDir);
        return false;
    }


    /**
     * Checks that the source exists and converts both paths to absolute form before extracting.
     */
    private boolean unzip(String pathOrigin, File targetFile) {
        File originFile = new File(pathOrigin);
        if (!originFile.exists()) {
            LogUtils.debug(TAG, "src not exists:" + pathOrigin);
            return false;
        }

        return unzip(originFile.getAbsolutePath(), targetFile.getAbsolutePath());
    }

    /**
     * Walks every entry, creating directories and copying files under targetPath. The first
     * failing entry returns false at once, and entries already written stay on disk. ret becomes
     * true only when the loop finishes, and try-with-resources closes the archive on every exit.
     * An IOException from opening the archive or resolving a path is logged and yields false.
     */
    private boolean unzip(String zipFilePath, String targetPath) {
        boolean ret = false;
        File originFile = new File(zipFilePath);
        if (!originFile.exists()) {
            LogUtils.warn("FileUtil", "zip file not exists:" + originFile.getAbsolutePath());
        } else {
            try (ZipFile zipFile = new ZipFile(originFile)) {
                Enumeration<?> entries = zipFile.entries();
                // Resolved once so each entry's canonical path can be compared against it.
                String targetCanonicalPath = new File(targetPath).getCanonicalPath();
                File targetFile;
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    if (entry.isDirectory()) {
                        targetFile = new File(targetPath + File.separator + entry.getName());
                        // Entry names are joined raw, so a name holding ".." is caught by the
                        // canonical comparison before anything is created.
                        if (!isInDir(targetFile, targetCanonicalPath)) {
                            LogUtils.warn("FileUtil", "zipEntry outside target dir:" + entry.getName());
                            return false;
                        }
                        if (!FileUtils.ensureDir(targetFile)) {
                            LogUtils.warn("FileUtil", "mkdir failed:" + targetFile.getAbsolutePath());
                            return false;
                        } else {
                            continue;
                        }
                    }

                    targetFile = new File(targetPath + File.separator + entry.getName());
                    if (!isInDir(targetFile, targetCanonicalPath)) {
                        LogUtils.warn("FileUtil", "zipEntry outside target dir:" + entry.getName());
                        return false;
                    }
                    // Parents are created for every file because an archive need not list a
                    // directory entry before the files inside it.
                    if (!FileUtils.ensureDir(Objects.requireNonNull(targetFile.getParentFile()))) {
                        LogUtils.warn("FileUtil", "mkdir failed:" + targetFile.getParentFile().getAbsolutePath());
                        return false;
                    }

                    if (!FileUtils.ensureFile(targetFile)) {
                        LogUtils.warn("FileUtil", "createNewFile failed:" + targetFile.getAbsolutePath());
                        return false;
                    }

                    InputStream inputStream;
                    try {
                        inputStream = zipFile.getInputStream(entry);
                    } catch (IOException e) {
                        LogUtils.warn("FileUtil", "unZipFolder() e:" + e.getMessage());
                        return false;
                    }

                    if (!FileUtils.copyStreamToFile(inputStream, targetFile, true)) {
                        LogUtils.warn("FileUtil", "copy zipEntry failed targetFile:" + targetFile.getAbsolutePath());
                        return false;
                    }
                }

                ret = true;
            } catch (IOException e) {
                LogUtils.warn("FileUtil", "unZipFolder() originFile:" + originFile.getAbsolutePath() + ", e:" + e.getMessage());
            }
        }

        return ret;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. With dir /d/h, entry "../e"
     * resolves to /d/e and is rejected. The separator suffix also rejects a sibling like /d/h2,
     * which a plain startsWith("/d/h") would accept, while the equals branch admits /d/h itself.
     */
    private static boolean isInDir(File file, String dirCanonicalPath) throws IOException {
        String path = file.getCanonicalPath();
        return path.equals(dirCanonicalPath) || path.startsWith(dirCanonicalPath + File.separator);
    }

    public static String getPluginUrl() {
        final String PLUGIN_URL = "https://sdk.example/plugins/";
        if (TextUtils.isEmpty("")) {
            return null;
        } else {
            return PLUGIN_URL;
        }
    }
}
