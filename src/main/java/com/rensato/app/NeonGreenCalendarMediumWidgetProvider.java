package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.android.gms.internal.measurement.f2_2;

public final class NeonGreenCalendarMediumWidgetProvider extends BaseExtendedCanvasProvider {

    public NeonGreenCalendarMediumWidgetProvider() {
        super(R.layout.sabeeli_canvas_medium, "tasbih://calendar");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        f2_2.t(context, prefs, ps);
        return SabeeliExtendedCanvas.INSTANCE.neonGreenCalendar(context, prefs, false);
    }
}
