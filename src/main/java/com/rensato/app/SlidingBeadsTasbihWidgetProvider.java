package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/** Tasbih bead widget; the primary target counts and the secondary target resets. */
public final class SlidingBeadsTasbihWidgetProvider extends BaseExtendedCanvasProvider {
    public SlidingBeadsTasbihWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://tasbih");
    }

    @Override
    public void bindActions(Context context, RemoteViews views, int appWidgetId) {
        // Request codes 6001 + id and 6501 + id keep each widget's tap and reset PendingIntents
        // apart; widget 12 gets 6013 and 6513. From id 500 up, a tap code can equal another
        // widget's reset code (6001 + 500 = 6501 + 0), but the differing actions still keep the
        // intents distinct.
        views.setOnClickPendingIntent(
                R.id.widget_tap_primary,
                SabeeliExtendedWidgetActions.INSTANCE.broadcast(
                        context, SlidingBeadsTasbihWidgetProvider.class,
                        SabeeliExtendedWidgetActions.ACTION_TASBIH_TAP,
                        6001 + appWidgetId));
        views.setOnClickPendingIntent(
                R.id.widget_tap_secondary,
                SabeeliExtendedWidgetActions.INSTANCE.broadcast(
                        context, SlidingBeadsTasbihWidgetProvider.class,
                        SabeeliExtendedWidgetActions.ACTION_TASBIH_RESET,
                        6501 + appWidgetId));
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo scheduleInfo) {
        requireDrawArgs(context, prefs, scheduleInfo);
        return SabeeliExtendedCanvas.INSTANCE.royalBeadsTasbih(context, prefs, true);
    }
}
