/*
 * Stand-in for the Flutter engine (io.flutter): the messenger between the native method channels
 * and the Dart side. Dart is not run; the start and the tests play it: callFromDart sends a method
 * call on a named channel and gets the reply, setDartHandler answers the calls native code makes.
 * Messages are passed as objects, not encoded.
 */
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        nativeHandlers.put(channel, handler);
    }

    /** Native to Dart: the Dart side's handler of the channel answers; without one, not implemented. */
    @Override
    public void invokeOnDart(String channel, MethodCall call, MethodChannel.Result reply) {
        dispatch(dartHandlers.get(channel), call, reply);
    }

    /** Dart side: sends a method call on the channel; the native handler answers through reply. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        dispatch(nativeHandlers.get(channel), new MethodCall(method, arguments), reply);
    }

    /** Dart side: answers the calls that native code makes on the channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    private static void dispatch(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.Result result = reply != null ? reply : new MethodChannel.Result() {
            @Override
            public void success(Object value) {
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        };
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
