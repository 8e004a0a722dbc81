package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * Arched calendar widget drawn as a single canvas, with month navigation
 * actions bound on top.
 */
public final class ObsidianArchCalendarWidgetProvider extends BaseExtendedCanvasProvider {

    public ObsidianArchCalendarWidgetProvider() {
        super(R.layout.sabeeli_canvas_large, "tasbih://calendar");
    }

    @Override
    public void bindActions(Context context, RemoteViews remoteViews, int appWidgetId) {
        // 8001 differs from the 9001 and 10001 that the lantern and neon green calendar providers
        // pass for their navigation actions.
        bindCalendarNavActions(context, remoteViews, appWidgetId, 8001);
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        requireDrawArgs(context, prefs, ps);
        return SabeeliExtendedCanvas.INSTANCE.obsidianArchCalendar(context, prefs);
    }
}
