/*
 * Player view that loads keyboard, gamepad and mouse managers by class name through reflection.
 * start attaches whichever managers loaded to this view, and clearViews releases them and cancels
 * the poll timer. A manager that fails to load stays null, and each use checks for null first.
 */
package com.pelnevia.m1.impl;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelnevia.baselib.ControlPanel;
import com.pelnevia.baselib.CloudConfig;
import com.pelnevia.baselib.Frame;
import com.pelnevia.baselib.Renderer;
import com.pelnevia.baselib.ViewHost;
import com.pelnevia.baselib.ViewState;
import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.baselib.utils.ReflectUtils;
import com.pelnevia.m1.base.task.TimerManager;
import com.pelnevia.m1.config.ConfigObserver;
import com.pelnevia.m1.sdk.XYPlayerView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XYPlayerViewImpl extends XYPlayerView {

    public final ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService eventExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

    /**
     * State object that start binds to the keyboard manager.
     */
    public final ViewState keyboardState = new ViewState() {

    };

    public final Object lock = new Object() {
    };
    /**
     * Passed to the mouse manager as its bounds in start.
     */
    public final Frame mouseFrame = new Frame(){
    };
    public ControlPanel keyboardManager;
    public ViewHost gamePadManager;
    public Renderer mouseManager;
    public final ConfigObserver config;


    /**
     * Managers load in order keyboard, gamepad, mouse inside one try block. If the keyboard class
     * fails, the gamepad and mouse are never attempted and all three stay null.
     */
    public XYPlayerViewImpl(Activity context, ConfigObserver config) {
        super(context);
        this.config = config;

        try {
            keyboardManager = (ControlPanel) ReflectUtils.newInstance(
                    "com.pelnevia.gamepadlib.manager.XYKeyboardManager", null, null);
            gamePadManager = (ViewHost) ReflectUtils.newInstance("com.pelnevia.gamepadlib.manager.XYGamePadManager", null, null);
            mouseManager = (Renderer) ReflectUtils.newInstance("com.pelnevia.gamepadlib.manager.XYMouseManager", null, null);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("XYPlayerViewImpl init MReflectUtils newInstance error:" + e.getMessage());
        }


    }


    @Override
    public final void start(String supportDevices) {
        ControlPanel.setGlobalEnabled(false);
        Activity context = activity;
        if (keyboardManager != null) {
            LinearLayout keyboardContainer = new LinearLayout(context);
            keyboardContainer.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            keyboardContainer.setLayoutParams(layoutParams);
            addView(keyboardContainer);
            keyboardManager.attach(context, keyboardContainer);
            keyboardManager.bind(keyboardState);
        }

        if (gamePadManager != null) {
            gamePadManager.attach(context, this);
        }

        if (mouseManager != null) {
            Rect boundsBox = new Rect();
            boundsBox.left = CloudConfig.parentLeft;
            boundsBox.top = CloudConfig.parentTop;
            boundsBox.right = CloudConfig.parentRight;
            boundsBox.bottom = CloudConfig.parentBottom;
            mouseManager.layout(this, boundsBox);
            mouseManager.setScale(0f);
            mouseManager.setBounds(mouseFrame);
        }
    }

    @Override
    public void clearViews() {
        releaseManagers();

        TimerManager.getInstance().cancelPollTimer();
    }

    /**
     * Each manager is nulled after release, so a second call does nothing.
     */
    public void releaseManagers() {
        if (gamePadManager != null) {
            gamePadManager.release();
            gamePadManager = null;
        }

        if (keyboardManager != null) {
            keyboardManager.release();
            keyboardManager = null;
        }

        if (mouseManager != null) {
            mouseManager.destroy();
            mouseManager = null;
        }
    }

    @Override
    public void setKeyboardCapsLockState(boolean lockEnabled) {
        if (keyboardManager != null && keyboardManager.isActive()) {
            keyboardManager.setEnabled(lockEnabled);
        }
    }

}
