/*
 * Static entry points of the SDK plugin. init must run once first: it reads
 * AppContextHolder.context, fills TcrReporter's common parameters, creates the Volley queue that
 * getRequestQueue returns and sets the shared preferences used by PrefsStore. createTcrSession
 * first installs a Monet native-library loader when a directory is given, then builds the session,
 * and createTcrRenderView builds a view for a session.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tencent.component.utils.DeviceUtils;
import com.tencent.component.utils.Logger;
import com.tencent.component.utils.NetworkUtils;
import com.tencent.component.utils.SystemPropertyUtils;
import com.tencent.monet.api.IMonetNativeExternalLoader;
import com.tencent.monet.api.MonetSDK;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.AppContextHolder;
import com.tencent.tcr.sdk.hide.utils.SystemUtil;
import com.tencent.tcr.sdk.plugin.constant.PlatformConstant;
import com.tencent.tcr.sdk.plugin.manager.PrefsStore;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;

public class TcrSdkPlugin {
    private static final String TAG = "TcrSdkPlugin";

    /**
     * Null until init has run.
     */
    private static RequestQueue mRequestQueue;

    /**
     * 创建TcrSession
     *
     * @param config        配置项
     * @param monetLibPath  libmonet.so 所在目录
     * @return              TcrSession
     */

    public static TcrSession createTcrSession(TcrSessionConfig config, String monetLibPath) {
        // A null or empty path skips the loader, but the session is still given the path.
        if (!TextUtils.isEmpty(monetLibPath)) {
            setMonetSOLoader(monetLibPath);
        }
        return new TcrSessionImpl(config, monetLibPath);
    }

    /**
     * 创建视频回显 View
     *
     * @param context Context
     * @param session TcrSession
     * @param type    View类型
     * @return TcrRenderView
     */
    public static TcrRenderView createTcrRenderView(Context context, TcrSession session, TcrRenderView.TcrRenderViewType type) {
        // The implementation takes its arguments in a different order: context, type, then
        // session.
        return new TcrRenderViewImpl(context, type, session);
    }

    /**
     * 开始初始化 TcrSDK
     */
    public static void init() {
        Logger.debug(TAG, "init");
        // AppContextHolder.context must be set before init, since every step below depends on it.
        Context applicationContext = AppContextHolder.context;
        // 上报基础数据
        configReporterCommonParam();
        mRequestQueue = Volley.newRequestQueue(applicationContext);
        // 初始化sp
        PrefsStore.PrefsHolder.INSTANCE.prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
    }

    /**
     * 获取 pluginRequestQueue
     *
     * @return RequestQueue
     */
    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    private static void configReporterCommonParam() {
        Context context = AppContextHolder.context;
        TcrReporter reporter = TcrReporter.Holder.INSTANCE;
        reporter.params.put("pkg_name", context.getApplicationInfo().packageName);
        reporter.params.put("device_id", SystemUtil.getDeviceId(context));
        // The memory figure is stored as a long, so any fraction of a gigabyte is dropped.
        reporter.params.put("memory", (long) SystemUtil.getTotalMemoryGb(context));

        // "phone" is the telephony service name; with no SIM the operator string is empty and the
        // operator becomes UNKNOWN.
        String simOperator = ((TelephonyManager) context.getSystemService("phone")).getSimOperator();
        String networkType = "UNKNOWN";
        String networkOperator;
        if (!TextUtils.isEmpty(simOperator)) {
            // Only the listed operator codes get a label; any other code becomes UNKNOWN.
            switch (simOperator) {
                case "46000":
                case "46002":
                case "46007":
                    networkOperator = "CMCC";
                    break;
                case "46001":
                    networkOperator = "CUCC";
                    break;
                case "46003":
                    networkOperator = "CTC";
                    break;
                default:
                    networkOperator = "UNKNOWN";
                    break;
            }
        } else {
            networkOperator = "UNKNOWN";
        }
        reporter.params.put("network_operator", networkOperator);
        reporter.params.put("version", "3.8.0");
        reporter.params.put("platform", PlatformConstant.PLATFORM);
        reporter.params.put("build_time", "20230809_1021");
        reporter.params.put("commit_hash", "869815be2");
        reporter.params.put("client_cpu_core", (long) DeviceUtils.getCpuCoreCount());
        reporter.params.put("brand", Build.BRAND);
        reporter.params.put("model", Build.MODEL);

        // A null active network gives "UNABLE"; a type other than Wi-Fi or mobile, such as
        // Ethernet, keeps "UNKNOWN".
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
        if (info != null) {
            // 1 为 WIFI, 0 为移动网络, 子类型按 TelephonyManager.NETWORK_TYPE_* 划分网络制式
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // For example a subtype of NETWORK_TYPE_LTE gives "4G", and a subtype not listed
                // gives "MOBILE".
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        networkType = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        networkType = "5G";
                        break;
                    default:
                        networkType = "MOBILE";
                        break;
                }
            }
        } else {
            networkType = "UNABLE";
        }
        reporter.params.put("network_type", networkType);

        // The board platform property is read with Build.BOARD as the fallback, and the value is
        // stored only if non-empty.
        String cpu = SystemPropertyUtils.get("ro.board.platform", Build.BOARD);
        if (!TextUtils.isEmpty(cpu)) {
            reporter.params.put("client_cpu", cpu);
        }
    }

    private static void setMonetSOLoader(final String monetLibPath) {
        Logger.debug(TAG, "load monet.so");
        // The loader ignores its libName and libPath arguments and always loads libmonet.so from
        // the given directory, returning false if that load fails.
        MonetSDK.setExternalLibLoader(new IMonetNativeExternalLoader() {
            @SuppressLint("UnsafeDynamicallyLoadedCode")
            @Override
            public boolean loadLib(String libName, String libPath) {
                try {
                    System.load(monetLibPath + "/libmonet.so");
                } catch (Exception | UnsatisfiedLinkError e) {
                    Logger.error(TAG, "load libmonet.so failed," + e.getMessage());
                    return false;
                }
                return true;
            }
        });
    }
}
