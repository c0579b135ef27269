package com.alralor.yeeha

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import com.alralor.yeeha.dialog.LowGameTimeDialog
import com.alralor.yeeha.flutter_interaction.ChannelManager
import com.alralor.yeeha.utils.DebugUtils
import com.alralor.yeeha.utils.EventBus
import com.alralor.yeeha.utils.EventListener
import com.alralor.yeeha.utils.EventType
import com.alralor.yeeha.widget.CloudGameStats
import com.alralor.yeeha.widget.DebugCloudGameWidget
import com.pelnevia.m1.config.SessionConfig
import com.pelnevia.m1.sdk.PlaySdk
import com.pelnevia.m1.sdk.StateListener
import io.flutter.plugin.common.MethodChannel

// The cloud game screen, started by start_cloud_game: plays the session the Flutter side hands over
class CloudGameActivity : Activity(), StateListener, EventListener {
    companion object {
        private const val TAG = "CloudGameActivity"

        // Port of the custom data channel on the TCR path, TcrManager's own default
        private const val DATA_CHANNEL_PORT = 10000

        // Closed by the SDK or the user, finished by the server, client idle, token rejected
        private val CLOSING_EVENTS = setOf(100012, 100013, 100014, 100015)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val refreshToken = Runnable { requestNewToken() }
    private var debugWidget: DebugCloudGameWidget? = null
    private var lowTimeDialog: LowGameTimeDialog? = null

    // Flutter sends a whole number as Integer when it fits in 32 bits, else as Long
    private fun number(key: String): Number? = intent.getSerializableExtra(key) as? Number

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK adds its views to the container later, so the overlay sits in the root above it
        val root = FrameLayout(this)
        val container = FrameLayout(this)
        root.addView(container, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        EventBus.register(this, this)

        val config = SessionConfig()
        config.sessionInfo = intent.getStringExtra("sessioninfo")
        config.token = intent.getStringExtra("m1Token")
        config.baseUrl = intent.getStringExtra("envAddress")
        config.uid = intent.getStringExtra("uid")
        config.tid = intent.getStringExtra("tid")
        config.appId = intent.getStringExtra("gameId")
        val containerId = number("containerId")
        config.applyContainerId = containerId?.toString()
        config.containerId = containerId?.toLong() ?: 0
        config.dataChannelPort = DATA_CHANNEL_PORT
        config.stateListener = this

        if (DebugUtils.isDebuggable(this)) {
            val widget = DebugCloudGameWidget(this)
            widget.setUserInfo("uid:${config.uid} tid:${config.tid} gameId:${config.appId} " +
                    "sid:${number("sid")} playType:${number("playType")}")
            root.addView(widget)
            debugWidget = widget
        }
        PlaySdk.getInstance().startGame(this, container, config)
    }

    override fun onDestroy() {
        EventBus.unregister(this)
        handler.removeCallbacks(refreshToken)
        lowTimeDialog?.dismiss()
        PlaySdk.getInstance().stopGame()
        super.onDestroy()
    }

    private fun showLog(text: String) {
        Log.i(TAG, text)
        runOnUiThread { debugWidget?.appendLog(text) }
    }

    // StateListener: the SDK calls these off the UI thread
    override fun onConnected(channelId: Int) {
        showLog("data channel $channelId connected")
    }

    override fun onChannelMessage(channelId: Int, message: String?) {
        showLog("data channel $channelId: $message")
    }

    override fun onChannelError(channelId: Int, errorCode: Int, detail: String?) {
        showLog("data channel $channelId error $errorCode $detail")
    }

    override fun onEvent(eventCode: Int, source: String?) {
        Log.i(TAG, "event $eventCode $source")
        runOnUiThread {
            if (eventCode == 100008) {
                debugWidget?.setDebugModel(CloudGameStats(source ?: "{}"))
            }
            debugWidget?.appendLog("event $eventCode $source")
            if (eventCode in CLOSING_EVENTS) {
                finish()
            }
        }
    }

    // Every error that reaches the app ends the session
    override fun onError(code: Int, message: String?) {
        showLog("error $code $message")
        runOnUiThread { finish() }
    }

    override fun onEvent(eventType: EventType, data: Any?) {
        when (eventType) {
            EventType.SHOW_LOW_TIME_DIALOG -> {
                lowTimeDialog?.dismiss()
                val dialog = LowGameTimeDialog.Builder(this).setConfirmListener { dialog, _ ->
                    showLog("low game time confirmed")
                    dialog.dismiss()
                }.build()
                dialog.show()
                lowTimeDialog = dialog
            }

            // countdownTime is in seconds; a new countdown replaces the running one
            EventType.START_REFRESH_TOKEN -> {
                handler.removeCallbacks(refreshToken)
                handler.postDelayed(refreshToken, ((data as? Number)?.toLong() ?: 0) * 1000)
            }
        }
    }

    // Asks the Flutter side for a new token; it is the X-Token of every later backend call
    private fun requestNewToken() {
        ChannelManager.getInstance().invokeMethod("refresh_token", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                (result as? String)?.let { PlaySdk.getInstance().setSessionTag(it) }
                showLog("token refreshed")
            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                showLog("token refresh failed: $errorCode $errorMessage")
            }

            override fun notImplemented() {
                showLog("token refresh not implemented")
            }
        })
    }
}
