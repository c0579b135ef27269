package com.pelnevia.m1.sdk;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.pelnevia.baselib.ResultCallback;
import com.pelnevia.baselib.CloudConfig;
import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.baselib.utils.PrefUtils;
import com.pelnevia.baselib.utils.Strings;
import com.pelnevia.m1.base.task.TimerManager;
import com.pelnevia.m1.config.SessionConfig;
import com.pelnevia.m1.data.CloudSessionUrls;
import com.pelnevia.m1.utils.SafeJsonUtils;

import org.json.JSONObject;

/**
 * Singleton entry point. Call init once, then startGame for each activity. Lifecycle callbacks
 * pause and resume the session when that activity stops and starts.
 */
public class PlaySdk {
    private boolean initialized;
    private Activity activity;
    private String activityName;
    private TcrManager sdkHandler;
    private CloudSessionUrls gameConfig;
    private Session presenter;
    /**
     * Activities are matched by class name only, so any instance of the started activity's class
     * drives pause and resume.
     */
    private final ActivityLifecycleAdapter lifecycleCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity != null && activity.getClass().getName().equals(PlaySdk.this.activityName)) {
            }
            super.onActivityDestroyed(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            super.onActivityStarted(activity);
            if (activity != null && activity.getClass().getName().equals(PlaySdk.this.activityName)) {
                PlaySdk.this.resume();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            super.onActivityStopped(activity);
            if (activity != null && activity.getClass().getName().equals(PlaySdk.this.activityName)) {
                PlaySdk.this.pause();
            }
        }
    };

    private PlaySdk() {
    }

    /**
     * Holder idiom: the instance is created on first use, and class loading makes this
     * thread-safe.
     */
    public static class PlaySdkHolder {
        private static final PlaySdk INSTANCE = new PlaySdk();

        public static PlaySdk getInstance() {
            return INSTANCE;
        }
    }

    public static PlaySdk getInstance() {
        return PlaySdkHolder.getInstance();
    }

    /**
     * A second call reports 100102 and leaves the first setup untouched. The flag is set before
     * setup, so a step that throws still blocks re-init.
     */
    private synchronized void initSdk(Application application, String tcrConfig, final ResultCallback<Void> callback) {
        LogUtils.info(Strings.builderOf("init isInited = ").append(this.initialized).toString());

        if (this.initialized) {
            callback.onError(100102, "SDK already inited");

            return;
        }

        this.initialized = true;
        CloudConfig.init(application.getApplicationContext());
        // The result is discarded; the call is made only for its side effect.
        TimerManager.getInstance();
        this.presenter = new GamePresenter();
        this.presenter.init();
        this.sdkHandler = new TcrManager(application, tcrConfig, callback);
    }

    /**
     * Maps SessionConfig onto CloudSessionUrls. Values parsed from the sessionInfo JSON replace
     * earlier ones. uid starts as the configured uid and becomes "uid", and
     * tid starts from the configured tid and becomes "tid" or 0.
     */
    private CloudSessionUrls buildConfig(SessionConfig config) {
        CloudSessionUrls result = new CloudSessionUrls();
        result.uid = config.getUid();
        long parsedValue;

        String tid = config.getTid();

        // Falls back to a fixed value when the configured value is not numeric
        try {
            parsedValue = Long.parseLong(tid);
        } catch (NumberFormatException ignored) {
            parsedValue = 166422025L;
        }

        result.tid = parsedValue;

        String sessionInfo = config.getSessionInfo();

        if (!TextUtils.isEmpty(sessionInfo)) {
            try {
                // If parsing fails, the fields set so far keep their values and the rest keep
                // their defaults.
                JSONObject jsonSdk = new JSONObject(sessionInfo);
                result.sid = SafeJsonUtils.getInt(jsonSdk, "sid");
                result.playUrl = SafeJsonUtils.getString(jsonSdk, "playUrl");
                result.playToken = SafeJsonUtils.getString(jsonSdk, "playToken");
                result.playType = SafeJsonUtils.getInt(jsonSdk, "playType");

                try {
                    if (jsonSdk.has("tid")) {
                        // A missing "tid" yields 0 and replaces the token-derived value, so the
                        // fallback above survives only when sessionInfo is empty.
                        parsedValue = jsonSdk.optLong("tid");
                    } else {
                        parsedValue = 0L;
                    }
                } catch (Exception e) {
                    parsedValue = 0L;
                }

                result.tid = parsedValue;

                result.uid = SafeJsonUtils.getString(jsonSdk, "uid");
                result.devId = SafeJsonUtils.getString(jsonSdk, "devId");

                try {
                    if (jsonSdk.has("noInputTimeoutS")) {
                        parsedValue = jsonSdk.optLong("noInputTimeoutS");
                    } else {
                        parsedValue = 0L;
                    }
                } catch (Exception e) {
                    parsedValue = 0L;
                }

                result.noInputTimeoutS = parsedValue;

                // Without "appInfo", null is passed to the three getters below.
                JSONObject appInfo = jsonSdk.optJSONObject("appInfo");
                result.appId = SafeJsonUtils.getInt(appInfo, "appId");
                result.supportDevices = SafeJsonUtils.getString(appInfo, "supportDevices");
                result.platformType = SafeJsonUtils.getString(appInfo, "platformType");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        result.baseUrl = config.getBaseUrl();
        result.port = config.getProtocolType();
        result.containerId = config.getContainerId();
        // The defaults are 0 for appId and applyContainerId, and 1 for appVersion.
        result.applyAppId = SafeJsonUtils.parseIntOrDefault(config.getAppId(), 0);
        result.applyContainerId = SafeJsonUtils.parseIntOrDefault(config.getApplyContainerId(), 0);
        result.appVersion = SafeJsonUtils.parseIntOrDefault(config.getAppVersion(), 1);
        result.demoCheck = config.isDemoCheck();
        result.containerType = config.getContainerType();
        result.videoQualityLevel = config.getVideoQualityLevel();
        result.callbackEvtKey = config.getCallbackEvtKey();
        result.clientIp = config.getClientIp();
        result.region = config.getRegion();
        result.connectTimeoutMs = config.getConnectTimeoutMs();
        result.token = config.getToken();
        result.connected = config.isHdrEnabled();
        result.netType = config.getNetType();
        result.extParams = config.getExtParams();

        // This is written on every start, including when sessionInfo is empty.
        PrefUtils.putLong("key_sid", result.sid);

        return result;
    }

    /**
     * Ready means the TCR path: a handler exists and playType is 2. Before startGame sets
     * gameConfig nothing is ready.
     */
    private boolean isReady() {
        return this.sdkHandler != null && this.gameConfig != null && this.gameConfig.playType == 2;
    }

    /**
     * If activity is not yet set, the first line throws and the catch swallows it, so nothing
     * below runs. initialized is never cleared, so init cannot run again. Clearing activityName
     * stops a layout task still posted by startGame.
     */
    public void release(String reason) {
        this.activityName = null;
        try {
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);

            if (this.sdkHandler != null) {
                this.sdkHandler.onDestroy("XYTcrManager");
            }

            if (this.presenter != null) {
                this.presenter.destroy();
            }

            LogUtils.debug("PlaySdk onRelease : " + reason);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The TCR config is always null on this path.
     */
    public synchronized void init(Application application, ResultCallback<Void> callback) {
        this.initSdk(application, null, callback);
    }

    /**
     * Off the TCR path this calls the session's suspend(), which does nothing unless the session has
     * started.
     */
    public void pause() {
        if (this.isReady()) {
            this.sdkHandler.pauseStreaming();
        } else if (this.presenter != null) {
            this.presenter.suspend();
        }
    }

    /**
     * Ignored before startGame. It overwrites the token that buildConfig copied from the config.
     */
    public void setSessionTag(String sessionTag) {
        if (this.gameConfig != null) {
            this.gameConfig.token = sessionTag;
        }
    }

    public void resume() {
        if (this.isReady()) {
            this.sdkHandler.resumeStreaming();
        } else if (this.presenter != null) {
            this.presenter.resumeSession();
        }
    }

    public void setDebugMode(boolean debugMode) {
        LogUtils.setLevel(debugMode ? Log.VERBOSE : Log.INFO);
    }

    public void setQualityLevel(int qualityLevel) {
        if (this.isReady()) {
            this.sdkHandler.setScaleType(qualityLevel);
        }
    }

    /**
     * Off the TCR path the order matters. createSession creates the SessionImpl and
     * startSurface creates the player view, and presenter.startRender() needs both.
     */
    private void onLayoutReady(FrameLayout container, Activity activity, SessionConfig config) {
        if (this.activityName == null) {
            return;
        }
        CloudConfig.setParentViewSize(container.getLeft(), container.getTop(), container.getRight(), container.getBottom());

        if (this.isReady()) {
            LogUtils.info("init tcr manager");
            this.sdkHandler.configure(activity, container, this.gameConfig, config.getDataChannelPort(), config.getStateListener());
            this.sdkHandler.initTcr();
        } else {
            this.presenter.createSession(config.getStateListener());
            this.presenter.startSurface();

            // Rendering starts only with a non-empty playUrl, sid > 0 and playType >= 0. Otherwise
            // the session implementation is re-initialised.
            if (!TextUtils.isEmpty(this.gameConfig.playUrl) && this.gameConfig.sid > 0 && this.gameConfig.playType >= 0) {
                LogUtils.debug("startCloudGame startRenderGame");
                this.presenter.startRender();
            } else {
                this.presenter.applySession();
            }
        }

        // Lifecycle callbacks are registered only after layout, so pause and resume cannot fire
        // before the session is wired; once, however often startGame ran.
        this.activity.getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
        this.activity.getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    /**
     * A null argument makes this a silent no-op. activityName is recorded even when init has not
     * run.
     */
    public synchronized void startGame(Activity activity, FrameLayout container, SessionConfig config) {
        if (activity != null && container != null && config != null) {
            this.activityName = activity.getClass().getName();

            if (this.initialized && this.presenter != null) {
                this.activity = activity;
                this.gameConfig = this.buildConfig(config);
                this.presenter.attach(activity, container, this.gameConfig);
                // Posted to the container so the view bounds read in onLayoutReady come from a
                // laid-out view.
                container.post(() -> this.onLayoutReady(container, activity, config));
            } else {
                LogUtils.error("is not inited, init should before startCloudGame ");
                StateListener listener = config.getStateListener();
                // getStateListener must return a non-null listener here.
                listener.onError(100103, "is not inited, init should before startCloudGame ");
            }
        }
    }

    public void stopGame() {
        this.release("portoal stop game");
    }
}
