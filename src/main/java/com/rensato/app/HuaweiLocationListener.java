/*
 * Adapts the success and failure callbacks of a last-location task into static calls on
 * HuaweiHmsBridge. The constructor captures the bridge, the location client, the request time, a
 * shared flag and the Flutter result. Each callback hands all of them, plus the location or the
 * exception, to the bridge, which decides how to answer the result.
 */
package com.rensato.app;

import android.location.Location;

import com.huawei.hms.location.FusedLocationProviderClient;

import tasks.TaskFailureListener;
import tasks.TaskSuccessListener;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HuaweiLocationListener implements TaskSuccessListener, TaskFailureListener {
    public final HuaweiHmsBridge bridge;
    public final FusedLocationProviderClient client;
    public final long requestTime;
    /**
     * The same AtomicBoolean instance the caller passed in, forwarded by reference so anything the
     * bridge records in it is visible to the caller.
     */
    public final AtomicBoolean done;
    public final MethodChannel.Result result;

    public HuaweiLocationListener(HuaweiHmsBridge huaweiHmsBridge, FusedLocationProviderClient fusedLocationProviderClient,
                           long requestTime, AtomicBoolean atomicBoolean, MethodChannel.Result result) {
        this.bridge = huaweiHmsBridge;
        this.client = fusedLocationProviderClient;
        this.requestTime = requestTime;
        this.done = atomicBoolean;
        this.result = result;
    }

    @Override
    public void onFailure(Exception exception) {
        AtomicBoolean atomicBoolean = this.done;
        MethodChannel.Result result = this.result;
        HuaweiHmsBridge.onLastLocationFailure(bridge, client, requestTime, atomicBoolean, result, exception);
    }

    @Override
    public void onSuccess(Object obj) {
        MethodChannel.Result result = this.result;
        // The cast assumes the task delivers a Location; any other object throws
        // ClassCastException here.
        Location location = (Location) obj;
        HuaweiHmsBridge.onLastLocationSuccess(bridge, client, requestTime, done, result, location);
    }
}
