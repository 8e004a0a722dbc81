/*
 * Stand-in for the Flutter engine's DartExecutor (README, "Stand-ins"). There is no Dart here: the host
 * side (the start script, and tests) plays Dart. It delivers a MethodCall to a channel by name with
 * call(...), which gives back the Reply the handler sends, and reads what the app sent with sent().
 * A call the app sends to Dart is answered notImplemented, as Dart does when no handler is set.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** What a handler answered; done stays false until it answers. */
    public static final class Reply implements MethodChannel.Result {
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override public void success(Object result) { done = true; value = result; }

        @Override public void error(String code, String message, Object details) {
            done = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override public void notImplemented() { done = true; notImplemented = true; }

        @Override public String toString() {
            if (!done) return "(no reply yet)";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return String.valueOf(value);
        }
    }

    /** A call the app sent to Dart. */
    public static final class Sent {
        public final String channel;
        public final MethodCall call;

        Sent(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override public String toString() { return channel + " " + call.method + " " + call.arguments; }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    private final List<Sent> sent = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        sent.add(new Sent(channel, call));
        if (callback != null) callback.notImplemented();
    }

    /** The host side: delivers a call to the channel's handler, as Dart's invokeMethod does. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (Exception e) {
                reply.error("error", e.toString(), null);
            }
        }
        return reply;
    }

    public Iterable<String> channels() {
        return handlers.keySet();
    }

    public List<Sent> sent() {
        return sent;
    }
}
