/*
 * Holds the action strings the extended widgets put on their intents and builds the broadcast
 * PendingIntents that deliver them. Each intent names its receiver class explicitly, so the
 * broadcast goes only to that class.
 */
package com.rensato.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** PendingIntent helpers for extended-widget actions. */
public final class SabeeliExtendedWidgetActions {
    private SabeeliExtendedWidgetActions() {}

    /**
     * Stateless singleton; broadcast is an instance method, so callers reach it through INSTANCE.
     */
    public static final SabeeliExtendedWidgetActions INSTANCE = new SabeeliExtendedWidgetActions();

    public static final String ACTION_TASBIH_TAP = "com.rensato.app.ACTION_EXT_TASBIH_TAP";
    public static final String ACTION_TASBIH_RESET = "com.rensato.app.ACTION_EXT_TASBIH_RESET";
    public static final String ACTION_AYAH_NEXT = "com.rensato.app.ACTION_EXT_AYAH_NEXT";
    public static final String ACTION_AYAH_PREV = "com.rensato.app.ACTION_EXT_AYAH_PREV";
    public static final String ACTION_CAL_NEXT = "com.rensato.app.ACTION_EXT_CAL_NEXT";
    public static final String ACTION_CAL_PREV = "com.rensato.app.ACTION_EXT_CAL_PREV";
    public static final String ACTION_DHIKR_TOGGLE =
            "com.rensato.app.ACTION_EXT_DHIKR_TOGGLE";
    public static final String ACTION_DHIKR_REFRESH =
            "com.rensato.app.ACTION_EXT_DHIKR_REFRESH";

    public final PendingIntent broadcast(
            Context context, Class<?> receiver, String action, int requestCode) {
        // Intents with the same action and receiver compare equal when PendingIntents are matched,
        // so only the request code separates one widget's PendingIntent from another's.
        // FLAG_UPDATE_CURRENT reuses the existing one for a repeated code, and FLAG_IMMUTABLE
        // keeps the sender from altering the intent.
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                new Intent(context, receiver).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
