/*
 * Deferred task chosen by kind: 0 calls back the chat-head touch listener held in target, and any
 * other value reports an install-referrer disconnect on the MethodChannel.Result held in target.
 */
package com.rensato.app;

import io.flutter.plugin.common.MethodChannel;

public final class PendingCallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public PendingCallbackRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ChatHeadOverlay.HeadTouchListener.onTouchDelayElapsed((ChatHeadOverlay.HeadTouchListener) target);
                break;
            default:
                MainActivity.replyInstallReferrerDisconnected((MethodChannel.Result) target);
                break;
        }
    }
}
