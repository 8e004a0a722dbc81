package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.google.android.gms.internal.measurement.f2_2;

public final class NeonGreenCalendarLargeWidgetProvider extends BaseExtendedCanvasProvider {

    /**
     * Large variant: it alone binds the nav actions, and it draws with the flag set to true.
     */
    public NeonGreenCalendarLargeWidgetProvider() {
        super(R.layout.sabeeli_canvas_large, "tasbih://calendar");
    }

    @Override
    public void bindActions(Context context, RemoteViews remoteViews, int appWidgetId) {
        bindCalendarNavActions(context, remoteViews, appWidgetId, 10001);
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        f2_2.t(context, prefs, ps);
        return SabeeliExtendedCanvas.INSTANCE.neonGreenCalendar(context, prefs, true);
    }
}
