package com.rensato.app;

import android.widget.FrameLayout;

public final class ChatHeadRunnable implements Runnable {
    public final int kind;
    public final FrameLayout layout;

    public ChatHeadRunnable(FrameLayout layout, int kind) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public void run() {
        // kind 0 refreshes the layout; any other value means the auto-hide time has elapsed.
        switch (kind) {
            case 0:
                ChatHeadOverlay.refreshLayout(layout);
                break;
            default:
                ChatHeadOverlay.onAutoHideElapsed(layout);
                break;
        }
    }
}
