/*
 * Holds one process-wide MethodChannel to the Flutter side: attachToEngine creates it and routes
 * incoming calls to FlutterMethodHandler, and invokeMethod sends calls out over it.
 */
package com.alralor.yeeha.flutter_interaction

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class ChannelManager private constructor() {
    companion object {
        private val lazyInstance: ChannelManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ChannelManager()
        }

        fun getInstance(): ChannelManager {
            return lazyInstance
        }
    }

    /**
     * Unset until attachToEngine runs; calling invokeMethod before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var methodChannel: MethodChannel

    fun attachToEngine(flutterEngine: FlutterEngine, context: Context) {
        // Calling this again replaces the channel, so the latest engine wins.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "channel:ft_method_channel")
        methodChannel.setMethodCallHandler(FlutterMethodHandler(context))
    }

    fun invokeMethod(methodName: String, param: HashMap<String, String>?, result: MethodChannel.Result? = null) {
        methodChannel.invokeMethod(methodName, param, result)
    }
}
