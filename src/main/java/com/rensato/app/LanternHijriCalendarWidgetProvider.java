package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public final class LanternHijriCalendarWidgetProvider extends BaseExtendedCanvasProvider {

    public LanternHijriCalendarWidgetProvider() {
        super(R.layout.sabeeli_canvas_large, "tasbih://calendar");
    }

    @Override
    public void bindActions(Context context, RemoteViews remoteViews, int appWidgetId) {
        // 9001 differs from the 8001 and 10001 that the other calendar providers pass for their
        // navigation actions.
        bindCalendarNavActions(context, remoteViews, appWidgetId, 9001);
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        requireDrawArgs(context, prefs, ps);
        return SabeeliExtendedCanvas.INSTANCE.lanternHijriCalendar(context, prefs);
    }
}
