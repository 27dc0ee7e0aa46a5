// Stand-in for the Flutter embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** No Dart runs: calls to Dart are kept in {@link #sent}; calls from Dart come in through handleCallFromDart. */
public class DartExecutor implements BinaryMessenger {
    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    /** One call the app sent to Dart. callback (may be null) is where Dart's reply would go. */
    public static class SentCall {
        public final String channel, method;
        public final Object arguments;
        public final MethodChannel.Result callback;

        SentCall(String channel, String method, Object arguments, MethodChannel.Result callback) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
            this.callback = callback;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** Every call sent to Dart, in order. */
    public final List<SentCall> sent = new CopyOnWriteArrayList<>();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    /** No Dart runs. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        // Flutter sends encoded bytes to the running Dart. Here the call is only recorded, and
        // nothing replies.
        sent.add(new SentCall(channel, method, arguments, callback));
    }

    /**
     * A call from Dart: hands it to the handler set for the channel and returns true, or answers
     * notImplemented and returns false when there is none. A null result drops the reply.
     */
    public boolean handleCallFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        if (result == null) result = new MethodChannel.Result() {
            public void success(Object r) {}
            public void error(String code, String message, Object details) {}
            public void notImplemented() {}
        };
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return false;
        }
        handler.onMethodCall(call, result);
        return true;
    }
}
