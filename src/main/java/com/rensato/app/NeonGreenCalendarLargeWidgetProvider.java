package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public final class NeonGreenCalendarLargeWidgetProvider extends BaseExtendedCanvasProvider {

    public NeonGreenCalendarLargeWidgetProvider() {
        super(R.layout.sabeeli_canvas_large, "tasbih://calendar");
    }

    @Override
    public void bindActions(Context context, RemoteViews remoteViews, int appWidgetId) {
        bindCalendarNavActions(context, remoteViews, appWidgetId, 10001);
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        requireDrawArgs(context, prefs, ps);
        // Passes true here, where the medium provider passes false to the same drawing call. The
        // schedule goes only to the argument check.
        return SabeeliExtendedCanvas.INSTANCE.neonGreenCalendar(context, prefs, true);
    }
}
