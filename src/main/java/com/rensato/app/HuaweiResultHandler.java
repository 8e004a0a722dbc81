/*
 * Serves three callback roles, chosen by kind and by which interface the caller invokes. As a task
 * listener, target is a MethodChannel.Result passed to a HuaweiHmsBridge handler for the IAP
 * environment check or the product query. As a MethodCallHandler, kind is ignored and target must
 * be the HuaweiHmsBridge that MainActivity.handleHuaweiCall receives.
 */
package com.rensato.app;

import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.ProductInfoResult;

import tasks.TaskFailureListener;
import tasks.TaskSuccessListener;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class HuaweiResultHandler implements TaskFailureListener, TaskSuccessListener, MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public HuaweiResultHandler(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public void onFailure(Exception exception) {
        // Only kind 1 reaches the environment-ready failure handler; kind 0 and every other value
        // go to the product-query failure handler.
        switch (kind) {
            case 1:
                HuaweiHmsBridge.onIapEnvReadyFailure((MethodChannel.Result) target, exception);
                break;
            default:
                HuaweiHmsBridge.onQueryProductsFailed((MethodChannel.Result) target, exception);
                break;
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        MainActivity.handleHuaweiCall((HuaweiHmsBridge) target, methodCall, result);
    }

    @Override
    public void onSuccess(Object obj) {
        // Only kind 0 reaches the environment-ready success handler; any other kind casts the
        // success object to ProductInfoResult.
        switch (kind) {
            case 0:
                HuaweiHmsBridge.onIapEnvReady((MethodChannel.Result) target, (IsEnvReadyResult) obj);
                break;
            default:
                HuaweiHmsBridge.onProductInfoResult((MethodChannel.Result) target, (ProductInfoResult) obj);
                break;
        }
    }
}
