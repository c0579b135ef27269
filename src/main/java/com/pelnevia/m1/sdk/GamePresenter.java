/*
 * Runs one cloud-play session for an activity. The caller calls init for the main-thread handler,
 * then attach for the activity, container and config (which also registers a network receiver),
 * then createSession for the SessionImpl and startSurface for the player view, and finally
 * startRender or applySession. Touch callbacks from the surface are encoded into framed byte
 * packets on a single-thread executor and forwarded through presenter.process. The started and
 * resumed flags gate suspend and resumeSession. destroy unregisters the receiver, removes the view
 * and nulls presenter and playerView.
 */
package com.pelnevia.m1.sdk;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pelnevia.baselib.utils.DeviceUtils;
import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.m1.config.ConfigObserver;
import com.pelnevia.m1.config.NetworkReceiver;
import com.pelnevia.m1.config.TouchListener;
import com.pelnevia.m1.config.TouchPoint;
import com.pelnevia.m1.data.CloudSessionUrls;
import com.pelnevia.m1.data.ProtocolConstants;
import com.pelnevia.m1.data.TouchProtocolBuilder;
import com.pelnevia.m1.impl.SessionImpl;
import com.pelnevia.m1.impl.XYPlayerViewImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GamePresenter implements Session {
    private Presenter presenter;
    /**
     * Only a successful startRender sets this, and attach and destroy clear it. suspend does
     * nothing while it is false.
     */
    private boolean started;
    /**
     * attach and suspend set this to true. resumeSession clears it, but only once started, and
     * destroy also clears it.
     */
    private boolean resumed;
    private Activity activity;
    private CloudSessionUrls sessionConfig;
    private XYSurfaceView surfaceView;
    private NetworkReceiver networkReceiver;
    private Handler handler;
    private XYPlayerView playerView;
    private FrameLayout container;
    /**
     * A single thread keeps touch packets in the order their callbacks arrived and keeps encoding
     * off the calling thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards registerNetworkReceiver so that one attached activity gets at most one receiver.
     */
    private boolean receiverRegistered = false;

    /**
     * A config change reruns startRender(), which rebinds the surface, on the main thread. handler comes
     * from init(), so init must run before any change arrives.
     */
    private final ConfigObserver configObserver = new ConfigObserver() {
        private void onChanged() {
            GamePresenter.this.startRender();
        }

        @Override
        public void onConfigChanged() {
            super.onConfigChanged();
            GamePresenter.this.handler.post(() -> onChanged());
        }
    };
    /**
     * Each touch message from TouchProtocolBuilder gets a header holding its length, the protocol
     * version and the touch channel. The header and payload are joined and sent as one array.
     */
    private final TouchListener inputListener = new TouchListener() {
        private void sendPointerEnd(int pointerId, int toolType, float x, float y, float pressure, float majorRadius,
                                    float minorRadius, float orientation) {
            // The message type is 0 for pointer end, while pointer start uses 1 and batches use 2.
            byte[] payload = TouchProtocolBuilder.buildTouchPointMessage(0, pointerId, toolType, x, y, pressure, majorRadius,
                    minorRadius, orientation);
            // A null payload means this event is dropped and nothing is sent.
            if (payload == null) return;
            byte[] packet = TouchProtocolBuilder.buildFrameHeader(payload.length,
                    ProtocolConstants.protocolVersion, ProtocolConstants.channelTouch);
            GamePresenter.this.sendData(TouchProtocolBuilder.concatBytes(packet, payload));
        }

        private void sendTouchPoint(int type, int pointerId, int toolType, float x, float y, float pressure,
                                    float majorRadius, float minorRadius, float orientation) {
            byte[] payload = TouchProtocolBuilder.buildTouchPointMessage(type, pointerId, toolType, x, y, pressure, majorRadius,
                    minorRadius, orientation);
            if (payload == null) return;
            byte[] packet = TouchProtocolBuilder.buildFrameHeader(payload.length,
                    ProtocolConstants.protocolVersion, ProtocolConstants.channelTouch);
            GamePresenter.this.sendData(TouchProtocolBuilder.concatBytes(packet, payload));
        }

        private void sendTouchBatch(int toolType, TouchPoint[] points) {
            byte[] payload = TouchProtocolBuilder.buildTouchPointsMessage(2, toolType, points);
            if (payload == null) return;
            byte[] packet = TouchProtocolBuilder.buildFrameHeader(payload.length,
                    ProtocolConstants.protocolVersion, ProtocolConstants.channelTouch);
            GamePresenter.this.sendData(TouchProtocolBuilder.concatBytes(packet, payload));
        }

        @Override
        public void onPointerStart(int pointerId, int toolType, float x, float y, float pressure, float majorRadius,
                                   float minorRadius, float orientation) {
            // The lambda captures the argument values at callback time, even though encoding runs
            // later on the executor.
            GamePresenter.this.executor.execute(() -> sendTouchPoint(1, pointerId, toolType, x, y, pressure,
                    majorRadius, minorRadius, orientation));
        }

        @Override
        public void onPointerEnd(int pointerId, int toolType, float x, float y, float pressure, float majorRadius,
                                 float minorRadius, float orientation) {
            GamePresenter.this.executor.execute(() -> sendPointerEnd(pointerId, toolType, x, y, pressure, majorRadius,
                    minorRadius, orientation));
        }

        @Override
        public void onTouchBatch(int toolType, TouchPoint[] points) {
            GamePresenter.this.executor.execute(() -> sendTouchBatch(toolType, points));
        }
    };
    /**
     * networkAvailable is set on every connect and cleared on disconnect, whatever isWifi says. A null
     * sessionConfig skips this.
     */
    private final NetworkReceiver.NetworkListener networkListener = new NetworkReceiver.NetworkListener() {
        @Override
        public void onNetworkConnected(boolean isWifi) {
            LogUtils.debug("network connected isWifi = " + isWifi);

            if (GamePresenter.this.sessionConfig != null) {
                GamePresenter.this.sessionConfig.networkAvailable = true;
            }

            if (GamePresenter.this.presenter != null) {
                GamePresenter.this.presenter.onNetworkConnected("network observer onConnect isWifi : " + isWifi);
            }
        }

        @Override
        public void onNetworkDisconnected() {
            try {
                Toast.makeText(GamePresenter.this.activity, "The network is unavailable, please check the network", Toast.LENGTH_SHORT).show();
                LogUtils.error("network disconnect");

                if (GamePresenter.this.sessionConfig != null) {
                    GamePresenter.this.sessionConfig.networkAvailable = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public GamePresenter() {
        LogUtils.setSdkVersion("1.3.6");
    }

    private synchronized void registerNetworkReceiver() {
        // A finishing activity is skipped, and the flag prevents a second registration on the same
        // activity.
        if (!this.receiverRegistered && this.activity != null && !this.activity.isFinishing()) {
            this.receiverRegistered = true;
            this.networkReceiver = new NetworkReceiver(this.networkListener);
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            this.activity.registerReceiver(this.networkReceiver, filter);
        }
    }

    private void sendData(byte[] data) {
        // Data is dropped while no presenter exists, for example before createSession or after
        // destroy.
        if (this.presenter != null) {
            this.presenter.process(data);
        }
    }

    /**
     * A receiver still registered on the previous activity is unregistered there; clearing the flag
     * lets each newly attached activity register its own receiver.
     */
    @Override
    public void attach(Activity activity, FrameLayout container, CloudSessionUrls config) {
        if (this.receiverRegistered) {
            this.activity.unregisterReceiver(this.networkReceiver);
        }
        this.receiverRegistered = false;
        this.activity = activity;
        this.container = container;
        this.sessionConfig = config;
        this.started = false;
        // A fresh attach marks the session as not started, so suspend stays a no-op until
        // startRender succeeds again.
        this.resumed = true;

        this.registerNetworkReceiver();
    }

    @Override
    public void applySession() {
        LogUtils.debug("create from session init");
        if (this.presenter != null) {
            this.presenter.init();
        }
    }

    @Override
    public void suspend() {
        // Only a started session sends the suspend request and reports event 100011.
        if (this.started) {
            this.resumed = true;
            byte[] data = TouchProtocolBuilder.buildSuspendRequest();
            this.sendData(data);
            if (this.presenter != null) {
                this.presenter.onEvent(100011, "");
            }
        }
    }

    /**
     * Needs both the session implementation and the player view; otherwise nothing happens. 100004
     * is reported before the player starts with sessionConfig.supportDevices.
     */
    @Override
    public void startRender() {
        try {
            if (this.presenter != null && this.playerView != null) {
                this.presenter.onEvent(100004, "");

                this.surfaceView = this.playerView.getSurfaceView();
                // sessionConfig comes from attach. If it is null this line throws, and the catch
                // reports error 100104.
                this.playerView.start(this.sessionConfig.supportDevices);
                // The surface is bound to the session before touch input is enabled, so touches
                // can only flow once a surface exists.
                this.presenter.attachSurface(this.surfaceView);

                this.surfaceView.setTouchViewListener(this.inputListener);
                this.surfaceView.setTouchEnabled(true);
                // Reached only when every step above has succeeded.
                this.started = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.error("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(ex));
            // Exceptions come only from inside the guarded block, so presenter is non-null here.
            this.presenter.onError(100104, ex.getMessage());
        }
    }

    @Override
    public void destroy() {
        this.started = false;
        this.resumed = false;

        try {
            if (this.networkReceiver != null && this.activity != null) {
                // The flag is cleared before unregistering, so a later attach will not unregister
                // this receiver again even if this call throws.
                this.receiverRegistered = false;
                this.activity.unregisterReceiver(this.networkReceiver);
            }

            if (this.container != null && this.playerView != null) {
                this.container.removeView(this.playerView);
            }
        } catch (Exception ex) {
            // An exception here skips the view removal but not the teardown below.
            ex.printStackTrace();
        }

        // Once these fields are null, sendData and startRender become no-ops until createSession
        // and startSurface run again.
        if (this.presenter != null) {
            this.presenter.destroy("presenter destroy");
            this.presenter = null;
        }

        if (this.playerView != null) {
            this.playerView.clearViews();
            this.playerView = null;
        }
    }

    @Override
    public void createSession(StateListener listener) {
        // Uses the activity and sessionConfig set by attach, so attach must run first. The player
        // view shares the same configObserver.
        this.presenter = new SessionImpl(activity, listener, this.sessionConfig, this.configObserver);
    }

    @Override
    public void startSurface() {
        XYPlayerViewImpl xyPlayerViewImpl = new XYPlayerViewImpl(activity, this.configObserver);
        playerView = xyPlayerViewImpl;
        // The player fills the container.
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // container is set by attach, and the player fills it.
        container.addView(xyPlayerViewImpl, layoutParam);
    }

    @Override
    public void resumeSession() {
        // Only clears the flag; nothing is sent to the server on resume.
        if (this.started && this.resumed) {
            this.resumed = false;
        }
    }

    @Override
    public void init() {
        LogUtils.debug("IPresenter init");
        // The returned id is discarded here; EventReporter reads it again from DeviceUtils when it
        // builds each event.
        DeviceUtils.getDeviceId();
        this.handler = new Handler(Looper.getMainLooper());
    }
}
