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
    public final void run() {
        // kind 0 refreshes the layout, and any other value dismisses it.
        switch (kind) {
            case 0:
                ChatHeadOverlay.refreshLayout(layout);
                break;
            default:
                ChatHeadOverlay.dismissLayout(layout);
                break;
        }
    }
}
