/*
 * Hosts the Flutter UI, attaches the app's method channel to its engine, and keeps a captcha
 * client in a process-wide slot that lives from onCreate to onDestroy. Other code reads it through
 * getCaptchaClient, which returns null outside that span.
 */
package com.alralor.yeeha

import android.os.Bundle
import captcha.CaptchaClient
import com.alralor.yeeha.flutter_interaction.ChannelManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

// The app's Flutter screen; its engine carries the app's method channel
class MainActivity : FlutterActivity() {
    companion object {
        private var captchaClient: CaptchaClient? = null

        fun getCaptchaClient(): CaptchaClient? {
            return captchaClient
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Created before super.onCreate, which sets up the engine and its channel, so the client
        // exists by the time Flutter can call in.
        captchaClient = CaptchaClient(this)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        ChannelManager.getInstance().attachToEngine(flutterEngine, this)
    }

    override fun onDestroy() {
        captchaClient = null
        super.onDestroy()
    }
}
