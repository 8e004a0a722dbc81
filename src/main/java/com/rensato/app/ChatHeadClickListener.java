/*
 * Routes each click on its view to ChatHeadOverlay.onHeadClicked, passing that view.
 */
package com.rensato.app;

import android.view.View;

public final class ChatHeadClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        ChatHeadOverlay.onHeadClicked(view);
    }
}
