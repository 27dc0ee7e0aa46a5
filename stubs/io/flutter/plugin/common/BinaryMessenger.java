// Stand-in for the Flutter embedding (not served by any registry): only the members this project calls.
package io.flutter.plugin.common;

/** Carries method calls between the app and Dart; here calls are kept in memory (see DartExecutor). */
public interface BinaryMessenger {
    /** Registers the handler for calls from Dart on a channel (null removes it). */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call sent to Dart; callback may be null. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
