/*
 * Handles calls from Flutter by dispatching on the method name: some start activities or send a
 * broadcast, some post events to EventBus, and one runs a captcha and replies. Intent-building
 * cases copy call arguments into extras through putTypedExtra, where ParamType picks how each
 * value is read. Activity launches and finishing happen only when the context is a MainActivity,
 * and unknown method names fall through with no action.
 */
package com.alralor.yeeha.flutter_interaction

import android.content.Context
import android.content.Intent
import android.util.Log
import com.alralor.yeeha.CloudGameActivity
import com.alralor.yeeha.MainActivity
import com.alralor.yeeha.utils.EventBus
import com.alralor.yeeha.utils.EventType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.Serializable

class FlutterMethodHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    /**
     * On failure the message doubles as the error code, with an empty code when it is null; e.g.
     * message "timeout" yields error("timeout", "status is false", "timeout").
     */
    private fun replySuccessOrError(result: MethodChannel.Result, status: Boolean, message: String?) {
        if (status) {
            result.success(message)
        } else {
            result.error(message ?: "", "status is false", message)
        }
    }

    private fun putTypedExtra(intent: Intent, call: MethodCall, key: String, type: ParamType): Intent {
        when (type) {
            // Int and Long are both read as Serializable, so the extra keeps the boxed number's
            // type; a missing key stores null.
            ParamType.Int, ParamType.Long -> intent.putExtra(key, call.argument<Serializable>(key))
            ParamType.String -> intent.putExtra(key, call.argument<String>(key))
            // Other stringifies whatever arrived, so a number 42 becomes "42" and a missing
            // argument becomes "null".
            ParamType.Other -> intent.putExtra(key, call.argument<Any>(key).toString())
        }

        return intent
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "back_to_home" -> {
                val intent = Intent(Intent.ACTION_MAIN)
                // Launching the home screen sends this app to the background.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addCategory(Intent.CATEGORY_HOME)
                (context as? MainActivity)?.startActivity(intent)
            }

            "receiver_oauth_token" -> {
                val unionID = call.argument<String>("unionID")
                val code = call.argument<Int>("code")
                val action = call.argument<String>("receiverAction")

                val intent = Intent()
                intent.setAction(action)
                // Only the app that opened this screen (its referrer) receives the token
                intent.setPackage((context as? MainActivity)?.referrer?.host)

                intent.putExtra("unionID", unionID)
                intent.putExtra("code", code)

                // The broadcast is sent before finish(), so the token goes out before this screen
                // closes.
                context.sendBroadcast(intent)
                (context as? MainActivity)?.finish()
            }

            "start_captcha" -> {
                val captchaClient = MainActivity.getCaptchaClient()
                // The success and failure listeners both answer the same result; when
                // getCaptchaClient() returns null, the elvis branch replies with an error instead.
                captchaClient?.addOnSuccessListener { isSuccess, message ->
                    replySuccessOrError(result, isSuccess, message)
                }?.addOnFailureListener { replySuccessOrError(result, false, it) }?.verifyWithCaptcha()
                    ?: replySuccessOrError(result, false, "no captcha client")
            }

            "show_low_time_alert" -> {
                // Only posts the event; listeners decide how to show the dialog.
                EventBus.dispatch(EventType.SHOW_LOW_TIME_DIALOG, null)
            }

            "start_cloud_game" -> {
                val intent = Intent(context, CloudGameActivity::class.java)
                putTypedExtra(intent, call, "sessioninfo", ParamType.String)
                putTypedExtra(intent, call, "m1Token", ParamType.String)
                putTypedExtra(intent, call, "playToken", ParamType.String)
                putTypedExtra(intent, call, "envAddress", ParamType.String)
                // gameId and tid go through Other and arrive as strings, whatever type Flutter
                // sent.
                putTypedExtra(intent, call, "gameId", ParamType.Other)
                putTypedExtra(intent, call, "uid", ParamType.String)
                putTypedExtra(intent, call, "tid", ParamType.Other)
                putTypedExtra(intent, call, "sid", ParamType.Long)
                putTypedExtra(intent, call, "playType", ParamType.Int)
                putTypedExtra(intent, call, "platformType", ParamType.Int)
                putTypedExtra(intent, call, "containerId", ParamType.Int)
                putTypedExtra(intent, call, "supportDevices", ParamType.String)
                putTypedExtra(intent, call, "playUrl", ParamType.String)
                putTypedExtra(intent, call, "countdown", ParamType.Int)

                (context as? MainActivity)?.startActivity(intent)
            }

            "start_refresh_token_count_down" -> {
                // countdownTime is forwarded untyped, so listeners must cast it themselves.
                EventBus.dispatch(EventType.START_REFRESH_TOKEN, call.argument<Any>("countdownTime"))
            }

            "call_native_print" -> {
                val content = call.argument<String>("content")
                content?.let {
                    Log.i("FTNativeMethodHandler", it)
                }
            }
        }
    }
}
