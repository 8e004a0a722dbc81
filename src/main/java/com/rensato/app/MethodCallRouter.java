/*
 * Routes Flutter method-channel calls to one of seven static MainActivity handlers, chosen by the
 * kind fixed at construction, so one class can be registered on several channels. Each handler
 * gets the activity, the call and the result unchanged, and the router itself never replies.
 */
package com.rensato.app;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class MethodCallRouter implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public MethodCallRouter(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 0:
                MainActivity.handleChatHeadCall(activity, call, result);
                break;
            case 1:
                MainActivity.handleBatteryOptimizationCall(activity, call, result);
                break;
            case 2:
                MainActivity.handleServiceCall(activity, call, result);
                break;
            case 3:
                MainActivity.handleMediaPlaybackCall(activity, call, result);
                break;
            case 4:
                MainActivity.handleAudioPickerCall(activity, call, result);
                break;
            case 5:
                MainActivity.handleWallpaperCall(activity, call, result);
                break;
            // Every kind outside 0 to 5, including negative values, goes to the telemetry handler.
            default:
                MainActivity.handleTelemetryCall(activity, call, result);
                break;
        }
    }
}
