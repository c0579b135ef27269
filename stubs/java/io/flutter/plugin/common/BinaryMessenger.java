/*
 * Stand-in for the Flutter engine (io.flutter): the messenger a MethodChannel talks through
 * (implemented by DartExecutor). Calls pass as objects, not as encoded bytes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the native handler of calls coming from Dart on the channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands a native call to the Dart side of the channel; its reply goes to reply (may be null). */
    void invokeOnDart(String channel, MethodCall call, MethodChannel.Result reply);
}
