/*
 * Stand-in for the Flutter engine (a host program that is not rebuilt here): the messenger that joins
 * the app's method channels to Dart. Only what the app and its host calls. See README, "Stand-ins".
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A channel registers its handler under its name; null takes it away. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The app sends a call to Dart; the reply, if any, comes to the callback. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
